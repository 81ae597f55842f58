/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome through in-process broadcasts. A load reads a playlist file through a loader, checks its
 * age and publishes it as the static current playlist; an expand builds a larger playlist from
 * four string-array resources plus the current playlist's metadata and replaces the current
 * playlist; a save writes the current playlist to a file. Every step records a status both in a
 * volatile field and in a private preferences file, and static helpers read that file so other
 * components can ask what the service is doing. Cancel requests are handled on the calling thread
 * in onStartCommand, which flags cancellation and cancels the active loader or expander before
 * stopping the service.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607084192_4e2d488603_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is this prefix plus a suffix; those constants are
     * private, so code elsewhere can only rebuild them from this prefix.
     */
    public static String getActionPrefix() {
        return "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607084192_4e2d488603.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent after a successful load with the filename and the loaded playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent when loading ends without a playlist and without cancellation; carries the status name
     * and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the status name at the time of sending, plus the filename or playlist id when the
     * caller knows them.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Preferences file and key under which the last status is kept
    private static final String PREFS_NAME =
            "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607084192_4e2d488603.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extras use a shorter prefix than actions, so senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_PREFIX = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Read as a long; when the extra is absent the load path falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Passing 0 turns off the staleness check; a load intent built without this extra would
     * instead reject playlists older than one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607084192_4e2d488603_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Replaced by every load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing resets this flag, so once a cancel arrives, later load and expand requests handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and expand and save read from it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored preference rather than the field, so any component can call it without the
     * service running; the answer is whatever status was last written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1607084192_4e2d488603_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1607084192_4e2d488603_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every broadcast below inside this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A running save is left alone so the file write can finish; any other running loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued; onHandleIntent returns without
        // doing anything when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename so a bad request still leaves a status for
                // getStatus and broadcastError to report.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without an explicit maximum age, playlists older than one day are stale
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L
                );
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the outcome status and, for a fresh playlist, already notifies
                // AudioService.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a cancel can arrive from the main thread mid-load;
                // a cancelled load is reported as an error even when a playlist came back, and
                // currentPlaylist is then left unchanged.
                if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On failure the status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on this success path.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the playlist left by an earlier load, expand or
                // setCurrentPlaylist call; with none, the request ends as ERROR_EXPANDING.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;

                // Resource ids default to 0, which is not a valid resource; getStringArray throws
                // Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; with a
                // null filename and the flag set, the expanded broadcast is sent first and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    // Ensure that resources have been initialized
                    final Resources resources = (playlistToExpand != null) ? getResources() : null;
                    if (resources != null) {
                        // Stored in the field so a cancel or onDestroy on the main thread can
                        // reach it while tracks are built.
                        expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title
                        );
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.genre = playlistToExpand.genre;
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            // The four arrays go to addTracks together, and the expander's id,
                            // title, author, genre, description and artwork come from the playlist
                            // being expanded.
                            expandedPlaylist = expander.addTracks(
                                files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel that arrives during build is reported here instead of publishing the
                // expanded playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);

                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)
                );
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Null or empty input, or an IOException from the write, ends as ERROR_SAVING with an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the loader is stored, so onDestroy sees it and does not cancel
            // the write; a cancel intent still marks the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so a broadcastError call right after reports this status.
        this.status = status;
        // The persisted copy is what the static status helpers read.
        putStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so static readers see the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the request
                // started.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currentTime - loader.timestamp;
                    // A maximum of zero or less accepts any age; otherwise age must lie in 0..max.
                    // Example: max 86400000 and a file stamped 90000000 ms earlier gives STALE and
                    // a null result, and a stamp in the future gives a negative age, which is also
                    // STALE.
                    if ((maxAgeMillisecs <= 0) ||
                        ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Lets other code seed the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored; stored values are always enum
        // names written by putStatusPref, so valueOf can parse them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            String statusStr = settings.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
}
