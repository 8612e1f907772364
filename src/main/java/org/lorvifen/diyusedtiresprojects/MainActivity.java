package org.lorvifen.diyusedtiresprojects;

import android.app.Activity;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The launcher activity: a pager over the projects in the local data file. It schedules DataSync,
 * whose first run is at once. Downloader reads the running instance through getInstance().
 */
public class MainActivity extends Activity {

    private static MainActivity instance;
    // True once the gallery has loaded the local data file.
    public boolean appDataInitialized = false;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        ImageAdapter imageAdapter = new ImageAdapter(this);
        imageAdapter.contentFromDataFile();
        // Without a local data file GalImages stays null, and getCount would throw.
        if (imageAdapter.GalImages != null) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            viewPager.setAdapter(imageAdapter);
            appDataInitialized = true;
        }

        PeriodicWorkRequest dataSync = new PeriodicWorkRequest.Builder(DataSync.class, 12, TimeUnit.HOURS).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("DataSync", ExistingPeriodicWorkPolicy.KEEP, dataSync);
    }
}
