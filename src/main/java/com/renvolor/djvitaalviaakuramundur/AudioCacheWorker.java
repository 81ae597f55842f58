package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Intent;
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
     * Sends the named result (LOADED, SAVED, ERROR, ...) with the given extras.
     */
    void sendResult(String result, Intent extras) {
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
