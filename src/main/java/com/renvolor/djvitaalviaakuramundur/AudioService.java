package com.renvolor.djvitaalviaakuramundur;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The PlaylistManagers hand it the playlist that it plays from.
 */
public class AudioService extends Service {

    private static volatile Playlist playlist;

    /**
     * Called by a PlaylistManager when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by a PlaylistManager when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The playlist that the service plays from.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
