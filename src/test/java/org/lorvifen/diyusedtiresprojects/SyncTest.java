/*
 * Runs DataSync end to end: opening MainActivity enqueues it, and the synchronous executor runs it
 * at once, which queues a download of data.json on Robolectric's DownloadManager. openAndSync then
 * has DownloadService copy each queued file from stubs/content-server and broadcast its
 * completion, and those completions drive the follow-up image downloads. Tests compare the queued
 * URLs as server-relative paths. Local data, leftover files and folders staged beforehand select
 * the first-start, newer-version or same-version path, and each test then checks the data file,
 * images, notifications and receiver registration.
 */
package org.lorvifen.diyusedtiresprojects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvifen.stubs.DownloadService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** DataSync through MainActivity, with the download-service stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The server's data file; tests compare the local copy with it byte for byte.
     */
    private static final File SERVER_DATA = new File("stubs/content-server/diytires/data.json");
    /**
     * Stripped from each request URL so results read as server paths such as tire_swing/image.png.
     */
    private static final String SERVER_URL = "https://www.content-server.example/diytires/";
    private Context context;
    private File files;
    private ShadowDownloadManager downloads;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        files = context.getExternalFilesDir(null);
        // Requests are numbered from 0 in enqueue order, which the loop in openAndSync depends on.
        downloads = shadowOf(context.getSystemService(DownloadManager.class));
        notifications = context.getSystemService(NotificationManager.class);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Opens the app, whose DataSync runs at once, then lets the device complete the downloads. */
    private List<String> openAndSync() throws IOException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The request URI's path begins with diytires/, so the server root is the parent folder.
        new DownloadService(context, new File("stubs/content-server")).completeAll();
        List<String> urls = new ArrayList<>();
        // Counts the requests queued while completing as well, because completeAll also completes
        // those.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            urls.add(shadowOf(downloads.getRequest(id)).getUri().toString().replace(SERVER_URL, ""));
        }
        return urls;
    }

    @Test
    public void syncQueuesTheDataFileIntoTheFilesDir() throws IOException {
        File stale = new File(files, "data.json");
        Files.write(stale.toPath(), "stale".getBytes());
        // Nothing completes the download here, so only DataSync's first request exists.
        // DownloadService would save over an existing file under the next free numbered name, so
        // the stale file has to be gone for the download to land at data.json.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(stale.exists());
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(SERVER_URL + "data.json", shadowOf(request).getUri().toString());
        assertEquals(stale.getPath(), shadowOf(request).getDestination().getPath());
    }

    @Test
    public void newerVersionQueuesNewProjectsOnlyAndNotifies() throws IOException {
        // tire_planter is listed in the old local data file, so only tire_swing counts as new.
        Files.write(new File(files, Downloader.dataFileLocal).toPath(),
                "{version: '0', projects: [{folder: 'tire_planter'}]}".getBytes());
        new File(files, "tire_planter").mkdirs();
        // A numbered leftover like the ones DownloadService creates when the name is taken; the
        // sync is expected to remove it.
        File numbered = new File(files, "data-1.json");
        Files.write(numbered.toPath(), "{}".getBytes());

        assertArrayEquals(new String[] {"data.json", "tire_swing/image.png", "tire_swing/image_small.png"},
                openAndSync().toArray());
        assertArrayEquals(Files.readAllBytes(SERVER_DATA.toPath()),
                Files.readAllBytes(new File(files, Downloader.dataFileLocal).toPath()));
        assertFalse(numbered.exists());

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // One notification with this title, on channel "1" named DIY, auto-cancelled on tap, whose
        // tap intent opens MainActivity.
        assertEquals("New Content Available!", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("DIY", notifications.getNotificationChannel("1").getName());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firstStartQueuesEveryProjectInsideTheFilesDirWithoutNotifying() throws IOException {
        // With no local data file, both images of every project are queued after data.json, in
        // project order.
        assertArrayEquals(new String[] {"data.json", "tire_planter/image.png", "tire_planter/image_small.png",
                "tire_swing/image.png", "tire_swing/image_small.png"}, openAndSync().toArray());
        assertTrue(new File(files, Downloader.dataFileLocal).isFile());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The completion receiver must not stay registered once the sync has finished.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void projectTreatedAsNewGetsFreshImagesInItsExistingFolder() throws IOException {
        // The folder and an old image exist, but no local data file lists tire_planter, so it
        // counts as new. Because a kept file would push the download to image-1.png, matching
        // server bytes show the old image was removed before queuing.
        File image = new File(files, "tire_planter/image.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "old".getBytes());
        openAndSync();

        assertArrayEquals(Files.readAllBytes(new File("stubs/content-server/diytires/tire_planter/image.png").toPath()),
                Files.readAllBytes(image.toPath()));
    }

    @Test
    public void sameVersionQueuesNothingAndPostsNoNotification() throws IOException {
        // A local copy identical to the server's means the version is the same.
        Downloader.copyFile(SERVER_DATA, new File(files, Downloader.dataFileLocal));

        assertArrayEquals(new String[] {"data.json"}, openAndSync().toArray());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void completionOfAnotherDownloadIsIgnored() throws IOException {
        // DataSync's data.json request has id 0, and the broadcast below carries id 7.
        Robolectric.buildActivity(MainActivity.class).setup();
        Downloader.copyFile(SERVER_DATA, new File(files, "data.json"));
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // Delivers the broadcast to any registered receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The unmatched completion produces no local data file and queues no project images.
        assertFalse(new File(files, Downloader.dataFileLocal).exists());
        assertEquals(1, downloads.getRequestCount());
    }
}
