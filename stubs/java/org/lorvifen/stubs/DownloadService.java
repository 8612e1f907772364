package org.lorvifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service. Robolectric's DownloadManager only records requests;
 * this completes them as a device does: the file that a request's URL path names under serverRoot
 * (a folder laid out as the content server) is copied to the request's destination, then
 * ACTION_DOWNLOAD_COMPLETE is broadcast with the request's id. As on a device, an existing file at
 * the destination is kept and the download takes the next free numbered name (image-1.png, ...). A
 * missing file is a failed download: nothing is written, and it still completes.
 */
public class DownloadService {
    private final Context context;
    private final File serverRoot;

    public DownloadService(Context context, File serverRoot) {
        this.context = context;
        this.serverRoot = serverRoot;
    }

    /**
     * Completes every queued request not yet completed, in id order, also those queued while
     * completing. Returns how many it completed.
     */
    public int completeAll() throws IOException {
        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        int completed = 0;
        for (long id = 0; manager.getRequest(id) != null; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File source = new File(serverRoot, request.getUri().getPath());
            File target = new File(request.getDestination().getPath());
            String name = target.getName();
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            for (int n = 1; target.exists(); n++) {
                target = new File(target.getParentFile(), name.substring(0, dot) + "-" + n + name.substring(dot));
            }
            if (source.isFile()) {
                Files.copy(source.toPath(), target.toPath());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            context.sendBroadcast(done);
            shadowOf(Looper.getMainLooper()).idle();
            completed++;
        }
        return completed;
    }
}
