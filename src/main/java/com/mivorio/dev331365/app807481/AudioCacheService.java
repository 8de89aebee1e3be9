/*
 * Tracks which remote audio items have been downloaded to local paths, keeping one cache map per
 * named cache file, inside a service that clients bind to or start with action intents. The work
 * itself is done by other services, which this class starts: FileDownloader fetches items,
 * AudioCacheLoader and AudioCacheSaver read and write maps, and AudioCacheUpdater records
 * downloads that belong to a cache file not in use. Four inner receivers take their local
 * broadcasts, update the shared state, and re-broadcast each outcome as an AudioCache.broadcast
 * action. The shared state is cache with currentFile, the savingFile, loadingFile and pendingFile
 * guards, and the pendingDownloads set with the activeDownloads counter. The counter keeps the
 * service in the foreground while downloads run. When it drops to zero, the map is saved if it
 * changed.
 */
package com.mivorio.dev331365.app807481;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by binding, which hands out this instance through ServiceBinder so its
 * public methods are called directly, or through action intents sent to onStartCommand.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Name of the private SharedPreferences file that markNotFound writes and prefetch reads.
	 */
	final static String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Key prefix; the cache file name is appended, so each name gets its own boolean flag. Once
	 * the flag is true, prefetch returns without asking the loader for that name again.
	 */
	final static String PREF_NOT_FOUND = "notfound_";

	/**
	 * Static, so registered maps outlive a single service instance. It is created lazily by
	 * registerCache and stays null until the first registration. Keys are cache file names, which
	 * lets a map be handed to other services by name alone.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * When not null, receives every status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheStatusListener.StatusCallback statusListener;

	/**
	 * URIs whose download was started here or reported as DOWNLOADING. It is set back to null
	 * whenever it empties, so null means none; isPending treats null as not pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name the map in cache is registered under. It is empty until the first selectFile, and it is
	 * sent to the downloader as AUDIO_CACHE_FILENAME so that replies can be matched against the
	 * file in use when they arrive.
	 */
	private String currentFile = "";

	/**
	 * Name of the file whose save is in flight; startSaver refuses a second save of the same name.
	 * It is null until onCreate sets it to "", and the saver receiver clears it on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String savingFile;

	/**
	 * Name of the file whose load is in flight. It works like savingFile: loadFile refuses a
	 * repeat of the same name, and the loader receiver clears it.
	 */
	private String loadingFile;

	/**
	 * A file to load once the running save ends, whatever its outcome. loadFile clears it when it
	 * loads that same name.
	 */
	private String pendingFile = "";

	private long lastSaveTime;

	private long saveStartTime;

	private long lastChangeTime;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Incremented once per download started by startDownload, and decremented once per download
	 * that ends. It is clamped at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;

	/**
	 * Built once and reused, so each progress update rebuilds the same foreground notification
	 * rather than creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
	 * the localized message with the file name.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String uri, String file, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(uri, file);
				return;
			}

			String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, file);
			AudioCacheService.this.broadcastFailure(uri, error);
		}
	};

	/**
	 * This map is in use before any file is selected. onCreate attaches the status callback to it,
	 * and switchFile or selectFile later merge its items into the selected map.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);

	/**
	 * Set in onCreate. Every broadcast sent or received by this class goes through it, so the
	 * traffic stays inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Stamps lastChangeTime, so hasChanged stays true until a save that started after this change
	 * is confirmed. The state is sent by its enum name in the STATUS extra, and the item key in
	 * the FILE extra.
	 */
	private CacheStatusListener.StatusCallback cacheStatusCallback = new CacheStatusListener.StatusCallback() {
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState state) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev331365.app807481.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev331365.app807481.extra.FILE", file);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(file, state);
			}
		}
	};

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
	 * finishes after its cache file has stopped being current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.KEY");
				// Keyless replies are dropped. The updater is started only with a non-empty KEY.
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.PATH");

				// Autoplay fires before any bookkeeping, so playback does not wait on the save
				// that may follow.
				if (intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", false)) {
					PendingIntent play = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT");
					if (play != null) {
						try {
							play.send();
						} catch (PendingIntent.CanceledException e) {
							// The autoplay intent was cancelled; nothing to play.
						}
					}
				}

				// Only a key counted here may decrement activeDownloads, so a reply for a download
				// this instance never counted leaves the counter alone. Either way, DOWNLOADED is
				// broadcast with the path the updater stored.
				if (AudioCacheService.this.isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(key, path);
					AudioCacheService.this.activeDownloads--;
					// With two downloads running the counter is 2; the first reply brings it to 1,
					// and the second to 0. At 0 the map is saved if changed, and
					// stopForeground(true) removes the notification.
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
				else {
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates get the same pending and counter bookkeeping as
				// SAVED, but send nothing to clients.
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader. A MERGE_AND_DELETE reply comes from prefetch, and any
	 * other reply comes from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				if (file == null || file.length() <= 0)
					return;

				// Merge path: the map found under the prefetched name takes the items of the map
				// in use and then replaces it. Because it is registered under currentFile, the
				// prefetched name's file on disk, its cacheMaps entry and its future prefetches
				// are all dropped. If no map is registered under that name, nothing changes and no
				// LOADED broadcast is sent.
				if (intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.MERGE_AND_DELETE", false)) {
					boolean received = false;
					if (file.length() > 0 && !file.equals(AudioCacheService.this.currentFile)) {
						AudioCacheMap map = findCache(file);
						if (map != null) {
							if (map != null) {
								map.deleteListener = cacheListener;
								map.statusCallback = cacheStatusCallback;
								// The map is reattached to this service's listener and callback,
								// and merge is skipped when the found map is already the one in
								// use.
								if (map != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									map.merge(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = map;
								registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
							}

							// The name is resolved inside the app's private files directory, the
							// same place getFileStreamPath gives for any stream file.
							File cacheFile = AudioCacheService.this.getFileStreamPath(file);
							final String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
									@Override
									public final void onDeleteResult(boolean result) {
										// The merged file is removed regardless of the outcome.
									}
								}).execute(path);
							}

							// Marking the name as not found makes later prefetch calls for it
							// return early, now that its file is removed.
							AudioCacheService.markNotFound(AudioCacheService.this, file);

							if (file.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(file);
							}

							received = true;
						}
					}

					if (received) {
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(file);
					}
				}
				else if (file.equals(AudioCacheService.this.currentFile)) {
					AudioCacheService.this.selectFile(file, true);
					if (file.equals(AudioCacheService.this.pendingFile)) {
						AudioCacheService.this.pendingFile = "";
					}

					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastLoaded(file);
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				// Only the load in flight is reported as cancelled; a stale reply for an older
				// name is ignored.
				if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(file);
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				// A missing prefetched file is only flagged, so prefetch stops asking for it. A
				// missing file for the load in flight becomes a generic error broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, file);
				}
				else {
					if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
						AudioCacheService.this.sendError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				// Errors on the merge path are dropped without notice. Only the load in flight
				// reports an error.
				if (!intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.MERGE_AND_DELETE", false)) {
					if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
						AudioCacheService.this.sendError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver. Whatever the outcome, the save slot is freed, and a
	 * load deferred in pendingFile then starts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");

				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					// Only a confirmed save advances lastSaveTime. After CANCELLED or ERROR,
					// hasChanged stays true, so the next saveIfChanged tries again.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					Intent result = new Intent();
					result.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", file);
					AudioCacheService.this.broadcastManager.sendBroadcast(result);
					AudioCacheService.this.savingFile = "";

					// A load queued in pendingFile waits for the save slot to free, and is then
					// started and cleared.
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastCancelled(file);
					AudioCacheService.this.savingFile = "";

					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.sendError();
					AudioCacheService.this.savingFile = "";

					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Every status change stamps lastChangeTime. When the saver confirms the file it was saving,
	 * lastSaveTime takes the time that save was started, so a change made while it wrote still
	 * counts. Both start at 0, so a fresh service reports no change.
	 */
	private boolean hasChanged() {
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * The channel id matches the channel onCreate registers on Android O and later.
	 * setOnlyAlertOnce keeps frequent progress rebuilds silent after the first alert.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			Context context = this.getApplicationContext();
			this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache");
			this.notificationBuilder.setContentTitle(this.getString(R.string.status_downloading));
			this.notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
			this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			this.notificationBuilder.setTicker("");
			this.notificationBuilder.setOnlyAlertOnce(true);
			this.notificationBuilder.setOngoing(true);
			this.notificationBuilder.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Saves the map in use under currentFile only when hasChanged is true. startSaver still
	 * returns without saving if currentFile is empty or a save of it is already in flight.
	 */
	private void saveIfChanged() {
		if (this.hasChanged()) {
			long time = System.currentTimeMillis();
			this.startSaver(this.currentFile, this.cache);
		}
	}

	/**
	 * Static because it needs only a Context, and it is called from inside the loader receiver.
	 * Empty or null names are ignored, and apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(
					AudioCacheService.PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(AudioCacheService.PREF_NOT_FOUND + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is registered in cacheMaps under
	 * that name first. saveStartTime is stamped before the service starts, so any change after
	 * this point counts as unsaved.
	 */
	private void startSaver(String file, AudioCacheMap cache) {
		if (file == null || file.length() <= 0 || cache == null)
			return;

		if (file.equals(this.savingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(file, cache);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", file);
		this.savingFile = file;
		this.saveStartTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * A null cache removes the entry for that name. An empty or null name is ignored, whatever the
	 * map.
	 */
	public static void registerCache(String file, AudioCacheMap cache) {
		if (file == null || file.length() <= 0) {
			return;
		}

		if (cacheMaps== null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(file, cache);
			}
			else {
				cacheMaps.remove(file);
			}
		}
	}

	/**
	 * Returns null for an empty or null name, for a name with nothing registered, or while no map
	 * has ever been registered.
	 */
	public static AudioCacheMap findCache(String file) {
		AudioCacheMap result = null;
		if (file != null && file.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(file);
		}
		return result;
	}

	/**
	 * With no registered map, an empty one is created, registered and filled by loadFile; with
	 * merge it first takes the items of the cache in use. The loader's LOADED broadcast then calls
	 * back here with merge = true. currentFile is set last, after cache already points at the new
	 * map.
	 */
	private void selectFile(String file, boolean merge) {
		AudioCacheMap nextCache = findCache(file);
		if (nextCache == null) {
			AudioCacheMap previous = this.cache;
			this.cache = new AudioCacheMap(this.cacheListener);
			this.cache.statusCallback = this.cacheStatusCallback;
			if (merge && previous != null)
				this.cache.merge(previous);
			registerCache(file, this.cache);
			this.loadFile(file);
		}
		else {
			// onDestroy detaches both hooks from the map in use, and cacheMaps is static, so a map
			// found here may carry no hooks. Both are set before the map becomes cache.
			nextCache.deleteListener = this.cacheListener;
			nextCache.statusCallback = this.cacheStatusCallback;
			if (merge) {
				if (this.cache != null && nextCache != this.cache) {
					nextCache.merge(this.cache);
				}
			}
			this.cache = nextCache;
		}
		this.currentFile = file;
	}

	private void saveCache(String file) {
		this.startSaver(file, this.cache);
	}

	/**
	 * The set is created on demand, and a key added twice is stored once.
	 */
	private void addPending(String key) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(key);
	}

	/**
	 * A generic error with an empty FILE and no ERROR_MESSAGE, used when a load, a save or a
	 * download fails without a message to pass on.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A repeat request for the name already loading is dropped. Clearing pendingFile when it names
	 * this file stops the saver receiver from starting the same load again.
	 */
	final void loadFile(String file) {
		if (file == null || file.length() <= 0)
			return;

		if (file.equals(this.loadingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", file);
		this.loadingFile = file;

		this.startService(intent);

		if (file.equals(this.pendingFile)) {
			this.pendingFile = "";
		}
	}

	/**
	 * setProgress, setStatus and setItemFlag pass straight to the map in use; after onDestroy sets
	 * cache to null they do nothing.
	 */
	public final void setProgress(String file, int percent) {
		if (this.cache != null) {
			this.cache.setProgress(file, percent);
		}
	}

	public final void setStatus(String file, CacheItem.CacheState status) {
		if (this.cache != null) {
			this.cache.setStatus(file, status);
		}
	}

	/**
	 * The FROM_URI and TO_PATH extras carry the item key and its local path; the DELETED broadcast
	 * below uses the same pair.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.TO_PATH", to);
		this.broadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String file, boolean cached) {
		if (this.cache != null) {
			this.cache.setCached(file, cached);
		}
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.TO_PATH", to);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike sendError, this names the item in FILE and adds a readable ERROR_MESSAGE.
	 */
	final void broadcastFailure(String from, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILE", from);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe on both the set and the key, so it simply answers false before any download has
	 * started.
	 */
	final boolean isPending(String key) {
		return ((this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key));
	}

	/**
	 * Before any file is chosen, the first name is selected with merge, so items gathered before
	 * then are kept. Later switches save the current map under its own name and select the new one
	 * without merge. With no map in use, the name is simply selected.
	 */
	public final void switchFile(String audioFile) {
		if (audioFile.length() <= 0)
			return;

		if (this.cache != null) {
			if (audioFile.equals(this.currentFile)) {
				return;
			}

			if (this.currentFile == null || this.currentFile.length() <= 0) {
				this.selectFile(audioFile, true);
				return;
			}

			registerCache(this.currentFile, this.cache);
			this.saveCache(this.currentFile);
		}

		this.selectFile(audioFile, false);
	}

	/**
	 * Asks the loader to read another cache file so that its items can be merged into the map in
	 * use; the loader receiver then deletes that file. Names flagged as not found, and the current
	 * name, are skipped.
	 */
	public final void prefetch(String audioFile) {
		SharedPreferences preferences;

		if (audioFile.length() <= 0) {
			return;
		}

		boolean notFound = false;
		if (audioFile.length() > 0) {
			preferences = this.getSharedPreferences(
					AudioCacheService.PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean(AudioCacheService.PREF_NOT_FOUND + audioFile, false);
			}
		}

		if (notFound) {
			return;
		}

		if (audioFile.equals(this.currentFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FILENAME", audioFile);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.MERGE_AND_DELETE", true);

		this.startService(intent);
	}

	public final boolean startDownload(String from, boolean overwrite,
												 boolean autoplay, PendingIntent autoplayIntent) {
		// A repeat request for a pending URI returns before the counter and foreground start, so
		// it is not counted twice. So does a request that starts no download.
		if (this.isPending(from)) {
			return true;
		}

		if (this.cache == null || from == null || from.length() <= 0) {
			return false;
		}

		// A cached item whose file still exists is reported as ALREADY_IN_CACHE and set to READY.
		// If its file has gone, the code falls through and downloads it again.
		if (!overwrite && this.cache.isCached(from)) {
			String path = this.cache.getPath(from);
			File file = new File(path);
			if (file.exists()) {
				this.cache.setStatus(from, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", from);
				intent.putExtra("com.mivorio.dev331365.app807481.extra.TO_PATH", path);
				this.broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		if (!DeviceState.isStorageAvailable()) {
			return false;
		}

		// Setting QUEUED fires the status callback, which stamps lastChangeTime, so the map counts
		// as changed from here on.
		this.cache.setStatus(from, CacheItem.CacheState.QUEUED);

		File cacheDir = new File(this.cache.getDirectory());
		cacheDir.mkdirs();

		// The path is created and stored in the map before the downloader starts, and the same
		// stored path is what the intent carries.
		String path = this.cache.createPath(from);
		this.cache.setPath(from, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.TO_PATH", this.cache.getPath(from));
		intent.putExtra("com.mivorio.dev331365.app807481.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", autoplay);
		// The current file name travels with the request and comes back in every reply. If the
		// user switches files meanwhile, the DOWNLOADED reply is routed to AudioCacheUpdater
		// instead of the map in use.
		intent.putExtra("com.mivorio.dev331365.app807481.extra.AUDIO_CACHE_FILENAME", this.currentFile);
		intent.putExtra("com.mivorio.dev331365.app807481.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null) {
			intent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT", autoplayIntent);
		}

		intent.putExtra("com.mivorio.dev331365.app807481.extra.OVERWRITE", false);

		// The downloader is told to refuse text/html responses, along with asking for audio
		// through the Accept header.
		ArrayList<String> typeList = new ArrayList<String>();
		typeList.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev331365.app807481.extra.UNACCEPTABLE_MIME_TYPES", typeList);

		Notification notification = this.getNotificationBuilder()
				.setContentText("")
				.build();

		// All downloads share one notification id, so startForeground only replaces the same
		// notification. The counter is raised before the service starts, so a fast reply cannot
		// push it below the number of running downloads.
		this.activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);

		this.startService(intent);

		this.addPending(from);

		return true;
	}

	/**
	 * Returns true whenever the item is marked cached, even if it has no path or no file on disk.
	 * It returns false when there is no map, no URI, no storage or no cached item.
	 */
	public final boolean deleteItem(String from) {
		if (this.cache == null || from == null || from.length() <= 0) {
			return false;
		}

		if (!DeviceState.isStorageAvailable()) {
			return false;
		}

		if (this.cache.isCached(from)) {
			final String path = this.cache.getPath(from);
			if (path == null || path.length() <= 0) {
				return true;
			}

			File file = new File(path);
			if (file.exists()) {
				// The map is captured so the async result updates the map that was in use when
				// deletion started, even if a switch replaces cache before the callback runs.
				final AudioCacheMap map = this.cache;
				AsyncFileDeleter deleter = new AsyncFileDeleter(
						new AsyncFileDeleter.DeleteCallback() {
							@Override
							public final void onDeleteResult(boolean result) {
								if (result) {
									map.setCached(from, false);
									map.setStatus(from, CacheItem.CacheState.READY);
									AudioCacheService.this.broadcastDeleted(from, path);
								} else {
									String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
									AudioCacheService.this.broadcastFailure(from, error);
								}
							}
						});
				deleter.execute(path);
			} else {
				// The file is already gone, so the flags are reset at once, without any DELETED
				// broadcast.
				this.cache.setCached(from, false);
				this.cache.setStatus(from, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as the
	 * downloader's CANCELLED broadcast, and FileDownloaderReceiver does the bookkeeping then.
	 */
	public final void cancelDownload(String from) {
		if (this.cache == null || from == null || from.length() <= 0) {
			return;
		}

		CacheItem.CacheState status = this.cache.getStatus(from);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev331365.app807481.FileDownloader.action.CANCEL", null,
					this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", from);
			intent.putExtra("com.mivorio.dev331365.app807481.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev331365.app807481.extra.AUDIO_CACHE_FILENAME", this.currentFile);

			this.startService(intent);
		}
	}

	public final boolean download(String from) {
		return this.startDownload(from, false, false, null);
	}

	/**
	 * Without a map, getItem returns CacheItem.empty(), hasItem and isCached return false, and
	 * getFilePath returns "".
	 */
	public final CacheItem getItem(String file) {
		if (this.cache != null) {
			return this.cache.getItem(file);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String file) {
		if (this.cache != null) {
			return this.cache.hasItem(file);
		}
		return false;
	}

	public final boolean isCached(String file) {
		if (this.cache != null) {
			return this.cache.isCached(file);
		}
		return false;
	}

	public final String getFilePath(String file) {
		if (this.cache != null) {
			return this.cache.getPath(file);
		}
		return "";
	}

	/**
	 * Handles FileDownloader replies. Each branch acts only when the reply is tagged with
	 * currentFile or the map in use already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.AUDIO_CACHE_FILENAME");
			boolean current = (file != null && file.equals(AudioCacheService.this.currentFile));

			if ("com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI");
				if (key == null || key.length() <= 0 || !(current || AudioCacheService.this.cache.hasItem(key))) {
					return;
				}

				String name = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.TO_PATH");

				AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				// A DOWNLOADING reply marks the key pending without raising activeDownloads; only
				// startDownload raises the counter.
				AudioCacheService.this.addPending(key);

				Intent result = new Intent();
				result.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.DOWNLOADING");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", key);
				result.putExtra("com.mivorio.dev331365.app807481.extra.TO_PATH", name);
				AudioCacheService.this.broadcastManager.sendBroadcast(result);
			}

			if ("com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}

				if (current || AudioCacheService.this.cache.hasItem(key)) {
					String path = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.TO_PATH");

					AudioCacheService.this.cache.setCached(key, true);
					AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", false)) {
						PendingIntent play = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT");
						if (play != null) {
							try {
								play.send();
							} catch (PendingIntent.CanceledException e) {
								// The autoplay intent was cancelled; nothing to play.
							}
						}
					}

					// Example: a download starts while file A is current, then the user switches
					// to B. The DOWNLOADED reply tagged A is not current, but if the key is still
					// pending the counter still drops. The reply is also passed to the updater
					// below.
					boolean trackPending = false;

					if (current || AudioCacheService.this.isPending(key)) {
						trackPending = true;
					}

					// The key leaves the pending set whether or not it was counted, so isPending
					// turns false for it either way.
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(key, path);

					if (trackPending) {
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

				if (!current) {
					// The download belongs to another cache file; let the updater record it there.
					String path = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.TO_PATH");
					if (file != null && !file.isEmpty() &&
							key != null && !key.isEmpty() &&
							path != null && !path.isEmpty()) {

						Intent updater = new Intent("com.mivorio.dev331365.app807481.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class);
						// All of the downloader's extras are copied, including AUTOPLAY and
						// AUTOPLAY_INTENT. The cache name, key and path are then set explicitly.
						if (intent != null) {
							updater.putExtras(intent.getExtras());
						}
						updater.putExtra("com.mivorio.dev331365.app807481.extra.AUDIO_CACHE_FILENAME", file);
						updater.putExtra("com.mivorio.dev331365.app807481.extra.KEY", key);
						updater.putExtra("com.mivorio.dev331365.app807481.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			}

			if ("com.mivorio.dev331365.app807481.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI");
				if (key == null || key.length() <= 0 || !(current || AudioCacheService.this.cache.hasItem(key))) {
					return;
				}

				long bytesCopied = intent.getLongExtra("com.mivorio.dev331365.app807481.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev331365.app807481.extra.TOTAL_BYTES", 0);

				String toPath = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.TO_PATH");
				String filename = "";
				if (toPath != null) {
					// The file name is shown after the last separator, trying '/' first and then
					// '\\'. Example: "/data/cache/song.mp3" becomes "song.mp3"; a path with no
					// separator is shown whole.
					int pathIndex = toPath.lastIndexOf('/');
					if (pathIndex < 0) {
						pathIndex = toPath.lastIndexOf('\\');
					}
					if (pathIndex >= 0) {
						filename = toPath.substring(pathIndex + 1);
					}
					else {
						filename = toPath;
					}
				}

				// The byte counts are cast to int for the progress bar, and the same notification
				// id is reused so the bar updates in place.
				Notification notification = AudioCacheService.this.getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) totalBytes, (int) bytesCopied, false)
						.build();
				AudioCacheService.this.notificationManager.notify(
						R.id.audio_download_notification, notification);
			}

			if ("com.mivorio.dev331365.app807481.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI");
				if (key == null || key.length() <= 0 || !(current || AudioCacheService.this.cache.hasItem(key))) {
					return;
				}

				AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.CANCELLED);

				if (current || AudioCacheService.this.isPending(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}

			if ("com.mivorio.dev331365.app807481.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI");
				if (key == null || key.length() <= 0 || !(current || AudioCacheService.this.cache.hasItem(key))) {
					return;
				}

				AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.ERROR);

				// The ERROR_MESSAGE text is passed on in the FILE extra. Without a message, the
				// generic sendError broadcast is used.
				String toPath = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE");
				if (toPath != null && toPath.length() > 0) {
					Intent error = new Intent();
					error.setAction("com.mivorio.dev331365.app807481.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.mivorio.dev331365.app807481.extra.FILE", toPath);
					AudioCacheService.this.broadcastManager.sendBroadcast(error);
				}
				else {
					AudioCacheService.this.sendError();
				}

				if (current || AudioCacheService.this.isPending(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	};

	/**
	 * Binding returns a ServiceBinder over this instance, through which clients call the public
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return (new ServiceBinder<AudioCacheService>(this));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel is created with low importance and secret lock-screen visibility, and
		// without badge, lights or vibration, so progress updates stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel downloaderChannel = new NotificationChannel(
					"audio_cache",
					this.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			downloaderChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloaderChannel.setShowBadge(false);
			downloaderChannel.enableLights(false);
			downloaderChannel.enableVibration(false);

			this.notificationManager.createNotificationChannel(downloaderChannel);
		}

		// A null map or the shared EMPTY map is replaced with a fresh one, so the callback below
		// is never attached to the shared EMPTY map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(this.cacheListener);
		}
		this.cache.statusCallback = this.cacheStatusCallback;

		// Each receiver is created and registered only once per instance. The save and load guards
		// are reset to "" as each receiver is registered.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev331365.app807481.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev331365.app807481.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev331365.app807481.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();

			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFile = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev331365.app807481.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();

			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM fall through with no action. SAVE_CACHE and LOAD_CACHE fall back to
		// currentFile when no name is given.
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.START")) {
		}
		else if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
			if ((file == null || file.length() == 0) &&
					(this.currentFile != null && this.currentFile.length() > 0)) {
				file = this.currentFile;
			}

			// Saving is forced unless ONLY_IF_CHANGED is true, in which case it runs only when
			// hasChanged is true.
			boolean force = !intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.ONLY_IF_CHANGED", false);
			if (force || this.hasChanged()) {
				this.saveCache(file);
			}
		} else if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FILENAME");
			if ((file == null || file.length() == 0) &&
					(this.currentFile != null && this.currentFile.length() > 0)) {
				file = this.currentFile;
			}
			this.loadFile(file);
		} else if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD")) {
			this.startDownload(
					intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev331365.app807481.AudioCache.action.DELETE")) {
			this.deleteItem(
					intent.getStringExtra("com.mivorio.dev331365.app807481.extra.FROM_URI"));
		}
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no reply can change the state
		// during teardown.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}

		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// savingFile was cleared just above, so a save still in flight does not block this last
		// one. The hooks are then removed because the map can live on in the static cacheMaps.
		this.saveIfChanged();
		if (this.cache != null) {
			this.cache.statusCallback = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
