package org.lorvifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvifen.diyusedtiresprojects.ImageAdapter;
import org.lorvifen.diyusedtiresprojects.MainActivity;
import org.lorvifen.diyusedtiresprojects.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app in its host, Robolectric, as a user does, and doing only the host's part.
 * WorkManager gets its test initialisation; MainActivity opens (DataSync runs at once); the
 * download-service stand-in completes the downloads; MainActivity opens again, as a user reopening
 * the app. Prints the gallery's pages and the notifications, and saves target/screen.png.
 * Settings: -Dserver (the content-server folder, default stubs/content-server) and -Dstorage (the
 * device's storage folder, default a fresh one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        File storageDir = storage != null ? new File(storage) : Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStoragePublicDirectory(storageDir.getAbsoluteFile().toPath());
        File server = new File(System.getProperty("server", "stubs/content-server"));
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("downloads completed: " + new DownloadService(context, server).completeAll());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("storage: " + storageDir.getAbsolutePath());
        ViewPager viewPager = activity.findViewById(R.id.view_pager);
        ImageAdapter gallery = (ImageAdapter) viewPager.getAdapter();
        int pages = gallery == null ? 0 : gallery.getCount();
        System.out.println("gallery pages: " + pages);
        for (int i = 0; i < pages; i++) {
            System.out.println("  page " + (i + 1) + ": " + gallery.GalImagesText[i] + " (image "
                    + (gallery.GalImages[i] != null ? "loaded" : "missing") + ")");
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
