/*
 * Handles queued requests one at a time on the IntentService worker thread. A download broadcasts
 * DOWNLOADING, streams the response into a temporary file with PROGRESS broadcasts, then renames
 * that file into place and broadcasts DOWNLOADED. A non-200 response, a rejected content type or
 * an I/O failure deletes the temporary file and broadcasts ERROR. Cancels reach cancelledUrls on
 * the main thread as they arrive, so a running download stops between reads, and onDestroy stops
 * it the same way.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one url at a time over HTTP(S) into the file that AudioCacheService names, writing
 * to a temporary file until the download is complete, and reports it through local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.renvolor.djvitaalviaakuramundur.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this plus a status name, such as BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_REJECTS = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Progress is reported after each step of this many bytes, and at the end.
     */
    private static final long PROGRESS_STEP = 65536;

    /**
     * Urls whose cancel has arrived; the cancel intent itself, queued behind the downloads it
     * cancels, clears its url again.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written on the main thread in onDestroy and read on the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here on the main thread rather than in onHandleIntent, because the worker is
        // busy with earlier downloads and would reach the cancel only after them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reaching the cancel in the queue means every request queued before it is done, so
            // clearing the url lets a later request for it download again.
            cancelledUrls.remove(url);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(url)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));
        File temp = new File(AudioCacheMap.tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Anything but 200 becomes an IOException, e.g. "HTTP 404 for " plus the url, and ends
            // as an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> rejects = intent.getStringArrayListExtra(EXTRA_REJECTS);
            // Parameters and case are stripped before the lookup: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && rejects != null && rejects.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown; then progress never equals
            // total and only the step reports fire.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(url)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // With 16384-byte reads and a total of 100000 bytes, reports go out at 65536
                    // and at 100000.
                    if (progress - reported >= PROGRESS_STEP || progress == total) {
                        reported = progress;
                        send(broadcast(intent, "PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", progress)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are closed by now, so a partial temp file can be deleted.
            if (isCancelled(url)) {
                temp.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            File target = new File(toPath);
            // File.renameTo does not promise to replace an existing file, so any older file at
            // toPath is deleted first.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            send(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Connection, write and rename failures all land here, so no partial temp file is
            // left.
            temp.delete();
            send(broadcast(intent, "ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String url) {
        return destroyed || cancelledUrls.contains(url);
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A broadcast carrying the request's extras (url, path, cache name and autoplay).
     */
    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Every other request extra is copied so receivers can tell which request a broadcast
        // belongs to.
        intent.removeExtra(EXTRA_REJECTS);
        return intent;
    }
}
