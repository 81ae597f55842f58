/*
 * Ties one player screen to its playlist manager and builds the listeners that finish a track load
 * or a track-info request. The playlist, the load intent and the action prefix all come from
 * static methods of the manager class. The listeners keep a reference to the activity and set its
 * loadErrorMessage, its info fields and its showingTrackInfo flag directly. The track-info paths
 * differ only in where the fields come from and in when prepareTrackDialog runs.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audioplayer_1607084192_4e2d488603_PlaylistManager's playlist.
 */
public class Audioplayer_1607084192_4e2d488603 extends AudioplayerActivity {

    /**
     * Passes the manager class, the title and playlist-file string resources, and the resource ids
     * of four track arrays: files, titles, descriptions and track types.
     */
    public Audioplayer_1607084192_4e2d488603() {
        super(Audioplayer_1607084192_4e2d488603_PlaylistManager.class, R.string.title_1607084192, R.string.playlist_file_1607084192,
                R.array.tracks_1607084192_files, R.array.tracks_1607084192_titles,
                R.array.tracks_1607084192_descriptions, R.array.tracks_1607084192_track_types);
    }

    /**
     * The intent for loading the named playlist file is built entirely by the manager.
     */
    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.getActionPrefix();
    }

    /**
     * The playlist is stored by the manager's static accessors rather than in a field of this
     * activity.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607084192_4e2d488603_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607084192_4e2d488603_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call gets its own listener bound to the given item.
     */
    @Override
    AudioItemLoader.LoadListener createLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new ShowStreamInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new ShowTrackInfoFailure(this);
    }

    /**
     * AudioItemLoader calls onStatus, if at all, before onLoaded. Any error text is therefore in
     * place when applyLoadResult runs.
     */
    static final class TrackLoadListener implements AudioItemLoader.LoadListener {
        final Audioplayer_1607084192_4e2d488603 owner;
        private final AudioItem item;

        TrackLoadListener(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            Audioplayer_1607084192_4e2d488603.applyLoadResult(this.owner, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // -3 means a stream with no connection and -1 a local file that does not exist; these
            // are the only codes the loader sends. A playable track calls only onLoaded and leaves
            // the field untouched.
            if (code == -3 || code == -1) {
                this.owner.loadErrorMessage = message;
            }

        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1607084192_4e2d488603 owner;
        private final AudioItem item;

        ShowTrackInfo(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the fields are rebuilt and the info dialog is
            // shown.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607084192_4e2d488603.clearTrackFields(this.owner);
            this.owner.infoTitle = this.item.title;
            // With no info, artist, album and genre are set to empty strings, but the dialog is
            // still shown with the item's title and path.
            if (null != info) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoGenre = info.genre;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }

            // The comment is cleared on every call, whatever info arrived.
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            Audioplayer_1607084192_4e2d488603.refreshTrackViews(this.owner);
            // showingTrackInfo is set before the dialog is prepared and shown.
            this.owner.showingTrackInfo = true;
            Audioplayer_1607084192_4e2d488603.prepareTrackDialog(this.owner);
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_1607084192_4e2d488603 owner;
        private final AudioItem item;

        ShowStreamInfo(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607084192_4e2d488603.clearTrackFields(this.owner);
            // Unlike ShowTrackInfo, prepareTrackDialog is called here before the fields are
            // filled, directly after clearTrackFields.
            Audioplayer_1607084192_4e2d488603.prepareTrackDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            Audioplayer_1607084192_4e2d488603.refreshTrackViews(this.owner);
            // As on the info path, the flag is set before showDialog.
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        /**
         * Only the activity is needed, because no track field is written.
         */
        final Audioplayer_1607084192_4e2d488603 owner;

        ShowTrackInfoFailure(Audioplayer_1607084192_4e2d488603 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The track info dialog is not shown here. The user gets only a long toast.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
