/*
 * Runs playlist loading, expansion and saving as queued background work, records each step's
 * outcome as a PlaylistStatus in private SharedPreferences, and reports results through local
 * broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the static currentPlaylist
 * plus four string-array resources through a PlaylistExpander, and can save the result. SAVE
 * writes currentPlaylist to a file. A CANCEL intent is acted on in onStartCommand, which sets a
 * volatile flag and cancels whichever loader or expander the worker is using. Other components
 * read progress with readStatus and the is... helpers.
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

/**
 * An IntentService handles one intent at a time on one worker thread, so loads, expansions and
 * saves never overlap; onStartCommand and onDestroy run on the main thread, which is why the
 * fields they touch are volatile.
 */
public class Audio326862_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.action.CANCEL";

	// broadcast actions
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager.broadcast.ERROR";

	// preferences
	private static final String PREFS_NAME = "com.mivorio.dev331365.app807481.Audio326862.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// intent keys
	private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a LOAD intent without this extra gets a one-day limit, while
	 * createLoadIntent stores 0L, which turns the age check off.
	 */
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent or savePlaylist.
	 */
	private LocalBroadcastManager broadcaster;

    /**
     * Replaced by every load and every save, so a cancel always reaches the job that most recently
     * started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths read it after their
     * work returns.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
     * it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist; // the last loaded or expanded playlist
	
	public Audio326862_PlaylistManager() {
		super("Audio326862_PlaylistManager");
	}

    /**
     * commit writes synchronously, so the new status is already stored before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(KEY_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
			String defaultStatusName = PlaylistStatus.UNKNOWN.name();
			String statusName = prefs.getString(KEY_STATUS, defaultStatusName);
			readStatus = PlaylistStatus.valueOf(statusName);
    	}
    	return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus readStatus = readStatus(context);
    	return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus readStatus = readStatus(context);
    	return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
    public static String getPrefsName() {
    	return PREFS_NAME + ".";
    }
    
    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or throws. A failed
     * read sets ERROR_LOADING; a cancel returns without changing the status. A
     * maxAgeMillisecs of 0 or less skips the age check. Example: timestamp 3600000 ms before now
     * with the one-day maximum gives an age of 3600000, which is fresh. A timestamp later than now
     * gives a negative age and counts as stale.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        Playlist resultPlaylist = null;
        
        // Kept in the field rather than a local so onStartCommand or onDestroy can mark it
        // cancelled while open or readPlaylist is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return resultPlaylist;
        }
        try {
            // The current time is taken before open, so time spent opening the file does not add
            // to the computed age.
            long millisecsNow = System.currentTimeMillis();
            loader.open(this, fileName);
            
        	if (loader.isCancelled() || loader.hasFailed()) {
        		if (loader.hasFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		return resultPlaylist;
        	}
        	
        	// Uses the savedTimeMillis left on the loader by open.
        	long age = millisecsNow - loader.savedTimeMillis;
	    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { // if negative (i.e., in the future!)
	    		// stale
	            setStatus(PlaylistStatus.STALE);
	    		return resultPlaylist;
	    	}

        	// Reached only for a fresh or unchecked file; the status becomes FRESH and
        	// AudioService gets the playlist before onHandleIntent broadcasts it.
        	resultPlaylist = loader.readPlaylist(this);

    		// it's fresh
            setStatus(PlaylistStatus.FRESH);
            
            // pass the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(resultPlaylist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return resultPlaylist;
    }
	
    /**
     * Bad arguments set ERROR_SAVING and broadcast an error without touching the loader;
     * ACTION_SAVE sets SAVING before calling here, so the status goes SAVING, then ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(fileName, null);
    	    return;
    	}
        setStatus(PlaylistStatus.SAVING);
    	
        // Replaces any loader left by a load, so a later cancel targets this save; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
			// On success the status becomes SAVED and PLAYLIST_SAVED carries the file name; an
			// IOException gives ERROR_SAVING and an error broadcast instead.
			loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            Intent saved = new Intent();
            saved.setAction(ACTION_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(INTENT_EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(saved);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(fileName, null);
        }
    }

    /**
     * The broadcast carries whatever status is current; every caller sets the failing status just
     * before calling. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
        	errorBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	errorBroadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorBroadcast);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * The 0L age limit makes the load accept the file however old its saved time is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio326862_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { 
        	// cancel loader if it's running
            if (loader != null && (loader.isRunning() || loader.isPending())) {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // cancel expander if it's running
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, including CANCEL intents, which
        // were already acted on in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the file name is checked, so a missing name moves the
            	// status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel overrides any result, even
                // FRESH, with CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                    return;
                }

                if (playlist != null)
                {
                	if (playlist != null) {
	    	            Intent loadedBroadcast = new Intent();
	    	            loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
	    	            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// currentPlaylist changes only on a successful load, giving later EXPAND
                		// and SAVE intents the new playlist.
                		currentPlaylist = playlist;
	    	            loadedBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
	    	            loadedBroadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
	    	            broadcaster.sendBroadcast(loadedBroadcast);
                	}
                } else {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load stopped: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedBroadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                
                // Read into a local once, so a setCurrentPlaylist call during expansion does not
                // change the source mid-way; with nothing loaded, expansion fails at once.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = loadedPlaylist.id;
                
                // copy all of the expansion parameters from the intent extras
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Example: an empty name gives false whatever the flag says; a null name passes
                // this test, so with the flag set savePlaylist runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                // This flag is set by an earlier CANCEL and is never cleared here, so the
                // expansion is skipped and reported as CANCELLED_EXPANDING.
                if (cancelled) {
                	// we're cancelled, so return a null playlist
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, loadedPlaylist.id);
                } else if (loadedPlaylist != null) {
    				Resources res = this.getResources();
	                if (res != null) {
                        // The expander starts from the loaded playlist's id and title; the lines
                        // below carry over shuffle, index, repeat mode, position and owner, so
                        // playback state survives the expansion.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                        if (expander != null) {
	    					final String[] files = res.getStringArray(filesResId);
	    					final String[] titles = res.getStringArray(titlesResId);
	    					final String[] descriptions = res.getStringArray(descriptionsResId);
	    					final String[] trackTypes = res.getStringArray(trackTypesResId);
	    					
	    					// copy the remaining parameters from the loaded playlist
	    					expander.shuffled = loadedPlaylist.shuffled;
	    					expander.currentIndex = loadedPlaylist.getCurrentIndex();
	    					expander.repeatMode = loadedPlaylist.repeatMode;
	    					expander.currentPosition = loadedPlaylist.currentPosition;
	    					expander.ownerClassName = loadedPlaylist.ownerClassName;
	    					
	    					// expand and build run on the worker thread; a cancel from
	    					// onStartCommand can mark the expander cancelled while this runs.
	    					resultPlaylist= expander.expand(files, titles, descriptions, trackTypes).build();
                        }
	                }
                }

                // An expander cancel takes precedence even if a result was built; the result is
                // then dropped and currentPlaylist stays as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, loadedPlaylistId);
                } else {
                    if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
        
                        // notify the audio service once expanding has succeeded
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (resultPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Replacing currentPlaylist here means a later SAVE intent writes the
                        	// expanded playlist.
                        	currentPlaylist = resultPlaylist;
	    	                expandedBroadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(expandedBroadcast);
                        }
                        
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, loadedPlaylistId);
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the file
            	// name is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            		// handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// signal cancellation to the work in progress
	            cancelled = true;
	            
	            // cancel the current job
	            if (this.loader != null) { 
	            	// The loader is cancelled by setting its state directly; how soon it stops
	            	// depends on when its own code checks that state.
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (this.expander != null) { 
		        	expander.cancel();
	            }
	            // Asks the service to stop; onDestroy then applies its own cancellation to the
	            // loader and the expander.
	            stopSelf();
	        }
	    }
        return super.onStartCommand(intent, flags, startId);
	}    	
}
