/*
 * Parameterized over five playlist manager services, it starts each one as Android would and
 * collects its local broadcasts to check load, expand, save and cancel. The status stored in
 * shared preferences is checked too. The managers differ in their action prefix method and status
 * query names, so each row gives those names and call() invokes them by reflection as static
 * methods. setUp registers a receiver for the five broadcast actions under that prefix and creates
 * the service once per test. start() then delivers each intent with a rising start id and idles
 * every looper. only() requires exactly one broadcast of the kind asked for among those received
 * during the last start.
 */
package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The five PlaylistManagers, each started as Android starts it, its broadcasts received through
 * LocalBroadcastManager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this fixed key prefix for every manager, unlike actions and broadcasts, which use
     * the per-class prefix.
     */
    private static final String EXTRA = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.";

    /**
     * Each row holds the manager id, the number naming its track arrays, its status query, its
     * prefix method, and its loading and saving queries; the id and the array number need not
     * match.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"1607081419_98af58b3f9", "1607083228", "readStatus", "getActionPrefix", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"1607083228_a9cae9f136", "1607083228", "readStatus", "getActionPrefix", "isLoading", "isSaving"},
                {"1607084192_4e2d488603", "1607084192", "getStatus", "getActionPrefix", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"1607085421_3cabff832f", "1607085421", "readStatus", "getActionPrefix", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"1607086307_25db573271", "1607086307", "readStatus", "getPackagePrefix", "isLoading", "isBusy"},
        });
    }

    private final Class<? extends Service> managerClass;
    /**
     * Becomes "tracks_<number>_", to which array names such as "files" or "titles" are appended.
     */
    private final String tracks;
    private final String statusQuery;
    private final String prefix;
    private final String loadingQuery;
    private final String savingQuery;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Cleared at every start, so it only holds that start's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Service service;
    /**
     * Each onStartCommand gets a new, higher start id, as Android gives.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String id, String tracks, String statusQuery, String prefixQuery,
                               String loadingQuery, String savingQuery) throws Exception {
        managerClass = (Class<? extends Service>) Class.forName(
                "com.renvolor.djvitaalviaakuramundur.Audioplayer_" + id + "_PlaylistManager");
        this.tracks = "tracks_" + tracks + "_";
        this.statusQuery = statusQuery;
        // managerClass must be assigned before this line, because call() looks the prefix method
        // up on it.
        this.prefix = (String) call(prefixQuery);
        this.loadingQuery = loadingQuery;
        this.savingQuery = savingQuery;
    }

    @Before
    public void setUp() throws Exception {
        // Built only for its constructor, which resets LocalBroadcastManager so the receiver below
        // and the service share a fresh instance.
        new ServiceRunner(context);
        // The (Object) cast passes one null argument; without it, null would be taken as the
        // varargs array itself.
        call("setCurrentPlaylist", (Object) null);
        // Also clears AudioService's playlist, so the assertSame checks prove that the manager
        // handed its playlist over during the test.
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts with
        // no category or only DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate; later intents go straight to onStartCommand through start().
        service = Robolectric.buildService(managerClass).create().get();
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("mix-1", "a.mp3", "b.mp3")).save(context, "mix.json");

        start((Intent) call("createLoadIntent", context, "mix.json"));

        Intent loaded = only("PLAYLIST_LOADED");
        assertEquals("mix-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("mix.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        // The loaded playlist keeps the saved file order.
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, current.fileNames);
        assertSame(current, AudioService.getPlaylist());
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A file that was never written gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        start((Intent) call("createLoadIntent", context, "missing.json"));
        assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.NOT_FOUND);

        new Playlist.PlaylistLoader(playlist("old", "a.mp3")).save(context, "old.json");
        // The file is at least 20 ms old when loaded, and a maximum age of 5 ms makes it STALE; no
        // current playlist is set.
        Thread.sleep(20);
        Intent stale = (Intent) call("createLoadIntent", context, "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        start(stale);
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(call("getCurrentPlaylist"));

        // "{" is incomplete JSON, so loading gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        Files.write(context.getFileStreamPath("bad.json").toPath(), "{".getBytes());
        start((Intent) call("createLoadIntent", context, "bad.json"));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.ERROR_LOADING);

        // A null file name is reported by the ERROR broadcast, not PLAYLIST_NOT_LOADED, though the
        // stored status is still ERROR_LOADING.
        start((Intent) call("createLoadIntent", context, (Object) null));
        assertEquals("ERROR_LOADING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesThem() throws Exception {
        // An expander with no tracks gives an empty playlist for the expand to fill.
        Playlist empty = new Playlist.PlaylistExpander("screen", "Screen").build();
        call("setCurrentPlaylist", empty);

        // With SAVE_AFTER_EXPANDING set, one start yields both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, and the final status is SAVED.
        start(expandIntent("screen.json"));

        assertEquals("screen", only("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("screen.json", only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertArrayEquals(array("files"), expanded.fileNames);
        assertArrayEquals(array("titles"), expanded.titles);
        assertArrayEquals(array("descriptions"), expanded.descriptions);
        assertArrayEquals(array("track_types"), expanded.trackTypes);
        assertSame(expanded, AudioService.getPlaylist());

        // Clearing memory and loading the written file proves that the expanded tracks were saved.
        call("setCurrentPlaylist", (Object) null);
        start((Intent) call("createLoadIntent", context, "screen.json"));
        only("PLAYLIST_LOADED");
        assertArrayEquals(array("titles"), ((Playlist) call("getCurrentPlaylist")).titles);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        // With no current playlist, expanding reports ERROR_EXPANDING and writes no file.
        start(expandIntent("screen.json"));

        assertEquals("ERROR_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.ERROR_EXPANDING);
        assertFalse(context.getFileStreamPath("screen.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhatIsMissing() throws Exception {
        // Saving needs both a current playlist and a FILENAME extra: this start has the name but
        // no playlist, and the next has the playlist but no name; only the third has both.
        start(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("none.json").exists());

        call("setCurrentPlaylist", playlist("current", "c.mp3"));
        start(new Intent(prefix + "action.SAVE"));
        assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(EXTRA + "STATUS"));

        start(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
        assertEquals("current.json", only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "current.json");
        assertArrayEquals(new String[] {"c.mp3"}, loader.toPlaylist(context).fileNames);
    }

    @Test
    public void cancelEndsTheFollowingLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist("mix-1", "a.mp3")).save(context, "mix.json");
        // After CANCEL, the next load and the next expand each end with an ERROR broadcast
        // carrying their CANCELLED status, and the load sets no playlist.
        start(new Intent(prefix + "action.CANCEL"));

        start((Intent) call("createLoadIntent", context, "mix.json"));
        assertEquals("CANCELLED_LOADING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.CANCELLED_LOADING);
        assertNull(call("getCurrentPlaylist"));

        call("setCurrentPlaylist", playlist("mix-1", "a.mp3"));
        start(expandIntent("mix.json"));
        assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // Before any start, the preferences are empty and the status reads UNKNOWN.
        assertStatus(PlaylistStatus.UNKNOWN);
        // The preferences file is named by the prefix without its last character, and the status
        // is stored as the enum name under "STATUS"; EXPANDING makes every query true.
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, call(statusQuery, context));
        assertTrue((Boolean) call("isExpanding", context));
        assertTrue((Boolean) call(loadingQuery, context));
        assertTrue((Boolean) call(savingQuery, context));
    }

    /**
     * The intent carries resource ids of the four track arrays, not the strings, and asks for a
     * save to fileName afterwards.
     */
    private Intent expandIntent(String fileName) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrayId("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("track_types"))
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int arrayId(String name) {
        return context.getResources().getIdentifier(tracks + name, "array", context.getPackageName());
    }

    private String[] array(String name) {
        return context.getResources().getStringArray(arrayId(name));
    }

    /**
     * The file names also serve as titles, descriptions and track types, so one array sets every
     * column.
     */
    private static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistExpander(id, "Title " + id)
                .addTracks(files, files, files, files).build();
    }

    /** Starts the service with the intent as Android does and waits for its worker and broadcasts. */
    private void start(Intent intent) {
        received.clear();
        // setClass gives the intent the component that Android would set for this service.
        service.onStartCommand(intent.setClass(context, managerClass), 0, ++startId);
        // Idling runs the worker's queued work and then the broadcasts posted to the main looper.
        ServiceRunner.idleAll();
    }

    private Intent only(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                // A second match fails here, naming the broadcast.
                assertNull("one " + broadcast, found);
                found = intent;
            }
        }
        assertTrue("no " + broadcast + " in " + received, found != null);
        return found;
    }

    /**
     * EXPANDING counts as both loading and saving; e.g. SAVED must read false from isExpanding,
     * the loading query and the saving query, and LOADING is true only for the loading query.
     */
    private void assertStatus(PlaylistStatus status) throws Exception {
        assertEquals(status, call(statusQuery, context));
        assertEquals(status == PlaylistStatus.EXPANDING, call("isExpanding", context));
        assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, call(loadingQuery, context));
        assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, call(savingQuery, context));
    }

    /**
     * The first declared method with the name and argument count is invoked with no receiver, so
     * only static methods work; none found throws NoSuchMethodException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
