/*
 * Runs an Android service that keeps an in-memory map of audio downloads (an AudioCacheMap) and
 * drives the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by
 * intent. Their results come back as local broadcasts to inner receivers, which update entry
 * status, count finished downloads and rebroadcast outcomes to the app. The receivers and callers
 * share these fields: the current map, its name, the names being loaded, saved or queued, the set
 * of pending URLs, an active-download counter and two timestamps. The timestamps decide whether a
 * save is needed. A static name-to-map table lets a map be handed to another service by filename
 * only. Queuing a download raises the counter and shows a foreground notification; when the
 * counter falls back to zero, the map is saved if it changed and the notification is dropped.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.renvolor.djvitaalviaakuramundur.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheApi methods delegate to the current map and return neutral values such as false or ""
 * when the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheApi {

	/**
	 * Actions that onStartCommand dispatches on; ACTION_SET_ITEM is accepted there but has no
	 * effect.
	 */
	public static final String ACTION_START = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.DOWNLOAD";
	public static final String ACTION_LOAD_CACHE = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.SET_ITEM";
	public static final String ACTION_DELETE = "com.renvolor.djvitaalviaakuramundur.AudioCache.action.DELETE";

	/**
	 * Extras read from incoming start intents and local broadcasts; EXTRA_FILENAME names a cache
	 * file for loading, saving and merging.
	 */
	public static final String EXTRA_OVERWRITE = "com.renvolor.djvitaalviaakuramundur.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.renvolor.djvitaalviaakuramundur.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.renvolor.djvitaalviaakuramundur.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.renvolor.djvitaalviaakuramundur.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.renvolor.djvitaalviaakuramundur.extra.ONLY_IF_CHANGED";
	
	public static final String EXTRA_FILENAME = "com.renvolor.djvitaalviaakuramundur.extra.FILENAME";

	/**
	 * Extras shared with the FileDownloader intents and with outgoing broadcasts: the source URL,
	 * the target path, the status name, the file key and the error text.
	 */
	private static final String EXTRA_FROM_URI = "com.renvolor.djvitaalviaakuramundur.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.renvolor.djvitaalviaakuramundur.extra.TO_PATH";
	private static final String EXTRA_STATUS = "com.renvolor.djvitaalviaakuramundur.extra.STATUS";
	private static final String EXTRA_FILE = "com.renvolor.djvitaalviaakuramundur.extra.FILE";
	private static final String EXTRA_ERROR_MESSAGE = "com.renvolor.djvitaalviaakuramundur.extra.ERROR_MESSAGE";
	/**
	 * Notification channel id; the channel itself is created in onCreate, only on Android O and
	 * later.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	
	/**
	 * Outgoing broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT and carry
	 * EXTRA_FROM_URI and EXTRA_TO_PATH, or EXTRA_FILE and EXTRA_STATUS or EXTRA_ERROR_MESSAGE.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.ERROR";
	
	/**
	 * These three carry only EXTRA_FILENAME, the cache file that was loaded, cancelled or saved.
	 */
	public static final String BROADCAST_LOADED = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_SAVED = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.SAVED";
	
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so progress updates change only the text and progress bar of one
	 * notification; fields set on it persist between build calls.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Capacity argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {return 1024;}

	/**
	 * Handles AudioCacheLoader results in two modes: a merge started by mergeCache
	 * (EXTRA_MERGE_AND_DELETE set) or a plain load started by loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					// Merge mode folds the current entries into the map registered under filename,
					// makes that map current, deletes the source file and removes it from further
					// merging.
					if (merge) {
						boolean newCache = false;

						// A merge of the active cache's own file is ignored; if no map is
						// registered under filename, getCache returns null and nothing happens.
						if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName)) {
							AudioCacheMap newMap = getCache(filename);
							if (newMap != null) {
								newMap.deleteListener = mapListener;
								newMap.statusListener = statusBroadcaster;
								// Current entries go into the loaded map; when both are the same
								// object the merge is skipped so a map is never merged into
								// itself.
								if (newMap != cache && cache != null) {
									newMap.merge(cache);
								}
								cache = newMap;
								// The merged map is registered under the active name so a later
								// save of currentCacheName writes it; with an empty
								// currentCacheName, putCache does nothing.
								putCache(currentCacheName, cache);
								// getFileStreamPath resolves the bare filename inside the app's
								// private files directory.
								File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
										@Override
										public void onResult(boolean success) {
											// The outcome of deleting the merged file is ignored
										}
									});
									
									deleteTask.execute(path);
								}

								// The notfound_ flag makes mergeCache skip this filename from now
								// on, whether or not the file deletion succeeds.
								markNotFound(AudioCacheService.this, filename);

								// Only the entry under the active name keeps referring to the
								// merged map.
								if (null != filename && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}
								newCache = true;
							}
						}
						if (newCache) {
							// Raising lastModifiedTime makes isModified true, so the merged
							// contents are written on the next saveIfModified.
							lastModifiedTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentCacheName)) {
						// A plain load counts only for the active cache; a LOADED for another name
						// is ignored. With load set to true, entries gathered while the file was
						// loading are merged into the loaded map.
						activateCache(filename, true);
						// Clearing the queued name stops the saver receiver from starting this
						// same load again.
						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastModifiedTime = System.currentTimeMillis();
												
						broadcastLoaded(filename);
						// Cleared only after activateCache: if no map is registered, activateCache
						// calls loadFile(filename), which sees that loadingFileName still equals
						// filename and does not start a second load.
						loadingFileName = "";
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancellation is reported only for the load in progress; stale ones for other
				// names are dropped.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// In merge mode a missing file is only flagged so mergeCache stops retrying it;
				// for the load in progress it becomes an error broadcast.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors from a merge are ignored; an error for the load in progress is reported
				// and ends that load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!merge) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Each outcome for the save in progress clears savingFileName
	 * and then starts the load of a queued file name, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for a name other than the save in progress are ignored; this covers a
				// save whose savingFileName was overwritten by a later startSaving.
				if (filename != null && filename.equals(savingFileName)) {
					// Recorded at completion, so isModified stays false until a later change sets
					// lastModifiedTime beyond this value.
					lastSavedTime = System.currentTimeMillis();
					
					// Broadcast the message to the app
					android.content.Intent msg = new android.content.Intent();
					msg.setAction(BROADCAST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
					savingFileName = "";
					
					// A queued load starts only once the save has ended, whatever its outcome.
					if (queuedFileName != null && queuedFileName.length() > 0 ) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0 ) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0 ) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
	 * whose message names the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onFileDeleted(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Field initialisers run in textual order, so mapListener is already set here; onCreate
	 * replaces this map if it is null or EMPTY and attaches statusBroadcaster.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
	/**
	 * URLs queued or downloading and not yet finished; it is set back to null each time it
	 * empties, so every use checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * One count per showForegroundNotification call, lowered when a counted download ends and
	 * clamped at zero; reaching zero triggers a save and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Set in onCreate; every broadcast helper needs it, so none may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * An empty name means no named cache is active; putCache and startSaving ignore empty names,
	 * so nothing is registered or saved then.
	 */
	private String currentCacheName = "";
	private String queuedFileName = "";
	/**
	 * Names of the file the saver and the loader are working on, "" when idle. They block
	 * duplicate starts and filter out results for other names; onCreate and onDestroy reset them
	 * to "".
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * isModified compares these two; both start at 0, so a new service counts as unmodified until
	 * a status change or merge.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;

	/**
	 * A process-wide table from cache file name to map, created on first put and shared by all
	 * service instances. startSaving registers the map here and sends the saver only the filename.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Null or empty names are ignored, and a null map removes the entry; these checks keep nulls
	 * out of the ConcurrentHashMap, which rejects null keys and values.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first put, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap c = null;
		if (filename != null && filename.length() > 0 && caches != null) {
			c = caches.get(filename);
		}
		return c;
	}

	/**
	 * Writes notfound_<filename> = true into the private "AudioCacheService" preferences with
	 * apply, which writes to disk asynchronously; mergeCache reads this flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename , true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Optional second listener, called after each status broadcast when non-null.
	 */
	private StatusListener statusListener;

	/**
	 * Attached to each map made current: every status change marks the cache as modified, so it
	 * gets saved later, and is rebroadcast with the URL and the status name.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		
		@Override
		public void onStatusChanged(String url, Status newStatus) {
			lastModifiedTime = System.currentTimeMillis();
			
			// Broadcast the message to the app
			android.content.Intent msg = new android.content.Intent();
			msg.setAction(BROADCAST_STATUS_CHANGE);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// The enum is sent by name(); a receiver can map it back with Status.valueOf.
			msg.putExtra(EXTRA_STATUS, newStatus.name());
			msg.putExtra(EXTRA_FILE, url);
			broadcastManager.sendBroadcast(msg);
			
			if (statusListener != null) {
				statusListener.onStatusChanged(url, newStatus);
			}
			
		}
	};
	
	/**
	 * Handles FileDownloader events. An event is applied to the current map when it was started
	 * under the active cache name, or when its URL is in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.renvolor.djvitaalviaakuramundur.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started under "a", then the app switched to "b"; isCurrentCache
			// is false, so status updates apply only if "b" also holds the URL, but DOWNLOADED is
			// still forwarded to AudioCacheUpdater for "a".
			boolean isCurrentCache = filename != null && filename.equals(currentCacheName);
			if ("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0 && (isCurrentCache || cache.contains(url))) {

					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(url, Status.DOWNLOADING);
					// The URL may already be pending from download(); adding it to the set again
					// has no effect.
					addPendingDownload(url);
					
					// Broadcast the message to the app
					android.content.Intent msg = new android.content.Intent();
					msg.setAction(BROADCAST_DOWNLOADING);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FROM_URI, url);
					msg.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(msg);
				}
			}
			if ("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cache.contains(url)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						
						cache.setDownloaded(url, true);
						cache.setStatus(url, Status.DOWNLOADED);
						
						// The caller's PendingIntent is fired; a cancelled one raises
						// CanceledException, which only skips the autoplay.
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						
						// Decided before the URL leaves the set, because isPending reads the set.
						// Example: activeDownloads is 1 and the URL is pending, so finished is
						// true, the counter drops to 0, the cache is saved and the notification
						// goes away.
						boolean finished = isCurrentCache || isPending(url);
						
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(url, toPath);

						if (finished) {
							activeDownloads--;
							// Clamping keeps extra finish events from driving the counter
							// negative.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Saving comes before stopForeground(true), which also removes the
								// notification.
								saveIfModified();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, so AudioCacheUpdater is started
					// to record it in that file. If the URL is also in the current map, both this
					// branch and the one above run.
					if (!isCurrentCache) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty() &&
							url != null && !url.isEmpty() &&
							toPath != null && !toPath.isEmpty()) {

							Intent updateIntent = new Intent("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copying the original extras passes autoplay and its
								// PendingIntent along with the key and path set below.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.KEY", url);
							updateIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.PATH", toPath);
							// ContextCompat.startForegroundService uses startForegroundService on
							// Android O and later and startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cache.contains(url)) {
						// Byte counts arrive as longs and are cast to int because setProgress
						// takes ints; a missing extra reads as 0.
						long progress = intent.getLongExtra("com.renvolor.djvitaalviaakuramundur.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.renvolor.djvitaalviaakuramundur.extra.TOTAL_BYTES", 0);

						// Show only the file name part of the target path
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Keeps only the part after the last '/' or, failing that, the last '\\':
						// "/files/audio_cache/a1.mp3" becomes "a1.mp3", and null becomes "".
						if (path == null) {
							path = "";
						} else {
							final int i1 = path.lastIndexOf('/');
							if (i1 >= 0) {
								path = path.substring(i1+1);
							} else {
								final int i2 = path.lastIndexOf('\\');
								if (i2 >= 0) {
									path = path.substring(i2+1);
								}
							}
						}
						
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)total, (int) progress, false)
								.build();
						// Uses the same id as startForeground, so this replaces the ongoing
						// foreground notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cache.contains(url)) {
						// A cancellation sends no broadcast of its own; the app sees it only
						// through the STATUS_CHANGE broadcast that statusBroadcaster sends. It
						// goes through the same finish accounting as a completed download.
						cache.setStatus(url, Status.CANCELLED);
						boolean finished = isCurrentCache || isPending(url);
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (finished) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cache.contains(url)) {
						cache.setStatus(url, Status.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Broadcast the message to the app
						if (null != errorMessage && errorMessage.length() > 0) {
							android.content.Intent msg = new android.content.Intent();
							msg.setAction(BROADCAST_ERROR);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcastManager.sendBroadcast(msg);
						}
						else {
							broadcastError();
						}
						boolean finished = isCurrentCache || isPending(url);
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (finished) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Also sent by the updater receiver, once the download has been recorded in another cache
	 * file.
	 */
	final void broadcastDownloaded(String url, String toPath) {
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_DOWNLOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI, url);
		msg.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastDeleted(String url, String toPath) {
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_DELETED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI, url);
		msg.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastLoaded(String cacheFilename) {
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, cacheFilename);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastCancelled(String cacheFilename) {
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_CANCELLED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, cacheFilename);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * EXTRA_FILE is sent as an empty string, so receivers get no file for this error.
	 */
	final void broadcastError() {
		// Broadcast the message to the app
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastErrorMessage(String filename, String errorMessage) {
		// Broadcast the message to the app
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		msg.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Sent by download() when the file for the URL already exists and overwrite is false; no
	 * download starts.
	 */
	private void broadcastAlreadyInCache(String url, String toPath) {
		android.content.Intent msg = new android.content.Intent();
		msg.setAction(BROADCAST_ALREADY_IN_CACHE);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI, url);
		msg.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Each call raises the counter by one, and each counted finish lowers it by one. Repeated
	 * startForeground calls with the same id update the one notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Fixed fields are set only on first use; callers set the content text and progress per build,
	 * and earlier values stay until overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}

		return notificationBuilder;
	}

	/**
	 * Saves the current map under the given name, which may differ from currentCacheName;
	 * switchCache uses this to save the old cache before switching.
	 */
	private void requestSave(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * A request for the name already being saved is dropped, not queued. Starting a different name
	 * replaces savingFileName, so results for the earlier save are then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered before the saver starts, because the intent carries only
				// the filename.
				putCache(filename, map);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private boolean isModified() {
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * Null-safe: false for a null set or a null URL.
	 */
	final boolean isPending(String url) {
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Requests for the name already loading are dropped. The loader is started with startService,
	 * unlike the saver, which uses startForegroundService.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
	
	/**
	 * With no registered map, a new empty map becomes current at once and a load is requested; the
	 * previous entries are not carried over. With a registered map, it is reused, and with load
	 * set to true the current entries are merged into it. Example: switchCache("b") from "a" saves
	 * "a", then makes an empty "b" current and loads it; when LOADED arrives, activateCache("b",
	 * true) merges entries added meanwhile.
	 */
	private void activateCache(String filename, boolean load) {
		AudioCacheMap newMap = getCache(filename);
		if (newMap == null) {
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
			cache.statusListener = statusBroadcaster;
			putCache(filename, cache);
			// Need to load file
			loadFile(filename);
		}
		else {
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusBroadcaster;
			if (load && cache != null && newMap != cache) {
				newMap.merge(cache);
			}
			cache = newMap;
		}
		// Set last; during loadFile above, currentCacheName still holds the previous name.
		currentCacheName = filename;
	}
	
	/**
	 * Saves under currentCacheName; startSaving ignores an empty name, so nothing is written while
	 * no cache is active.
	 */
	private void saveIfModified() {
		if (isModified()) {
			startSaving(currentCacheName, cache);
		}
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file present, or newly
	 * queued. Returns false with no map, an empty URL or no connection. The pending check comes
	 * first, so a repeated request raises neither the counter nor a second download.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true; // Already queued job for this url
		}
		if (cache == null || url == null || url.length() <= 0) {
            return false;
		}

		// A cached entry whose file has gone falls through and is downloaded again.
		if (!overwrite && cache.isCached(url)) {
			String filepath = cache.getFilePath(url);
			if (new File(filepath).exists()) {
				cache.setStatus(url, Status.READY);
				broadcastAlreadyInCache(url, filepath);
				return true;
			}
		}


		if (!ConnectivityChecker.isConnected()) {
			return false;
		}

		// Shown only for a download that is queued, whose end lowers the counter again.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		showForegroundNotification(notification);

		// Marked QUEUED before the downloader starts, so cancelDownload can act on it right away.
		cache.setStatus(url, Status.QUEUED);

		// The result of mkdirs is ignored; it returns false when the directory already exists.
		new File(cache.getDirectory()).mkdirs();
		// The generated name is stored on the entry first, so getFilePath below returns the target
		// path inside the cache directory.
		final String temp = cache.createFileName(url);
		cache.setFileName(url, temp);
		
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, url);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
        downloadIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Stamps the active cache name so that FileDownloaderReceiver can later tell whether an
		// event belongs to the current cache.
		downloadIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		downloadIntent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> rejects = new ArrayList<String>(); 
		rejects.add("text/html");
		downloadIntent.putStringArrayListExtra("com.renvolor.djvitaalviaakuramundur.extra.UNACCEPTABLE_MIME_TYPES", rejects);
		
        startService(downloadIntent);
		
		// Added after the service start; the DOWNLOADING event adds it again, which has no further
		// effect on the set.
		addPendingDownload(url);

		return true;
	}
	
	@Override
	public final boolean downloadFile(String url) {
		// No overwrite, no autoplay and no PendingIntent.
		return download(url, false, false, null);
	}
	
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}
	
	/**
	 * Re-selecting the active name does nothing. Otherwise the old cache is registered and saved
	 * under its name, and the new one is activated without merging, so the two caches stay apart.
	 * With no map at all, as after onDestroy, it goes straight to activateCache(filename, false).
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentCacheName)) {
					return;
				}

				if (null != currentCacheName && currentCacheName.length() > 0) {
					putCache(currentCacheName, cache);
					requestSave(currentCacheName);
				} else {
					// No cache active yet: carry the current entries over
					activateCache(filename, true);
					return;
				}
			}

			activateCache(filename, false);
		}
	}

	/**
	 * Skipped for a file flagged notfound_ and for the active cache itself. The loader is started
	 * in merge mode, and its result is handled by the merge branch of AudioCacheLoaderReceiver.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			boolean found = true;
			if (filename != null && filename.length() > 0) {
				final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					if (preferences.getBoolean("notfound_" + filename , false)) {
						found = false;
					}
				}
			}
			if (found && !filename.equals(currentCacheName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			Status status = cache.getStatus(url);
			// Only queued or running downloads get a CANCEL intent; the outcome arrives later as a
			// FileDownloader CANCELLED broadcast.
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				Intent intent = new Intent("com.renvolor.djvitaalviaakuramundur.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.renvolor.djvitaalviaakuramundur.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false offline or for an uncached URL, and true once a cached URL is handled, even
	 * before the async delete finishes or if it fails. Delete outcomes are reported by broadcast.
	 * A cached entry with an empty path also returns true with nothing changed.
	 */
	@Override
	public final boolean removeCachedFile(String url) {
		if (cache != null && url != null && url.length() > 0) {
			if (ConnectivityChecker.isConnected()) {
				if (cache.isCached(url)) {
					final String path = cache.getFilePath(url);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// The callback may run after onDestroy has dropped the cache field.
							final AudioCacheMap map = cache;
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										map.setDownloaded(url, false);
										map.setStatus(url, Status.READY);
										broadcastDeleted(url, path);
									} else {
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							});

							deleteTask.execute(path);
						} else {
							// The file is already gone, so the entry is reset directly and no
							// DELETED broadcast is sent.
							cache.setDownloaded(url, false);
							cache.setStatus(url, Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void setDownloadedFlag(String url, boolean value) {
		if (cache != null) {
			cache.setDownloaded(url, value);
		}
	}

	/**
	 * Returns CacheItem.empty() when no map exists, as after onDestroy; otherwise it returns
	 * whatever the map's getItem gives.
	 */
	public final CacheItem getCacheItem(String url) {
		CacheItem ci = null;
		if (cache != null) {
			ci = cache.getItem(url);
		}
		else {
			ci = CacheItem.empty();
		}
		return ci;
	}

	/**
	 * These delegates give false or "" or do nothing when the map is null, so callers bound after
	 * onDestroy get neutral answers.
	 */
	@Override
	public final boolean containsItem(String url) {
		boolean result = false;

		if (cache != null) {
			result = cache.contains(url);
		}
		
		return result;
	}

	@Override
	public final boolean isCached(String url) {
		boolean result = false;

		if (cache != null) {
			result = cache.isCached(url);
		}
		
		return result;
	}

	@Override
	public final String getFilePath(String url) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(url);
		}
		return path;
	}

	@Override
	public final String getTempPath(String url) {
		String path = "";
		if (cache != null) {
			path = cache.getTempPath(url);
		}
		return path;
	}

	@Override
	public final void setSize(String url, int size) {
		if (cache != null) {
			cache.setSize(url, size);
		}
	}
	
	@Override
	public final void setStatus(String url, Status newStatus) {
		if (cache != null) {
			cache.setStatus(url, newStatus);
		}
	}

	@Override
	public final void setSizeAndStatus(String url, int size, Status newStatus) {
		if (cache != null) {
			cache.setSizeAndStatus(url, size, newStatus);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The directory is set on AudioCacheMap statically, so it applies to every map; download()
		// creates it with mkdirs when needed.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
		ConnectivityChecker.setContext(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// progress updates stay quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A map left as EMPTY is replaced, so status changes always have a real map and
		// statusBroadcaster to report through.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		cache.statusListener = statusBroadcaster;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and sets the field back to null.
		if (downloaderReceiver == null) {
			IntentFilter fdfilter = new IntentFilter("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.DOWNLOADED");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.DOWNLOADING");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.PROGRESS");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.CANCELLED");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.ERROR");
			fdfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, fdfilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
			}
			// Saving and loading start idle; these fields start out null before onCreate.
			savingFileName = "";
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
			}
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter fdfilter = new IntentFilter("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.SAVED");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.CANCELLED");
			fdfilter.addAction("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.ERROR");
			fdfilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, fdfilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With START_NOT_STICKY, the system does not restart the service with a null intent, but a
		// start intent without an action would still fail here.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing more to do than having the service started
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String extras_filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing name falls back to the active cache. With onlyIfChanged set, the save runs
			// only when isModified is true.
			if ((extras_filename == null || extras_filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				extras_filename = currentCacheName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isModified()) {
				requestSave(extras_filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing name falls back to the active cache; loadFile ignores an empty result.
			if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				filename = currentCacheName;
			}
			loadFile(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			removeCachedFile(url);
		}

		// After the process is killed, the service is not restarted until a new start request.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no loader, saver or downloader result reaches the
		// service while it is being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before the map is released, because startSaving registers and uses it; the map
		// stays in the static table under its name.
		saveIfModified();
		
		if (cache != null) {
			// Listeners are detached because the map can outlive the service in the static table
			// and must not call back into it.
			cache.statusListener = null;
			cache.deleteListener = null;
			cache = null;
		}

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns a LocalBinder built around this instance.
		return new LocalBinder<>(this);
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED fires
	 * autoplay and always broadcasts DOWNLOADED; all three outcomes end a still-pending download
	 * and lower the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.renvolor.djvitaalviaakuramundur.extra.KEY");
				if (url != null && url.length() > 0) {
					String toPath = intent.getStringExtra("com.renvolor.djvitaalviaakuramundur.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a download still pending here is counted; without this check the
					// counter would drop for downloads that had already finished through
					// FileDownloaderReceiver.
					if (isPending(url)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(url, toPath);

						activeDownloads--;
						// Same end-of-downloads path as in FileDownloaderReceiver: clamp at zero,
						// save if modified, remove the foreground notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, toPath);
					}
				}
			} else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.renvolor.djvitaalviaakuramundur.extra.KEY");
				if (url != null && url.length() > 0) {

					// A cancelled update sends no broadcast; it only ends the pending download.
					if (isPending(url)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			} else if ("com.renvolor.djvitaalviaakuramundur.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.renvolor.djvitaalviaakuramundur.extra.KEY");
				if (url != null && url.length() > 0) {

					// A failed update sends no error broadcast; it only ends the pending download.
					if (isPending(url)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
