/*
 * Runs as a WorkManager background job that starts an update check through Downloader. It reports
 * success as soon as the downloads are enqueued, without waiting for them to finish or checking
 * their outcome.
 */
package org.lorvifen.diyusedtiresprojects;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DataSync extends Worker {

    Downloader downloader;

    public DataSync(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context appContext = getApplicationContext();

        Log.d("Data Sync Worker", "Syncing data...");

        downloader = new Downloader(appContext);
        downloader.CheckForUpdates();

        return Result.success();
    }
}
