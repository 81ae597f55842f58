/*
 * Connects one player screen to its own playlist manager and supplies the per-track callbacks that
 * the base activity declares. Playlist loading, playlist state and action prefixes are all
 * delegated to static methods of the manager class. Each factory method returns a small static
 * listener that holds the activity, and the track where one is needed. These listeners write their
 * results straight into the activity's fields. Loading ends in TrackLoadListener. Track info ends
 * in ShowTrackInfo, ShowStreamInfo or ShowTrackInfoFailure, and each of these first drops the
 * reading-progress dialog.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audioplayer_1607083228_a9cae9f136_PlaylistManager's playlist.
 */
public class Audioplayer_1607083228_a9cae9f136 extends AudioplayerActivity {

    /**
     * Hands the superclass this screen's manager class, its title and playlist-file string
     * resources, and four track arrays: file paths, titles, descriptions and track types.
     */
    public Audioplayer_1607083228_a9cae9f136() {
        super(Audioplayer_1607083228_a9cae9f136_PlaylistManager.class, R.string.title_1607083228, R.string.playlist_file_1607083228,
                R.array.tracks_1607083228_files, R.array.tracks_1607083228_titles,
                R.array.tracks_1607083228_descriptions, R.array.tracks_1607083228_track_types);
    }

    /**
     * The manager class builds the intent for the given playlist file, so this activity adds
     * nothing to it.
     */
    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.getActionPrefix();
    }

    /**
     * The current playlist is held behind the manager's static accessors; this activity reads and
     * writes it there and keeps no copy of its own.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607083228_a9cae9f136_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607083228_a9cae9f136_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A fresh listener is made for each item, so the callback knows which track its result belongs
     * to.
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
     * Per AudioItemLoader.load, onStatus runs before onLoaded, so loadErrorMessage is already set
     * by the time applyLoadResult receives the result.
     */
    static final class TrackLoadListener
        implements AudioItemLoader.LoadListener
    {
        final Audioplayer_1607083228_a9cae9f136 outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            Audioplayer_1607083228_a9cae9f136.applyLoadResult(this.outer, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // The loader sends only -3 (a stream while offline) and -1 (a local file that is
            // missing). A playable track gets no onStatus call at all, so the field keeps whatever
            // message it held before.
            if ((code == -3) || (code == -1))
                this.outer.loadErrorMessage = message;
        }
    }

    /**
     * Fills the activity's info fields from the looked-up track info and then shows the track info
     * dialog.
     */
    static final class ShowTrackInfo
        implements TrackInfoListener
    {
        final Audioplayer_1607083228_a9cae9f136 outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the track info dialog is shown.
            this.outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607083228_a9cae9f136.clearTrackFields(this.outer);
            this.outer.infoTitle = this.item.title;
            // A null info still opens the dialog. The title and path come from the item, and
            // artist, album and genre become empty strings.
            if (trackInfo != null)
            {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            }
            else
            {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment field is blanked in both branches; nothing on this path fills it.
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            // The views are refreshed and the flag is set before prepareTrackDialog and showDialog
            // run. ShowStreamInfo instead prepares the dialog right after clearing the fields.
            Audioplayer_1607083228_a9cae9f136.refreshTrackViews(this.outer);
            this.outer.showingTrackInfo = true;
            Audioplayer_1607083228_a9cae9f136.prepareTrackDialog(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog with only the item's title and path; every other info field is
     * cleared.
     */
    static final class ShowStreamInfo
        implements Runnable
    {
        final Audioplayer_1607083228_a9cae9f136 outer;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607083228_a9cae9f136.clearTrackFields(this.outer);
            // Here prepareTrackDialog runs before any info field is filled, which is the reverse
            // of the order in ShowTrackInfo.
            Audioplayer_1607083228_a9cae9f136.prepareTrackDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            Audioplayer_1607083228_a9cae9f136.refreshTrackViews(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Drops the progress dialog and reports that track info could not be fetched.
     */
    static final class ShowTrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1607083228_a9cae9f136 outer;

        ShowTrackInfoFailure(Audioplayer_1607083228_a9cae9f136 activity)
        {
            this.outer = activity;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is removed. The info fields and showingTrackInfo keep their
            // earlier values.
            this.outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
