package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1607085421_3cabff832f_PlaylistManager's playlist.
 */
public class Audioplayer_1607085421_3cabff832f extends AudioplayerActivity {

    public Audioplayer_1607085421_3cabff832f() {
        super(Audioplayer_1607085421_3cabff832f_PlaylistManager.class, R.string.title_1607085421, R.string.playlist_file_1607085421,
                R.array.tracks_1607085421_files, R.array.tracks_1607085421_titles,
                R.array.tracks_1607085421_descriptions, R.array.tracks_1607085421_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607085421_3cabff832f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioItemLoader.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1607085421_3cabff832f$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607085421_3cabff832f$17(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1607085421_3cabff832f$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1607085421_3cabff832f$19(this);
    }
}
