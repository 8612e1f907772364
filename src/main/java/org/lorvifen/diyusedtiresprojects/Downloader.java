/*
 * Fetches the project list JSON from the content server with the system DownloadManager, then
 * downloads images for projects that are new or whose folder is gone. CheckForUpdates registers a
 * completion receiver and enqueues data.json. The receiver matches the finished download against
 * downloadIDData, runs parseDataFile to compare versions and project folders with the saved copy
 * data_local.json, and then overwrites that copy with the new file. All files live under the app's
 * external files directory, and folder names from the JSON are checked to stay inside it before
 * folders are changed or downloads enqueued. A notification is raised when a changed version
 * replaces an existing local copy.
 */
package org.lorvifen.diyusedtiresprojects;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.owlike.genson.Genson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Downloader {

    /**
     * Base address for every download; beginDownload appends an optional folder and a file name to
     * it.
     */
    private static String serverURL = "https://www.content-server.example/diytires/";
    private static String dataFile = "data.json";
    public static String dataFileLocal = "data_local.json";
    /**
     * Enqueue IDs returned by DownloadManager; only the data ID is compared in the receiver, and
     * the content ID keeps just the latest image enqueued.
     */
    private long downloadIDData;
    private long downloadIDContent;
    /**
     * Set to true by the receiver when a sync starts without a local copy; nothing here sets it
     * back to false.
     */
    private static boolean noLocalFile;

    Context context;
    Genson genson;

    private static String notifChannelID = "1";
    private static CharSequence notifChannelName = "DIY";
    private static String notifChannelDescription = "DIY Used Tires Projects";

    Downloader(Context context) {
        this.context = context;
    }

    /**
     * Enqueues one file for download into the external files directory, under folder when it is
     * non-empty; the request is dropped silently if the target resolves outside that directory.
     */
    private void beginDownload(String folder, String file, boolean isDataFile) {
        File dFile = new File(context.getExternalFilesDir(null) + File.separator + folder, file);
        if (!isInsideFilesDir(dFile)) {
            return;
        }
        // An empty folder gives serverURL + file, while folder "tire" and file "a.jpg" give
        // serverURL + "tire/a.jpg".
        String url = serverURL + (folder != "" ? folder + "/" : "") + file;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationUri(Uri.fromFile(dFile))
                .setVisibleInDownloadsUi(false)
                .setRequiresCharging(false)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        DownloadManager dlm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        try
        {
            // A leftover data file is removed so the download is saved under the exact name that
            // parseDataFile reads.
            if (isDataFile) {
                if (dFile.isFile()) {
                    dFile.delete();
                }
                // Only this ID is checked by the receiver, so finished content downloads never
                // trigger parsing.
                downloadIDData = dlm.enqueue(request);
            }
            else {
                downloadIDContent = dlm.enqueue(request);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a name like "../x" from
     * the JSON is rejected; returns false when external storage is unavailable or a path cannot be
     * resolved.
     */
    private boolean isInsideFilesDir(File f) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator keeps a sibling such as "files2" from passing as a child of
            // "files".
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts a sync: clears the previous download, then registers the receiver before enqueueing
     * so the completion broadcast cannot be missed.
     */
    public void CheckForUpdates() {
        File dFile = new File(context.getExternalFilesDir(null) + File.separator + dataFile);
        dFile.delete();

        context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        beginDownload("", dataFile, true);
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the broadcast carries no download ID.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadIDData == id) {
                // The data download was the one this receiver waited for; each sync registers anew.
                Downloader.this.context.unregisterReceiver(this);
                File newDataFile = new File(context.getExternalFilesDir(null), dataFile);
                File oldDataFile = new File(context.getExternalFilesDir(null), dataFileLocal);

                // Checked before copyFile below creates the local copy.
                if (!oldDataFile.isFile()) {
                    noLocalFile = true;
                }

                try {
                    // Parsing must run before the copy, because parseDataFile reads
                    // data_local.json as the old version; copying first would make both versions
                    // equal and could skip new content.
                    parseDataFile();
                    copyFile(newDataFile, oldDataFile);

                    // Remove numbered duplicates left by the download manager
                    for (int i = 1; i < 10; i++) {
                        // Covers data-1.json through data-9.json only.
                        String fileName = dataFile.replace(".json", "-" + Integer.toString(i) + ".json");
                        File dFile = new File(context.getExternalFilesDir(null) + File.separator + fileName);

                        if (dFile.isFile()) {
                            dFile.delete();
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
    };

    /**
     * Reads a file relative to the external files directory into one string, appending the system
     * line separator after every line, so non-empty output always ends with one; a missing file
     * throws FileNotFoundException.
     */
    public String readFile(String f) throws IOException {

        File file = new File(context.getExternalFilesDir(null), f);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Overwrites dst with the bytes of src, 1024 at a time; both streams close even when a read or
     * write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Compares the freshly downloaded data.json with the local copy and enqueues image downloads
     * for each project whose folder is new or no longer on disk. Any JSON or I/O error stops
     * processing at that point, and downloads already enqueued stay in place.
     */
    private void parseDataFile () {
        File newDataFile = new File(context.getExternalFilesDir(null), dataFile);
        File oldDataFile = new File(context.getExternalFilesDir(null), dataFileLocal);
        String content = "";
        boolean isOldDataFile = oldDataFile.isFile();

        try {
            content = readFile(dataFile);
            JSONObject json = new JSONObject(content);
            String newV = json.getString("version");
            JSONObject oldJson = new JSONObject();
            // Without a local copy the old version is "0", so any other server version counts as
            // changed.
            String oldV = "0";
            JSONArray oldArray = new JSONArray();

            if (isOldDataFile) {
                content = readFile(dataFileLocal);
                oldJson = new JSONObject(content);
                oldV = oldJson.getString("version");
            }

            // Work also runs when the versions match but MainActivity reports its data not yet
            // initialized.
            if (newV.equals(oldV) == false || MainActivity.getInstance().appDataInitialized == false) {
                // Notifies only when app data is already loaded and an older local copy is
                // present, not on a sync without a local copy.
                if (MainActivity.getInstance().appDataInitialized && isOldDataFile) {
                    showNotification();
                }

                JSONArray newArray = json.getJSONArray("projects");
                // Empty list used when there is no local copy, so every project in the new list is
                // downloaded.
                oldArray = new JSONObject("{projects: []}").getJSONArray("projects");

                if (isOldDataFile) {
                    oldArray = oldJson.getJSONArray("projects");
                }

                for (int i = 0; i < newArray.length(); i++) {
                    JSONObject newItem = newArray.getJSONObject(i);
                    boolean found = false;

                    for (int j = 0; j < oldArray.length(); j++) {
                        JSONObject oldItem = oldArray.getJSONObject(j);
                        File dFile = new File(context.getExternalFilesDir(null) + File.separator + newItem.getString("folder"));

                        // A project counts as present only if its folder is listed in the old data
                        // and also exists as a directory; for example, old [A, B] and new [A, C]
                        // with A's folder on disk enqueue only C, but A too if its folder was
                        // deleted.
                        if (newItem.getString("folder").equals(oldItem.getString("folder")) && dFile.isDirectory()) {
                            found = true;
                            break;
                        }
                    }

                    if (found == false) {
                        String folder = newItem.getString("folder");
                        String imageFile = newItem.getString("image");
                        String imageSmallFile = newItem.getString("image_small");

                        File dFolder = new File(context.getExternalFilesDir(null) + File.separator + folder);
                        // Skips folder names that would resolve outside the external files
                        // directory.
                        if (!isInsideFilesDir(dFolder)) {
                            continue;
                        }
                        if (dFolder.isDirectory()) {
                            // Emptied first, as delete fails on a folder with files in it.
                            for (File f : dFolder.listFiles()) {
                                f.delete();
                            }
                            dFolder.delete();
                        }

                        // The folder is recreated empty so DownloadManager can write the two
                        // images into it.
                        dFolder.mkdirs();

                        // Both images go into the project folder; their completion is not tracked.
                        beginDownload(folder, imageFile, false);
                        beginDownload(folder, imageSmallFile, false);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification that opens MainActivity when tapped and replaces any earlier one,
     * since its ID is always 0.
     */
    private void showNotification() {
        createNotificationChannel();

        Intent notifIntent = new Intent(context, MainActivity.class);
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context, notifChannelID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("New Content Available!")
                .build();
        // Dismisses the notification once tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(0, notification);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Uses the same ID as the builder in showNotification; registering an existing channel
            // ID again does not create a duplicate.
            NotificationChannel channel = new NotificationChannel(notifChannelID, notifChannelName, importance);
            channel.setDescription(notifChannelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
