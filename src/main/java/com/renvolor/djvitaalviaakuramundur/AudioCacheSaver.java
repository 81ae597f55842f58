/*
 * Shows a foreground notification once in onCreate. For each intent it then takes the map held in
 * memory under the file name and writes it over the private file of that name. The outcome goes
 * out as a broadcast carrying the name.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that file of the
 * app's private files.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays when getCache finds no map or writeFile throws.
        String result = "ERROR";
        // Checked before writing, so a stopped service leaves the file untouched.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeFile(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult(result, new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
