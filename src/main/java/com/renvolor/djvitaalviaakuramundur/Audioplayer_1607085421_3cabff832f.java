/*
 * Binds one player screen to its playlist manager and supplies the listeners that close a track
 * load or a track-info request. Unlike the sibling screens, the info dialog here shows year and
 * description instead of genre and path. Playlist state, load intents and the action prefix all
 * come from static methods of the manager class. Each listener stores the activity and, where it
 * needs one, the item, and writes its result into the activity's fields. Each nested class
 * declares its fields after its methods; the final fields are still assigned in the constructor
 * before any callback runs.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audioplayer_1607085421_3cabff832f_PlaylistManager's playlist.
 */
public class Audioplayer_1607085421_3cabff832f extends AudioplayerActivity {

    /**
     * Gives the superclass the manager class, the title and playlist-file string resources, and
     * the four track arrays: files, titles, descriptions and track types.
     */
    public Audioplayer_1607085421_3cabff832f() {
        super(Audioplayer_1607085421_3cabff832f_PlaylistManager.class, R.string.title_1607085421, R.string.playlist_file_1607085421,
                R.array.tracks_1607085421_files, R.array.tracks_1607085421_titles,
                R.array.tracks_1607085421_descriptions, R.array.tracks_1607085421_track_types);
    }

    /**
     * The manager builds the load intent for the given playlist file; the activity only forwards
     * the call.
     */
    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.getActionPrefix();
    }

    /**
     * The current playlist is kept by the manager's static methods, not by this activity.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607085421_3cabff832f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607085421_3cabff832f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new listener is created for each item, so the result is tied to that track.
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
     * AudioItemLoader.load calls onStatus before onLoaded, so an error message from -3 (stream
     * while offline) or -1 (missing file) is stored before applyLoadResult runs.
     */
    static final class TrackLoadListener
        implements AudioItemLoader.LoadListener
    {

        @Override
        public final void onLoaded(LoadResult loadresult)
        {
            // The result is passed on together with the item that this listener was built for.
            Audioplayer_1607085421_3cabff832f.applyLoadResult(outer, item, loadresult);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 are recorded. Other codes leave the previous loadErrorMessage unchanged.
            if(code == -3 || code == -1)
                outer.loadErrorMessage = message;
        }

        final Audioplayer_1607085421_3cabff832f outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1607085421_3cabff832f activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }
    }

    static final class ShowTrackInfo
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607085421_3cabff832f.clearTrackFields(outer);
            outer.infoTitle = item.title;
            // With null info, artist, album and year become empty strings, while the title still
            // comes from the item.
            if(trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                // This screen reads the year from the track info where the sibling screens read
                // the genre.
                outer.infoYear = trackinfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            // The item's description goes into the dialog in place of the path.
            outer.infoDescription = item.description;
            Audioplayer_1607085421_3cabff832f.refreshTrackViews(outer);
            // This flag is set before showDialog(DIALOG_TRACK_INFO) so the dialog can see it.
            outer.showingTrackInfo = true;
            Audioplayer_1607085421_3cabff832f.prepareTrackDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final Audioplayer_1607085421_3cabff832f outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1607085421_3cabff832f activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }
    }

    static final class ShowStreamInfo
        implements Runnable
    {

        /**
         * This sets the same fields as the no-info case of the track info listener, but prepareTrackDialog
         * runs before the fields are set rather than after refreshTrackViews.
         */
        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1607085421_3cabff832f.clearTrackFields(outer);
            Audioplayer_1607085421_3cabff832f.prepareTrackDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            // As in ShowTrackInfo, the description comes from the item and the path is not shown.
            outer.infoDescription = item.description;
            Audioplayer_1607085421_3cabff832f.refreshTrackViews(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final Audioplayer_1607085421_3cabff832f outer;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_1607085421_3cabff832f activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }
    }

    /**
     * Holds only the activity, because the failure path fills no track field.
     */
    static final class ShowTrackInfoFailure
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Nothing besides the progress dialog is touched; showingTrackInfo keeps its previous
            // value.
            outer.removeDialog(DIALOG_READING_TRACK_INFO);
            // The progress dialog is removed before the toast is shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1607085421_3cabff832f outer;

        ShowTrackInfoFailure(Audioplayer_1607085421_3cabff832f activity)
        {
            this.outer = activity;
        }
    }
}
