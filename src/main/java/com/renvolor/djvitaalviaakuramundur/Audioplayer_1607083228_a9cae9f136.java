package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1607083228_a9cae9f136_PlaylistManager's playlist.
 */
public class Audioplayer_1607083228_a9cae9f136 extends AudioplayerActivity {

    public Audioplayer_1607083228_a9cae9f136() {
        super(Audioplayer_1607083228_a9cae9f136_PlaylistManager.class, R.string.title_1607083228, R.string.playlist_file_1607083228,
                R.array.tracks_1607083228_files, R.array.tracks_1607083228_titles,
                R.array.tracks_1607083228_descriptions, R.array.tracks_1607083228_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607083228_a9cae9f136_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioItemLoader.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1607083228_a9cae9f136$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607083228_a9cae9f136$17(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1607083228_a9cae9f136$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1607083228_a9cae9f136$19(this);
    }
}
