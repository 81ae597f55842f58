package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1607086307_25db573271_PlaylistManager's playlist.
 */
public class Audioplayer_1607086307_25db573271 extends AudioplayerActivity {

    public Audioplayer_1607086307_25db573271() {
        super(Audioplayer_1607086307_25db573271_PlaylistManager.class, R.string.title_1607086307, R.string.playlist_file_1607086307,
                R.array.tracks_1607086307_files, R.array.tracks_1607086307_titles,
                R.array.tracks_1607086307_descriptions, R.array.tracks_1607086307_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607086307_25db573271_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607086307_25db573271_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607086307_25db573271_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607086307_25db573271_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioItemLoader.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1607086307_25db573271$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607086307_25db573271$17(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1607086307_25db573271$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1607086307_25db573271$19(this);
    }
}
