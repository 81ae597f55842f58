/*
 * Parameterized over four player screens, it checks that each screen, launched as Android launches
 * it, builds its track list, saves and reloads its playlist, and plays or explains a tapped track.
 * Long-pressing a track shows its info. Each run finds the screen class and its playlist manager
 * by reflection from the id. Expected text comes from string arrays named tracks_<number>_<name>.
 * Before each test, a new ServiceRunner is built, AsyncTask work runs inline, and the manager's
 * static current playlist is cleared. Tests open a screen through open(), which also runs every
 * service it starts, and reach list rows through row(), which idles the main looper first.
 */
package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The four player screens, launched as Android launches them, with the services they start run
 * the same way.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Each row is an id and whether the info dialog shows year and description; the boolean picks
     * the branch in longPressShowsTrackInfo, and the run is named after the id.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"1607083228_a9cae9f136", false},
                {"1607084192_4e2d488603", false},
                {"1607085421_3cabff832f", true},
                {"1607086307_25db573271", false},
        });
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * asSubclass in the constructor throws ClassCastException if the named screen is not an
     * AudioplayerActivity.
     */
    private final Class<? extends AudioplayerActivity> screenClass;
    /**
     * Used only to reach the static setCurrentPlaylist by reflection.
     */
    private final Class<?> managerClass;
    private final String number;
    private final boolean showsYearAndDescription;
    private ServiceRunner services;

    public PlayerScreenTest(String id, boolean showsYearAndDescription) throws Exception {
        String name = "com.renvolor.djvitaalviaakuramundur.Audioplayer_" + id;
        screenClass = Class.forName(name).asSubclass(AudioplayerActivity.class);
        managerClass = Class.forName(name + "_PlaylistManager");
        // The first ten characters of the id key the resource and file names, e.g.
        // "1607083228_a9cae9f136" gives "1607083228", so titles come from tracks_1607083228_titles
        // and the saved file is playlist_1607083228.json.
        number = id.substring(0, 10);
        this.showsYearAndDescription = showsYearAndDescription;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh runner for each test also resets the LocalBroadcastManager singleton, so
        // receivers of earlier tests' services get none of this test's broadcasts.
        services = new ServiceRunner(context);
        // With this executor, AsyncTask background work runs on the calling thread, so its result
        // is posted by the time the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the static playlist keeps the previous test's playlist out of this one, so each
        // screen starts with nothing loaded.
        setCurrentPlaylist(null);
    }

    @Test
    public void openBuildsListsAndSavesThePlaylistThenReopenLoadsIt() throws Exception {
        AudioplayerActivity screen = open();

        RecyclerView list = screen.findViewById(R.id.track_list);
        // The list must use the column grid, not a plain layout manager.
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(array("titles").length, list.getAdapter().getItemCount());
        assertEquals(array("titles")[1], text(row(screen, 1), R.id.track_title));
        assertEquals(array("descriptions")[1], text(row(screen, 1), R.id.track_description));
        assertEquals(context.getString(resource("string", "title_" + number)), screen.getTitle());
        // The first open has no playlist in memory and must write one under the screen's number.
        assertTrue(context.getFileStreamPath("playlist_" + number + ".json").exists());

        // Clearing the static playlist after finishing forces the second open to read the saved
        // file instead of reusing memory.
        screen.finish();
        setCurrentPlaylist(null);
        // Built without open(), so the first started intent can be checked before any service
        // runs.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        assertTrue(services.startNext().getAction().endsWith("action.LOAD"));
        services.runStartedServices();
        // After the load, nothing further is started.
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(array("titles")[0], text(row(screen, 0), R.id.track_title));
    }

    @Test
    public void tapPlaysAPlayableTrackAndToastsWhyOthersCannotPlay() throws Exception {
        AudioplayerActivity screen = open();
        File file = new File(context.getFilesDir(), array("files")[0]);

        // Row 0's file does not exist yet, so the tap only toasts file_not_found with the full
        // path and starts no service.
        row(screen, 0).performClick();
        assertEquals(context.getString(R.string.file_not_found, file.getPath()), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedService());

        // No active network: row 1 then toasts no_network_connection and still starts nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(screen, 1).performClick();
        assertEquals(context.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedService());

        assertTrue(file.createNewFile());
        // The shadow player is told the source's duration, 60000 ms, and preparation delay, 0 ms,
        // so it can prepare and play the empty file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(screen, 0).performClick();
        // Runs the service that the tap started, so AudioService exists and holds the player.
        services.runStartedServices();

        AudioService audio = services.get(AudioService.class);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());
        assertTrue(audio.player.isPlaying());
        assertEquals(context.getString(R.string.now_playing, array("titles")[0]), text(screen.getWindow().getDecorView(), R.id.now_playing));
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        AudioplayerActivity screen = open();
        String path = new File(context.getFilesDir(), array("files")[0]).getPath();
        // Metadata is keyed by path, so the retriever answers for this file without it existing.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        row(screen, 0).performLongClick();
        // Idling lets the background read finish and its dialog be shown.
        shadowOf(Looper.getMainLooper()).idle();

        // The first dialog shown is a ProgressDialog; the info dialog follows it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        View info = infoDialog(screen);
        assertEquals(array("titles")[0], text(info, R.id.info_title));
        assertEquals("The Artist", text(info, R.id.info_artist));
        assertEquals("The Album", text(info, R.id.info_album));
        // Screens flagged true show year and description; the others show genre and file path
        // instead.
        if (showsYearAndDescription) {
            assertEquals("1999", text(info, R.id.info_year));
            assertEquals(array("descriptions")[0], text(info, R.id.info_description));
        } else {
            assertEquals("House", text(info, R.id.info_genre));
            assertEquals(path, text(info, R.id.info_path));
        }

        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog must clear showingTrackInfo, or the next long press would have no
        // fresh dialog to check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        row(screen, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        info = infoDialog(screen);
        assertEquals(array("titles")[1], text(info, R.id.info_title));
        // Row 1 has no registered metadata, so its artist field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.info_artist).getVisibility());
        if (!showsYearAndDescription) {
            assertEquals(array("files")[1], text(info, R.id.info_path));
        }

        // The retriever now throws for row 0's path, and the long press must end in the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        row(screen, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Launches the screen, runs the services it starts and lays out its track list. */
    private AudioplayerActivity open() throws Exception {
        AudioplayerActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        services.runStartedServices();
        return screen;
    }

    /**
     * The latest dialog must be showing with showingTrackInfo set; the parent of info_title is
     * returned so the other info fields are found beside it.
     */
    private View infoDialog(AudioplayerActivity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(screen.showingTrackInfo);
        View title = dialog.findViewById(R.id.info_title);
        assertNotNull(title);
        return (View) title.getParent();
    }

    private View row(AudioplayerActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Idling first lets the RecyclerView lay out; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and itemView would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String[] array(String name) {
        return context.getResources().getStringArray(resource("array", "tracks_" + number + "_" + name));
    }

    /**
     * getIdentifier returns 0 for an unknown name, and looking up 0 then throws
     * Resources.NotFoundException, so a missing resource fails the test.
     */
    private int resource(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method method = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        // The method is invoked with no receiver, so it must be static; setAccessible lets it be
        // private.
        method.invoke(null, playlist);
    }
}
