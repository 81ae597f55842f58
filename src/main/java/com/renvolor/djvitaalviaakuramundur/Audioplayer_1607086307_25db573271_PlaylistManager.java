/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through LocalBroadcastManager. A load reads a file through a Playlist.PlaylistLoader and turns
 * it away as stale when it is older than a given age. An expand builds a new playlist from the
 * current one plus four string-array resources. A save writes the current playlist back out
 * through a fresh loader. Successful loads and expands are kept in the static currentPlaylist,
 * which later expands and saves read, so those actions depend on an earlier load or
 * setCurrentPlaylist. Every status change is also written to private SharedPreferences, so other
 * components can query it through readStatus and the is* helpers.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607086307_25db573271_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, but the EXTRA keys below are built from a
     * separate literal, so receivers should use the constants rather than build names from the
     * prefix.
     */
    public static final String PACKAGE_PREFIX = "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607086307_25db573271.PlaylistManager.";
    // Actions the service handles
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Loaded, saved, expanded and not-loaded results each get their own action. Failures and
     * cancellations all share BROADCAST_ERROR and carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // For broadcasting errors
    public static final String EXTRA_STATUS = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.STATUS";
    // For broadcasting loaded/expanded playlist
    public static final String EXTRA_PLAYLIST_ID = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag takes effect only when EXTRA_FILENAME is not the empty string. A null filename
     * still lets the save run, and it then ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is the SharedPreferences file that setStatus writes and readStatus reads from any
     * ContextWrapper.
     */
    public static final String PLAYBACK_PREFERENCES_NAME = "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607086307_25db573271.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The field is static, so it outlives each short-lived service instance. It is written after a
     * successful load or expand and read by the next expand or save.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loading loader and, during a save, the saving loader. For that
     * reason onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance. Once set, every later load handled
     * by the same instance reports CANCELLED_LOADING and every later expand stops early.
     */
    private volatile boolean cancelled;

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit load intent with a maximum age of 0, so loadPlaylist accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1607086307_25db573271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Cause loading to be forced
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1607086307_25db573271_PlaylistManager() {
        // The name is used for the worker thread that IntentService creates.
        super("Audioplayer_1607086307_25db573271_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the saving loader, so it is left alone.
        // A pending or running expander is cancelled in every case.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (null != loader &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != expander &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies when the caller omits the extra. createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (null == filename ||
                        "".equals(filename)) {
                    // A null or empty filename fails before any loader is made. broadcastError
                    // leaves out a null filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the load result. The cancel flag, a cancelled loader
                    // or a cancelled expander each give CANCELLED_LOADING, even if loadPlaylist
                    // returned a playlist.
                    if (cancelled ||
                            ((null != loader && loader.isCancelled()))
                            || (null != expander && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == loadedPlaylist) {
                        // status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (null != loadedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH, as set in loadPlaylist. The broadcast carries
                            // only the filename and id, while the playlist itself stays in
                            // currentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist. If it is null, nothing has been loaded
                // yet, and the intent ends in ERROR_EXPANDING with neither a filename nor an id.
                final Playlist inputPlaylist = currentPlaylist;
                String inputPlaylistId = null;
                boolean saveAfterExpanding = false;
                if (null != inputPlaylist) {
                    inputPlaylistId = inputPlaylist.id;
                    // All four resource ids are required. A missing extra leaves 0, which is not a
                    // resource id that getStringArray can resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding =
                            !("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This early return happens before any expander is built, so a cancel already
                    // received skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (null != inputPlaylist) {
                        final Resources resources = this.getResources();
                        if (null != resources) {
                            // The new expander copies the id, title, description, artwork, author
                            // and genre from the input. addTracks receives the four arrays side by
                            // side, and build returns the expanded playlist.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (null != expander) {
                                String[] samplePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.description = inputPlaylist.description;
                                expander.artwork = inputPlaylist.artwork;
                                expander.author = inputPlaylist.author;
                                expander.genre = inputPlaylist.genre;
                                expandedPlaylist = expander.addTracks(samplePaths, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // The check runs again after build, because ACTION_CANCEL can cancel the
                    // expander from the main thread while it works.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. After that, currentPlaylist is replaced
                            // and the broadcast goes out, so receivers see the expanded playlist
                            // as current.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (null != expandedPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);

                                // The save comes after the EXPANDED broadcast. It moves status on
                                // to SAVING and then SAVED or ERROR_SAVING, and it sends its own
                                // result broadcast.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at this moment. A null playlist or a null or empty
                // name makes savePlaylist report ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Status becomes SAVING before the loader field is replaced, so an onDestroy
                // during the save leaves that loader running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlistToSave, outputFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state =
                            Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader was cancelled without failing, status stays LOADING and the caller detects the
     * cancel. For example, with a maxAge of 86400000 and a timestamp 90000000 ms before now, the
     * age exceeds the limit, so the result is STALE and null. A timestamp later than now gives a
     * negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // toPlaylist runs only for fresh data. The result is handed to
                        // AudioService here, before onHandleIntent stores it as current.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Make this playlist available to the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to report NOT_FOUND separately.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, which replaces the loader field. A successful write sets
     * SAVED and broadcasts the filename; an IOException sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist ||
                null == filename ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String outputFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is read from the field when the broadcast is sent, so every caller sets
     * status first. Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each change is persisted with commit, which writes synchronously, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYBACK_PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written, for example before the first intent is
     * handled.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYBACK_PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Counts an expand as loading, too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Busy means saving or expanding only; a plain load is not counted.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }
}
