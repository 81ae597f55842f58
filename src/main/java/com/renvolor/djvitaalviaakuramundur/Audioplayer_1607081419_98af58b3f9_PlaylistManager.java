/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status saved in SharedPreferences. onHandleIntent sends each
 * queued intent to a handler. Loading reads a file through a PlaylistLoader. Expansion builds a
 * new playlist from string-array resources around the static current playlist, and saving writes
 * the current playlist to a file. The handlers call setStatus as they go, so the static readStatus
 * helpers can report progress from any ContextWrapper. Cancellation arrives through onStartCommand
 * on the main thread: it sets a volatile flag and cancels the live loader or expander, and the
 * worker checks these after each long step.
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


public class Audioplayer_1607081419_98af58b3f9_PlaylistManager extends IntentService 
{
	/**
	 * The prefix ends with a dot; PLAYLIST_STATUS_PREFS_NAME strips that last character to name
	 * the preferences file.
	 */
	private static final String ACTION_PREFIX = 
			"com.renvolor.djvitaalviaakuramundur.Audioplayer_1607081419_98af58b3f9.PlaylistManager.";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = 
			"com.renvolor.djvitaalviaakuramundur.PlaylistManager.";
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because handlers on the worker thread replace these objects, while onStartCommand
	 * and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public static final String PLAYLIST_STATUS_PREFS_NAME = 
			ACTION_PREFIX.substring(0,  ACTION_PREFIX.length() - 1);
	private static final String PLAYLIST_STATUS_KEY = 
			"STATUS"; 
	
	/**
	 * In-memory copy of the persisted status, read by broadcastError and by onDestroy to decide
	 * whether a running loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance within the
	 * process; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared here, so it holds until the instance is
	 * destroyed.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audioplayer_1607081419_98af58b3f9_PlaylistManager() 
	{
		super("Audioplayer_1607081419_98af58b3f9_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default
	 * that handleActionLoad applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1607081419_98af58b3f9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every status goes under the single PLAYLIST_STATUS_KEY, so the stored value reflects only
	 * the most recent operation; saveStatus receives that key through its playlistId parameter.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void saveStatus(String playlistId, PlaylistStatus status) 
	{
		SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) 
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) 
			{
				editor.putString(playlistId, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the handler moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) 
		{
			if (sharedPref.contains(PLAYLIST_STATUS_KEY)) 
			{
				String statusString = sharedPref.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}

		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

 	@Override
 	public void onCreate() 
 	{
 		super.onCreate();
 		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 	}

	/**
	 * A loader whose work is a save is left running so the file write can finish; otherwise a
	 * running loader is marked cancelled, and the expander is cancelled if it is running or
	 * pending.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isRunning())
			{
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load completes and the file is young enough; every other
	 * path leaves a status explaining why. The clock is read before load, so the age is measured
	 * from the start of the read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) 
		{
			return null;
		}
		Playlist playlist = null;
		try 
		{
			long currentTimeMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// If the load was cancelled or failed without an exception, null is returned. A failed
			// load ends as ERROR_LOADING; a cancelled one is reported by the caller.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
			{
				long fileAgeMillisecs =
						currentTimeMillis - playlistFile.timestamp;
				// Example: with a limit of 86400000 and a timestamp two hours old, the age is
				// 7200000, which is within the limit, so the result is FRESH; a file two days old
				// gives STALE and null. A timestamp in the future gives a negative age, which
				// counts as stale unless the limit is 0 or less.
				if (maxAgeMillisecs <= 0
						|| (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
				{
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);	
				} else
				{
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistFile.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}  catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audioplayer_1607081419_98af58b3f9_PlaylistManager.currentPlaylist = currentPlaylist; 		
	}

	/**
	 * A null or empty destination, or no playlist, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader held in playlistFile, and the SAVING status keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String playlistDestFilename) 
	{
		if (playlist == null || playlistDestFilename == null || "".equals(playlistDestFilename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistDestFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) 
		{
			return;
		}
		boolean saved = false;
		try 
		{
			playlistFile.save(this, playlistDestFilename);
			saved = true;
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		if (saved) 
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistDestFilename);
		} else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistDestFilename, null);
		}
	}

	private void broadcastPlaylistSaved(String playlistDestFilename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, playlistDestFilename);
	    broadcastManager.sendBroadcast(broadcastIntent); 		
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed and how; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{ 
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{ 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(broadcastIntent); 
	}

	/**
	 * Intents are handled one at a time, in arrival order, on the service's single worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) 
			{
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) 
			{
				handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void handleActionLoad(Intent intent) 
	{
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default limit of 86400000 ms is one day.
		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);
		if (filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		// A cancel from any source overrides whatever status loadPlaylist left, including a
		// successful FRESH load, and nothing is published as current.
		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		if (playlist != null) 
		{ 
			if (playlist != null) 
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The current playlist is set before the broadcast goes out, so receivers calling
		        // getCurrentPlaylist see the new one.
		        setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else 
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(broadcastIntent); 		
		}
	}
	
	/**
	 * Needs a loaded current playlist; its id is captured early so later error broadcasts can name
	 * it. Each resource-id extra must name a string-array resource, because the arrays are read
	 * directly with getStringArray.
	 */
	private void handleActionExpand(Intent intent) 
	{
		setStatus(PlaylistStatus.EXPANDING);
		Playlist compositePlaylist = currentPlaylist;
		if (compositePlaylist == null) 
		{ 
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String compositePlaylistId = compositePlaylist.id;
		
		Playlist expandedPlaylist = null;

		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this check when the flag is set, but savePlaylist then rejects it
		// with ERROR_SAVING after the expansion has succeeded.
		boolean saveAfterExpanding = !"".equals(destFilename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		if (cancelled) 
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, compositePlaylist.id);
			return;
		} else 
		{
			Resources actualRes = getResources();
			if (actualRes != null) 
			{
				expander = new Playlist.PlaylistExpander(compositePlaylist.id,
						compositePlaylist.title);
				if (expander != null) 
				{
					String[] files = actualRes.getStringArray(filesResId);
					String[] titles = actualRes.getStringArray(titlesResId);
					String[] descs = actualRes.getStringArray(descriptionsResId);
					String[] trackTypes = actualRes.getStringArray(trackTypesResId);

					// Copies the composite playlist's metadata onto the expander so the built
					// playlist keeps it.
					expander.description = compositePlaylist.description;
					expander.artwork = compositePlaylist.artwork;
					expander.genre = compositePlaylist.genre;
					expander.tags = compositePlaylist.tags;
					expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
				}
			}
		}

		// Catches a cancel from onStartCommand that landed while the tracks were being added or
		// built.
		if (expander != null && expander.isCancelled()) 
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, compositePlaylistId);
			return;
		}
		if (expandedPlaylist != null) 
		{
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) 
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        setCurrentPlaylist(expandedPlaylist);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
			// The save runs on the same thread after the expanded broadcast, so the status moves
			// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, destFilename);
			}
		} else 
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, compositePlaylistId);
		}
	}

	/**
	 * Saves whatever the static current playlist holds; if nothing has been loaded, savePlaylist
	 * reports ERROR_SAVING.
	 */
	private void handleActionSave(Intent intent) 
	{
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	}	

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it is meant to stop. The cancel intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (playlistFile != null) 
				{
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
