package com.renvolor.djvitaalviaakuramundur;

import android.content.Context;

import java.io.File;

/**
 * Finds out whether a track can be played: a stream needs a network connection, a local file
 * must exist.
 */
public class AudioItemLoader {

    public interface LoadListener {
        /**
         * Always called, last.
         */
        void onLoaded(LoadResult result);

        /**
         * Called before onLoaded with why the track cannot be played: -3 for a stream while
         * offline, -1 for a local file that does not exist.
         */
        void onStatus(String message, int code);
    }

    private final Context context;

    public AudioItemLoader(Context context) {
        this.context = context;
        ConnectivityChecker.setContext(context);
    }

    public void load(AudioItem item, LoadListener listener) {
        boolean playable = true;
        if (item.isStream()) {
            if (!ConnectivityChecker.isConnected()) {
                playable = false;
                listener.onStatus(context.getString(R.string.no_network_connection), -3);
            }
        } else if (!new File(item.path).exists()) {
            playable = false;
            listener.onStatus(context.getString(R.string.file_not_found, item.path), -1);
        }
        listener.onLoaded(new LoadResult(playable, item.path));
    }
}
