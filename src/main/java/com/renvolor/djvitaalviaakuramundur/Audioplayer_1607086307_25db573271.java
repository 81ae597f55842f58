/*
 * Player screen for one playlist, tying the shared player base class to one PlaylistManager class
 * and one set of string and array resources. The playlist overrides pass straight through to
 * static methods of that manager. The factory overrides return small callback objects that keep
 * this activity and, where needed, one AudioItem. They fill the activity's info fields and swap
 * the reading-track-info progress dialog for either the track info dialog or a toast. Each info
 * path runs its steps in this order: remove the progress dialog, clear the fields, fill them,
 * refresh the views, set showingTrackInfo, then show the dialog.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audioplayer_1607086307_25db573271_PlaylistManager's playlist.
 */
public class Audioplayer_1607086307_25db573271 extends AudioplayerActivity {

    public Audioplayer_1607086307_25db573271() {
        // The base class gets everything at construction: the manager class, the title and
        // playlist-file strings, and four track arrays that share the 1607086307 prefix.
        super(Audioplayer_1607086307_25db573271_PlaylistManager.class, R.string.title_1607086307, R.string.playlist_file_1607086307,
                R.array.tracks_1607086307_files, R.array.tracks_1607086307_titles,
                R.array.tracks_1607086307_descriptions, R.array.tracks_1607086307_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        // The current playlist is read and written through static calls on the manager class, not
        // held by this activity.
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
        // Each call builds a new listener for this activity and the given item. The loader keeps
        // the activity reachable for as long as it holds the listener.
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
     * Load callback tied to one activity and one item, both fixed at construction.
     */
    static final class TrackLoadListener implements AudioItemLoader.LoadListener {
        final Audioplayer_1607086307_25db573271 outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1607086307_25db573271 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadresult) {
            // The item and result go on unchanged, so the handling is the same whichever listener
            // instance fires.
            Audioplayer_1607086307_25db573271.applyLoadResult(this.outer, this.item, loadresult);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 record the message
            if (code == -3 || code == -1) {
                // A later -3 or -1 overwrites any earlier message. All other codes leave the
                // stored message as it was.
                outer.loadErrorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's info fields for one item and opens the track info dialog, after first
     * removing the progress dialog.
     */
    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1607086307_25db573271 outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1607086307_25db573271 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // The progress dialog is removed first, so it does not stay open under the info
            // dialog.
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607086307_25db573271.clearTrackFields(outer);
            outer.infoTitle = this.item.title;

            // With a null trackinfo, artist, album and genre become empty strings rather than
            // null, so the views show blank text.
            if (trackinfo != null) {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // The comment field is set to empty even when trackinfo is present.
            outer.infoComment = "";
            outer.infoPath = this.item.path;
            Audioplayer_1607086307_25db573271.refreshTrackViews(outer);
            outer.showingTrackInfo = true;
            // Here the dialog is prepared after the fields are filled and the views refreshed.
            Audioplayer_1607086307_25db573271.prepareTrackDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runnable that shows the track info dialog using only the item's title and path, with no file
     * metadata.
     */
    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_1607086307_25db573271 outer;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_1607086307_25db573271 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        /**
         * Same fields as a null trackinfo: title and location from the item, all others empty, then
         * the track info dialog. Here prepareTrackDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607086307_25db573271.clearTrackFields(outer);
            Audioplayer_1607086307_25db573271.prepareTrackDialog(outer);
            outer.infoTitle = this.item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = this.item.path;
            Audioplayer_1607086307_25db573271.refreshTrackViews(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runnable that ends the wait for track info when it could not be read, leaving the info
     * fields untouched.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1607086307_25db573271 outer;

        ShowTrackInfoFailure(Audioplayer_1607086307_25db573271 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            // Removes the progress dialog and shows a toast instead of the info dialog.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
