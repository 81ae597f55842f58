package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;
import android.widget.Toast;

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
     * Load callback tied to one controller and one item, both fixed at construction.
     */
    static final class TrackLoadListener implements AudioItemLoader.LoadListener {
        final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
        final /*synthetic*/ AudioItem val$item;

        TrackLoadListener(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
            this.val$controller = audioplayer_1607086307_25db573271;
            this.val$item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadresult) {
            // Hands over the item captured at construction together with the result.
            Audioplayer_1607086307_25db573271.applyLoadResult(this.val$controller, this.val$item, loadresult);
        }

        @Override
        public final void onStatus(String mediaid, int reason) {
            // Only codes -3 and -1 record the media id
            if (reason == -3 || reason == -1) {
                val$controller.loadErrorMessage = mediaid;
            }
        }
    }

    /**
     * Fills the controller's info fields for one item and opens dialog 2, after first removing dialog
     * 3.
     */
    static final class ShowTrackInfo implements TrackInfoListener {
        final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
        final /*synthetic*/ AudioItem val$item;

        ShowTrackInfo(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
            this.val$controller = audioplayer_1607086307_25db573271;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            val$controller.removeDialog(3);
            Audioplayer_1607086307_25db573271.clearTrackFields(val$controller);
            val$controller.infoTitle = this.val$item.title;

            // A null trackinfo still opens the dialog, with empty artist, album and genre. Title and
            // location always come from the captured item.
            if (trackinfo != null) {
                val$controller.infoArtist = trackinfo.artist;
                val$controller.infoAlbum = trackinfo.album;
                val$controller.infoGenre = trackinfo.genre;
            } else {
                val$controller.infoArtist = "";
                val$controller.infoAlbum = "";
                val$controller.infoGenre = "";
            }

            // The comment field is always cleared, whether or not trackinfo exists.
            val$controller.infoComment = "";
            val$controller.infoPath = this.val$item.path;
            Audioplayer_1607086307_25db573271.refreshTrackViews(val$controller);
            val$controller.showingTrackInfo = true;
            Audioplayer_1607086307_25db573271.prepareTrackDialog(val$controller);
            val$controller.showDialog(2);
        }
    }

    static final class ShowStreamInfo implements Runnable {
        final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
        final /*synthetic*/ AudioItem val$item;

        ShowStreamInfo(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
            this.val$controller = audioplayer_1607086307_25db573271;
            this.val$item = audioItem;
        }

        /**
         * Same fields as a null trackinfo: title and location from the item, all others empty, then
         * dialog 2. Here prepareTrackDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            val$controller.removeDialog(3);
            Audioplayer_1607086307_25db573271.clearTrackFields(val$controller);
            Audioplayer_1607086307_25db573271.prepareTrackDialog(val$controller);
            val$controller.infoTitle = this.val$item.title;
            val$controller.infoArtist = "";
            val$controller.infoAlbum = "";
            val$controller.infoGenre = "";
            val$controller.infoComment = "";
            val$controller.infoPath = this.val$item.path;
            Audioplayer_1607086307_25db573271.refreshTrackViews(val$controller);
            val$controller.showingTrackInfo = true;
            val$controller.showDialog(2);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;

        ShowTrackInfoFailure(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271) {
            this.val$controller = audioplayer_1607086307_25db573271;
        }

        @Override
        public final void run() {
            val$controller.removeDialog(3);
            // Removes dialog 3 and shows a toast instead of the info dialog. Duration 1 equals
            // Toast.LENGTH_LONG.
            Toast.makeText(val$controller, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
