package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1607084192_4e2d488603_PlaylistManager's playlist.
 */
public class Audioplayer_1607084192_4e2d488603 extends AudioplayerActivity {

    public Audioplayer_1607084192_4e2d488603() {
        super(Audioplayer_1607084192_4e2d488603_PlaylistManager.class, R.string.title_1607084192, R.string.playlist_file_1607084192,
                R.array.tracks_1607084192_files, R.array.tracks_1607084192_titles,
                R.array.tracks_1607084192_descriptions, R.array.tracks_1607084192_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607084192_4e2d488603_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioItemLoader.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1607084192_4e2d488603$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607084192_4e2d488603$17(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1607084192_4e2d488603$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1607084192_4e2d488603$19(this);
    }
}
