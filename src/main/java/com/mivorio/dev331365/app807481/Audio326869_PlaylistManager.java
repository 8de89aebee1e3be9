/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader and, if it is recent enough, makes it the static current playlist.
 * EXPAND feeds resource string arrays and that current playlist into a Playlist.PlaylistExpander
 * and may save the result, while SAVE writes the current playlist to a file. Status changes go
 * through setStatus, which stores them in SharedPreferences so other components can query progress
 * through the static read helpers without binding to the service. CANCEL is intercepted in
 * onStartCommand on the main thread so it can flag the running loader or expander before the queue
 * reaches it.
 */
package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio326869_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recently created loader, and the expander below the most recent expander, so
	 * onStartCommand and onDestroy can cancel whatever operation is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	public Audio326869_PlaylistManager() {
		super("Audio326869_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, which only applies when
	 * maxAgeMsec > 0, so any saved file is accepted; intents without this extra default to
	 * twenty-four hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio326869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
		if (intent != null) action = intent.getAction();
	
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while
		// onHandleIntent is still busy with an earlier intent; the cancel intent is still queued
		// by super and then ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			
			// Flag any currently loading or expanding operations to stop ASAP.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop this service.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		

		// Load a playlist ...
		
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														TWENTYFOUR_HOURS);
			
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMsec);
			
			// Cancellation wins even when a playlist was read, in which case loadPlaylist has
			// already passed it to AudioService.onPlaylistLoaded.
			if (cancelled || (loader != null && loader.isCancelled())
					      || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastLoaded(playlist, filename);
			}
			else {
				// The status sent with this broadcast was set inside loadPlaylist, for example
				// STALE, NOT_FOUND or ERROR_LOADING.
				broadcastNotLoaded(filename);
			}

			return;
		}
		
		
		// Expand the current playlist, possibly saving it afterwards ...
		
		if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion only works on a playlist made current earlier by a load, a previous expand
			// or setCurrentPlaylist.
			final Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = original;
			final String playlistId = (playlist != null) ? playlist.id : null;
			
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, and savePlaylist then reports
			// ERROR_SAVING instead of writing.
			boolean saveAfterExpanding = !"".equals(filename) && 
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources res = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (playlist != null ? playlist.id : null));
				playlist = null;
			}
			// Expand the playlist from the resource arrays ...
			else if (playlist != null) {
				res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descRes);
						String[] trackTypes = res.getStringArray(trackRes);
						// The expander is seeded with the playlist's existing lists before
						// expand() receives the resource arrays.
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						expander.ownerClassName = playlist.ownerClassName;
						playlist = expander.expand(	files, titles,
													descriptions, trackTypes)
												   .build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			
			// The !cancelled guard on the last branch keeps an early cancel, already reported
			// above, from sending a second error broadcast.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, while the
				// broadcast below carries the expanded one.
				AudioService.onPlaylistExpanded(original);
				
				broadcastExpanded(playlist);
				
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}

		
		// Save a playlist ...
		
		if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a missing filename makes savePlaylist report
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
			return;
		}
		
		
		// Cancelling is handled in onStartCommand ...
		
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	
	@Override
	public void onDestroy() {

		// The loader field is also used for saving, so it is left alone while SAVING to let a save
		// in progress finish.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		
		// Replacing the field on each load lets a cancel in onStartCommand reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// The time is taken before opening, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.open(	Audio326869_PlaylistManager.this,
						filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// With the default limit, a file saved 25 hours ago gives 90,000,000 > 86,400,000 and
			// is STALE; a negative age, from a saved time in the future, is treated as stale too.
			long ageMsec = now - loader.savedTimeMillis;
			if (maxAgeMsec > 0
				&& (ageMsec < 0 || ageMsec > maxAgeMsec)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.readPlaylist(Audio326869_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			
			// Hand the newly loaded (not yet expanded) list to the audio service.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Reusing the loader field for saving is why onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(getVersionedPrefix() + "PlaylistManager",
														Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before sending an
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		
		if (playlist == null) {
			return;
		}
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Broadcasting a result is what makes it the current playlist, so receivers calling
		// getCurrentPlaylist get the new list.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		
		if (playlist == null) {
			return;
		}
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastNotLoaded(String filename) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(getVersionedPrefix() + "PlaylistManager",
																Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Based on the persisted status, so it reflects the last setStatus call even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus. SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Shared by every action and broadcast name below, so receivers must register for these exact
	 * strings.
	 */
	public static String getActionPrefix() {
		
		return getVersionedPrefix() + "PlaylistManager.";
	}
	
	
	private static final String getVersionedPrefix() {
		
		return "com.mivorio.dev331365.app807481.Audio326869.";
	}

	private static final String ACTION_CANCEL = getActionPrefix() +
												"action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() +
												"action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() +
												"action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() +
												"action.SAVE";

	private static final String BROADCAST_ERROR = getActionPrefix() +
												"broadcast.ERROR";
	private static final String BROADCAST_EXPANDED = getActionPrefix() +
												"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED = getActionPrefix() +
												"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = getActionPrefix() +
												"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
														"broadcast.PLAYLIST_SAVED";

	// Extras use a prefix without the audio item part.
	private static final String EXTRA_PREFIX = "com.mivorio.dev331365.app807481.PlaylistManager.";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
															"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +
												"extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
												"extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
												"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
													"extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
															"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +
												"extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
													"extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
															"extra.TRACK_TYPES_RES_ID";
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, the default max age for a LOAD intent without an explicit
	 * limit.
	 */
	private static final long TWENTYFOUR_HOURS = 86400000L; 
}
