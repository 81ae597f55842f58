/*
 * Runs each intent on the IntentService worker thread. The file name extra picks a file in private
 * storage, which is parsed into a map and published unless the service was stopped meanwhile.
 * Apart from a null intent, every run ends in one broadcast whose action names the outcome.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a map and registers it with
 * AudioCacheService.putCache before it reports LOADED.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR stays the result for a null or empty name and for a file that cannot be read or
        // parsed.
        String result = "ERROR";
        try {
            if (filename != null && !filename.isEmpty()) {
                AudioCacheMap map = AudioCacheMap.readFile(getFileStreamPath(filename),
                        AudioCacheService.defaultCacheSize());
                // The check comes after the read, so a service destroyed while parsing publishes
                // nothing.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            }
        } catch (FileNotFoundException e) {
            // This catch sits before IOException, its superclass, so a missing file is reported
            // apart from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The flag is passed back unchanged, false when absent, and filename may be null here.
        sendResult(result, new Intent()
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
