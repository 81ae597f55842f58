/*
 * Runs playlist work (load, expand, save, cancel) on the background worker thread of an
 * IntentService, one queued intent at a time. Loading reads a playlist file through a
 * PlaylistLoader and checks its age, while expanding builds a larger playlist through a
 * PlaylistExpander from the current playlist plus string-array resources. Either result becomes
 * the static currentPlaylist and is announced by local broadcast; expanding can then save it. Each
 * state change goes to a volatile field for broadcasts and to shared preferences so the static
 * isLoading, isExpanding and isSaving checks work without an instance, and cancel requests are
 * acted on in onStartCommand.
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

/**
 * Background service that loads, expands and saves playlists, reporting its
 * progress through local broadcasts and a status kept in shared preferences.
 */
public class Audioplayer_1607083228_a9cae9f136_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; sendErrorBroadcast and the not-loaded broadcast copy its name into the
     * intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on a cancel request; once true it stays true for this instance,
     * so every later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each expand request, and each loader for each load or save, so cancel and
     * onDestroy reach only the most recent one.
     */
    private volatile Playlist.PlaylistExpander        expander;
    private volatile Playlist.PlaylistLoader          store;

    public Audioplayer_1607083228_a9cae9f136_PlaylistManager() {
        super("Audioplayer_1607083228_a9cae9f136_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a load started this way never ends
     * as STALE.
     */
    static Intent createLoadIntent(Context context, String fileNameString) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607083228_a9cae9f136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameString);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * young enough; every other path returns null and leaves the reason in status. On a cancelled
     * load no status is set here, so it stays LOADING until onHandleIntent sees the cancellation.
     */
    private Playlist loadPlaylist(String fileNameString, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                // The time is taken before load runs, so the age does not include the time spent
                // reading.
                long t = System.currentTimeMillis();
                store.load(Audioplayer_1607083228_a9cae9f136_PlaylistManager.this, fileNameString);
                boolean canceled = store.isCancelled();
                boolean failed = store.hasFailed();
                if (!canceled && !failed) {
                    long age = t - store.timestamp;
                    // A negative age (file time after now) also counts as stale. Example: maxAge
                    // 86400000 and a timestamp 90000000 ms before t give age 90000000, which is
                    // larger, so STALE and null.
                    if (maxAgeMillis > 0 && (0 > age || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(Audioplayer_1607083228_a9cae9f136_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent makes this the current
                        // playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Must stay ahead of the IOException handler, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status written by any instance from the preferences file, so it works after
     * the service is gone; returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPreferences = context.getSharedPreferences(
                SHARED_PREFS_PLAYLIST_MGR_KEY, Context.MODE_PRIVATE);
        if ((null != playlistManagerPreferences) &&
                playlistManagerPreferences.contains(PreferenceKeys.PREF_STATUS)) {
            result = PlaylistStatus.valueOf(playlistManagerPreferences.getString(
                    PreferenceKeys.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Prefix shared by this service's intent actions and broadcasts.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MGR_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the result is SAVED plus a saved broadcast, or ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        // SAVING is set before the save starts so that onDestroy leaves a running save alone.
        setStatus(PlaylistStatus.SAVING);

        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) return;

        try {
            store.save(Audioplayer_1607083228_a9cae9f136_PlaylistManager.this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds this instance's broadcasts, the
     * stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PreferenceKeys.PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String fileNameString) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileNameString);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which blocks the caller; every call path runs inside
     * onHandleIntent, so the wait is on the worker thread.
     */
    private void saveStatus(String preferenceKey, PlaylistStatus status) {

        SharedPreferences playlistManagerPreferences = getSharedPreferences(
                SHARED_PREFS_PLAYLIST_MGR_KEY, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor prefsEditor = playlistManagerPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The extra carries the status name so receivers can tell which failure occurred; file name
     * and id are added only when given.
     */
    private void sendErrorBroadcast(String fileNameString, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileNameString != null) {
            intent.putExtra(EXTRA_FILENAME, fileNameString);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audioplayer_1607083228_a9cae9f136_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too, so callers treat an expand as a kind of load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1607083228_a9cae9f136_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1607083228_a9cae9f136_PlaylistManager.readStatus(context);
        // Counts EXPANDING as saving as well, since an expand with the save flag set ends in
        // savePlaylist.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand still running or pending is marked cancelled, but a loader that is
        // saving is left to finish.
        if ((PlaylistStatus.SAVING != status) && (null != store)) {
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles intents for loading, expanding and saving playlists.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // Status goes to LOADING before the file name is checked, so a bad request passes through
        // LOADING to ERROR_LOADING.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileNameString = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit is 86400000 ms, one day; createLoadIntent passes
            // 0 instead.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

            // If no file name was sent, nothing to load
            if ((null == fileNameString) || ("".equals(fileNameString))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileNameString, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileNameString, maxAgeMilliseconds);
            // Cancellation wins over a loaded result: even a non-null playlist is dropped,
            // currentPlaylist is left as it was, and only an error broadcast goes out.
            if (cancelled || (store != null && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileNameString, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    /* Set the loaded playlist as the current one */
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileNameString);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileNameString);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come first;
            // with none the request ends as ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpanding = false;
            int fileNamesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            Playlist expandedPlaylist = null;

            Playlist unexpandedPlaylist = currentPlaylist;
            String unexpandedPlaylistId = null;
            if (unexpandedPlaylist != null) {
                unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id it can't resolve, such as the default 0.
                fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                String fileNameString = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing name with the flag set still asks for a
                // save, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileNameString) && intent.getBooleanExtra(EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        /* Load the resources for the new playlist */
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] expandedFiles = r.getStringArray(fileNamesResId);
                            String[] expandedTitles = r.getStringArray(titlesResId);
                            String[] expandedDescriptions = r.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = r.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's four track arrays,
                            // and addTracks adds the four resource arrays to them.
                            expander.fileNames = unexpandedPlaylist.fileNames;
                            expander.titles = unexpandedPlaylist.titles;
                            expander.descriptions = unexpandedPlaylist.descriptions;
                            expander.trackTypes = unexpandedPlaylist.trackTypes;

                            expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            /* cancelled? */
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService gets the expanded playlist before it becomes current and before the
                // broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save follows the broadcast, so receivers see EXPANDED first and the stored
                // status then moves to SAVING and on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    String fileNameString = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(expandedPlaylist, fileNameString);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileNameString = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if none was loaded or expanded it is null and
            // the save ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, fileNameString);
        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancellation is handled in onStartCommand. */
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits in the worker queue,
     * so a cancel reaches a request already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions use this prefix and extras use the one below; senders and receivers must build names
     * from the same constants.
     */
    private static final String PLAYLIST_MGR_ACTION_PREFIX = "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607083228_a9cae9f136.PlaylistManager.";
    private static final String PLAYLIST_MGR_EXTRA_PREFIX = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MGR_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MGR_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MGR_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MGR_ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_SAVED = PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = PLAYLIST_MGR_ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED = PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = PLAYLIST_MGR_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = PLAYLIST_MGR_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MGR_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MGR_EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MGR_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MGR_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MGR_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = PLAYLIST_MGR_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING = PLAYLIST_MGR_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * One preferences file name shared by saveStatus in the running service and the static
     * readStatus.
     */
    private static final String SHARED_PREFS_PLAYLIST_MGR_KEY = "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607083228_a9cae9f136.PlaylistManager";

    /**
     * Holds the key under which the status name is stored in the preferences file.
     */
    private static final class PreferenceKeys {
        static final String PREF_STATUS = "STATUS";
    }
}
