package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache file services (loader, saver, updater) share: a stop of the service cancels
 * the work, and each result goes out as a local broadcast.
 */
abstract class AudioCacheWorker extends IntentService {
    private final String broadcastPrefix;
    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
        broadcastPrefix = "com.renvolor.djvitaalviaakuramundur." + name + ".broadcast.";
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A service started with startForegroundService must show itself in the foreground.
     */
    void startInForeground() {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    /**
     * Sends the named result (LOADED, SAVED, ERROR, ...) with the given extras.
     */
    void sendResult(String result, Intent extras) {
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
