package com.renvolor.djvitaalviaakuramundur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renvolor.djvitaalviaakuramundur.Playlist.PlaylistExpander;
import com.renvolor.djvitaalviaakuramundur.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the current
 * playlist on a separate handler thread and reports the results through local
 * broadcasts. The meaning of the various actions and extras is as follows:
 * <p>
 * <h1>Intent Actions</h1>
 * <dl>
 * <dt>{@link #ACTION_LOAD}</dt>
 * <dd>Loads a playlist from the file named in {@link #EXTRA_FILENAME}. If
 * loading succeeds, broadcasts a {@link #BROADCAST_PLAYLIST_LOADED} message,
 * otherwise a {@link #BROADCAST_PLAYLIST_NOT_LOADED} message. If no file name
 * is given or loading is cancelled, broadcasts a {@link #BROADCAST_ERROR}
 * message.</dd>
 * <dt>{@link #ACTION_EXPAND}</dt>
 * <dd>Expands the current playlist with the tracks listed in the string array
 * resources given in the extras. If the playlist is successfully expanded,
 * broadcasts a {@link #BROADCAST_PLAYLIST_EXPANDED} message and, if requested,
 * saves it. If expanding is cancelled or fails, broadcasts a
 * {@link #BROADCAST_ERROR} message.</dd>
 * <dt>{@link #ACTION_SAVE}</dt>
 * <dd>Saves the current playlist to the file named in
 * {@link #EXTRA_FILENAME}.</dd>
 * <dt>{@link #ACTION_CANCEL}</dt>
 * <dd>Cancels a running load or expansion and stops the service. It is
 * handled in {@link #onStartCommand} so that it is not queued behind the
 * running request.</dd>
 * </dl>
 * <h1>Intent Extras</h1>
 * <p>
 * The following intent extra keys can be associated with the these actions.
 * </p>
 * <dl>
 * <dt>{@link #EXTRA_FILENAME}</dt>
 * <dd>The name of a file to be loaded or saved.</dd>
 * <dt>{@link #EXTRA_PLAYLIST_ID}</dt>
 * <dd>Identifier of the playlist concerned; taken from the
 * {@link Playlist#id} field.</dd>
 * <dt>{@link #EXTRA_STATUS}</dt>
 * <dd>The current playlist status, sent with the error and not-loaded
 * broadcasts.</dd>
 * <dt>{@link #EXTRA_MAX_AGE_MILLISECS}</dt>
 * <dd>The maximum age of a stored playlist that is still loaded.
 * Default is 24 hours (86400000 ms).</dd>
 * </dl>
 */
public class Audioplayer_1607085421_3cabff832f_PlaylistManager extends IntentService {

    // Name of the SharedPreferences file holding the playlist state; also the
    // prefix of the action and broadcast names
    public static final String SP_PREFIX
        = "com.renvolor.djvitaalviaakuramundur.Audioplayer_1607085421_3cabff832f.PlaylistManager";
    /**
     * Key under which setStatus stores the status and readStatus reads it back. The value must be
     * a PlaylistStatus constant name, because readStatus passes it to valueOf.
     */
    private static final String SP_STATUS_KEY = "STATUS";

    // Prefix of the intent extra keys
    private static final String EXTRA_PREFIX
        = "com.renvolor.djvitaalviaakuramundur.PlaylistManager";
    
    // INTENT ACTIONS (stored in the intent's action field)
    
    /*
     * The prefix shared by the action, broadcast and preference names of
     * this class
     */
    public static String getActionPrefix() {
        // The trailing dot matches the separator in the action and broadcast names, e.g. SP_PREFIX
        // + ".action.LOAD". Extras use EXTRA_PREFIX instead.
        return SP_PREFIX + ".";
    }
    
    /*
     * ACTION_LOAD - load a playlist into memory
     * The playlist filename is specified in EXTRA_FILENAME.
     */
    public static final String ACTION_LOAD
        = SP_PREFIX + ".action.LOAD";
    
    /*
     * ACTION_EXPAND - expand the current playlist. The actual items to add
     * to the playlist should be specified in the extras fields.
     */
    public static final String ACTION_EXPAND
        = SP_PREFIX + ".action.EXPAND";
    
    /*
     * ACTION_SAVE - save the current playlist. EXTRA_FILENAME should contain
     * the filename where the playlist should be saved.
     */
    public static final String ACTION_SAVE
        = SP_PREFIX + ".action.SAVE";
    
    /*
     * ACTION_CANCEL - cancels the running operation.
     */
    public static final String ACTION_CANCEL
        = SP_PREFIX + ".action.CANCEL";

    // Messages to broadcast back to the UI

    /*
     * A playlist was loaded into memory. EXTRA_FILENAME contains the name of
     * the file that was successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
        = SP_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /*
     * A playlist file could not be loaded. EXTRA_FILENAME contains the name of
     * the file that failed.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = SP_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /*
     * A playlist was successfully expanded. 
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = SP_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /*
     * A playlist was successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
        = SP_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /*
     * An operation was cancelled or failed. EXTRA_STATUS contains the
     * resulting status.
     */
    public static final String BROADCAST_ERROR
        = SP_PREFIX + ".broadcast.ERROR";

    // NON-ACTION INTENT EXTRAS

    /*
     * The name of a file, such as a playlist file, to load or save.
     */
    private static final String EXTRA_FILENAME
        = EXTRA_PREFIX + ".extra.FILENAME";
    
    /*
     * The identifier of the playlist concerned. This is recorded in the
     * Playlist id field.
     */
    private static final String EXTRA_PLAYLIST_ID
        = EXTRA_PREFIX + ".extra.PLAYLIST_ID";    
    
    /*
     * The maximum age (in milliseconds) of a stored playlist. If the stored
     * playlist is older, or its time lies in the future, it is not loaded and
     * the status becomes STALE. A value of 0 accepts any age. The default
     * value is 24 hours (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    
    /*
     * When expanding (adding additional lists to) an existing playlist,
     * EXTRA_FILES_RES_ID is the res array of filenames to add to the playlist.
     */
    private static final String EXTRA_FILES_RES_ID
        = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /*
     * When expanding (adding additional lists to) an existing playlist, this
     * is the resource id of a string array holding the title of each
     * playlist item to be added.
     */
    private static final String EXTRA_TITLES_RES_ID
        = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    
    /*
     * When expanding (adding additional lists to) an existing playlist, this
     * is the resource id of a string array holding the description of each
     * playlist item to be added.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    
    /*
     * When expanding (adding additional lists to) an existing playlist, this
     * is the resource id of a string array holding the track type of each
     * playlist item to be added.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    
    /*
     * The current playlist status. This is sent with the BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED messages.
     */
    private static final String EXTRA_STATUS
        = EXTRA_PREFIX + ".extra.STATUS";
    
    /*
     * When expanding a playlist, true if the expanded playlist should be
     * saved to EXTRA_FILENAME afterwards. Ignored if EXTRA_FILENAME is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate. Every broadcast in this class goes through it, so no broadcast may be
     * sent before onCreate has run.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it, while
     * onHandleIntent assigns and runs it on the worker thread.
     */
    private volatile PlaylistExpander mPlaylistExpander;

    /**
     * Set by a CANCEL on the main thread and read on the worker thread. Nothing here resets it, so
     * once set, every later LOAD ends in CANCELLED_LOADING for the life of this instance. So does
     * every later EXPAND that finds a current playlist, which ends in CANCELLED_EXPANDING.
     */
    private volatile boolean mAbort = false;

    public Audioplayer_1607085421_3cabff832f_PlaylistManager() {
        // IntentService uses this name for its worker thread and handles queued requests one at a
        // time, in arrival order.
        super(Audioplayer_1607085421_3cabff832f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create a LOAD action/intent for loading the playlist from the specified
     * file name, accepting the stored playlist whatever its age.
     * 
     * @param context   The context necessary to create the intent
     * @param filename       The file that contains the playlist
     */
    static Intent createLoadIntent(Context context,
        String filename) {
        // Explicit component intent, so only this service receives it. The null URI attaches no
        // data.
        Intent intent =
             new Intent(
                     ACTION_LOAD,
                     null,
                     context,
                     Audioplayer_1607085421_3cabff832f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a load started by this intent never ends
        // in STALE. Without the extra, onHandleIntent would use 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }
    
    // The current playlist, kept in a static variable so that it outlives
    // the service instance.
    private static Playlist sCurrentPlaylist = null;
    /**
     * Static so the playlist survives the service being destroyed and recreated between requests.
     * It is written on the worker thread.
     */
    static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }
    /**
     * The service itself replaces the playlist after every successful load or expansion.
     */
    static /*package private*/ void setCurrentPlaylist(Playlist pl) {
        sCurrentPlaylist = pl;
    }

    // Status of the current operation; also stored in the SharedPreferences.
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Write the PlaylistStatus to the SharedPreferences.
     * 
     * @param name  The key to update (e.g. STATUS) in the SP_PREFIX
     *              preferences file
     * @param status The new status to write to the shared preference
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_PREFIX,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = null;
        if (sp != null)
            spe = sp.edit();

        if (spe != null) {
            spe.putString(name, status.name());
            // commit writes synchronously, so readStatus sees the new value as soon as this
            // returns. Every setStatus call is on the worker thread, so the blocking write does
            // not stall the UI.
            spe.commit();
        }
    }
    
    /**
     * Set the member variable mStatus to the given status, and also write it to
     * the shared preferences so that it can be read with readStatus. 
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // mStatus feeds the broadcasts and onDestroy, while the preference copy is what other
        // components read through readStatus.
        mStatus = status;
        putStatus(SP_STATUS_KEY, status);
    }
    
    /**
     * Read the status stored in the SharedPreferences.
     * @param context The context whose preferences are read
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            context.getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS_KEY)) {
                String strStatus = sp.getString(SP_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name. The UNKNOWN fallback covers only a missing key.
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }
    
    /**
     * Whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus even when no service
        // instance exists.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
             || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
             || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this process.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt an in-progress save operation, but stop a running
        // or pending load; always stop a running or pending expansion
        if (mStatus != PlaylistStatus.SAVING) {
            // savePlaylist reuses mPlaylistLoader, so during SAVING it holds the saving loader,
            // which is left alone.
            if ((mPlaylistLoader != null)
            && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
                // Only flags the loader. onDestroy does not wait to learn whether the load
                // stopped.
                mPlaylistLoader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if ((mPlaylistExpander != null) 
         && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
            // The expander is cancelled whatever mStatus is, including a save that follows an
            // expansion.
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String playlistFilename;
            long maxAgeMillis;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 h applies only when the extra is absent. createLoadIntent always passes 0.
                maxAgeMillis = intent.getLongExtra(
                      EXTRA_MAX_AGE_MILLISECS,
                      86400000L); // 24 hours
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // No file to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // playlistFilename may be null here. In that case the broadcast carries no
                    // EXTRA_FILENAME.
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Afterwards mStatus is FRESH, STALE, NOT_FOUND or ERROR_LOADING. It is still
                // LOADING if the loader reported itself cancelled.
                Playlist pl = loadPlaylist(playlistFilename, maxAgeMillis);
                // A cancel also marks any existing expander cancelled. That expander stays
                // cancelled, so later loads in this instance are reported as cancelled as well.
                if (mAbort || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
                    || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    // Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (pl != null) { // Not aborted and Successfully loaded playlist
                    if (pl != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                                 BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        setCurrentPlaylist(pl);
                        localIntent.putExtra(
                            EXTRA_FILENAME,
                            playlistFilename);
                        localIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            pl.id);
                        mBroadcastManager.sendBroadcast(localIntent);
                    }
                } else { // Not aborted but unable to load playlist
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells receivers
                    // which one occurred.
                    Intent localIntent = new Intent();
                    localIntent.setAction(
                           BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS,
                          mStatus.name());
                    localIntent.putExtra(
                      EXTRA_FILENAME, playlistFilename);
                    mBroadcastManager.sendBroadcast(localIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted first, so isExpanding and isSavingOrExpanding return true for the
                // whole expansion, including one that ends in an error.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Resources resources = getResources();
                    
                    // All four resource ids must be supplied. A missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int playlistRes = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can be requested
                    // with no file. savePlaylist then ends in ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) 
                        ? intent.getBooleanExtra(
                             EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;
                    
                    // A cancel that arrived before this request started ends it before any
                    // expander is created.
                    if (mAbort) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    
                    } else if (playlist != null && resources != null) {
                        // A new expander is made for each request. It is published to
                        // mPlaylistExpander before the tracks are added, so a cancel from
                        // onStartCommand can reach it.
                        mPlaylistExpander = new PlaylistExpander(playlist.id, playlist.title);
                        if (mPlaylistExpander != null) {
                            String[] locations = resources.getStringArray(playlistRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] types = resources.getStringArray(typesRes);
                            // The expanded playlist inherits author, year, genre and artwork from
                            // the current one.
                            mPlaylistExpander.author = playlist.author;
                            mPlaylistExpander.year = playlist.year;
                            mPlaylistExpander.genre = playlist.genre;
                            mPlaylistExpander.artwork = playlist.artwork;
                            expandedPlaylist = mPlaylistExpander
                                .addTracks(locations, titles, descriptions, types)
                                .build();
                        }
                        // else sets and broadcasts ERROR_EXPANDING below
                    }
                    // else sets and broadcasts ERROR_EXPANDING below
                    
                    if ((mPlaylistExpander != null) && (mPlaylistExpander.isCancelled())) {
                        // Cancellation is checked first. A cancelled expansion is therefore
                        // reported as CANCELLED_EXPANDING even when build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                  BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(localIntent);
                        }
                        if (save_after_expanding) {
                            // Runs after the EXPANDED broadcast. It moves the status on to SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor a playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request is reached. A null playlist
                // or a missing filename ends in ERROR_SAVING.
                Playlist pl = getCurrentPlaylist();
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, playlistFile);
            
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel here rather than letting it get queued, or else it
        // would only run once the current request is done.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Each flag set here is read on the worker thread, hence the volatile fields.
                mAbort = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = PlaylistLoader.State.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Starts shutdown, so onDestroy cancels whatever is still running.
                stopSelf();
            }
        }
        // Must run for every action. IntentService queues the intent here, so the CANCEL is also
        // queued and then ignored in onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Shared by load and save. onDestroy tells the two apart only through mStatus.
     */
    private volatile PlaylistLoader mPlaylistLoader;
    /**
     * Loads a playlist from a file and returns the resulting object.
     * 
     * @param playlistFilename The name of the file where the playlist is stored
     * @param maxAgeMillis The maximum age of the stored playlist, or 0 for any age
     * @return  Playlist The playlist that was loaded or null if it could not be
     *                     loaded, loading was cancelled or the stored
     *                     playlist is too old.
     */
    private Playlist loadPlaylist(String playlistFilename,
            long maxAgeMillis) {
        Playlist playlist = null;
        mPlaylistLoader = new PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, playlistFilename);
                if (mPlaylistLoader.isCancelled()
                    || mPlaylistLoader.hasFailed()) {
                    // Loading was stopped or failed; return no playlist
                    if (mPlaylistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp 25 h before now, age is
                    // 90000000, so the result is STALE. A timestamp after now gives a negative
                    // age, which is also STALE.
                    long age = now - mPlaylistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file ends in NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // After a save, onDestroy and onStartCommand refer to this saving loader.
            mPlaylistLoader = new PlaylistLoader(pl);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    
                    // Reached only when save throws nothing. The return skips the error path
                    // below.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS comes from mStatus, so setStatus must run before every call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }
}
