/*
 * Runs playlist load, expand and save requests one at a time on a background worker; the action of
 * each Intent picks the branch in onHandleIntent. Each step records a PlaylistStatus in the status
 * field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from other components without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status. A loaded or expanded
 * playlist is kept in the static currentPlaylist for getCurrentPlaylist. A cancel request is
 * caught in onStartCommand before it would queue behind the running job, and it flags the loader,
 * the expander and the cancelled field that onHandleIntent checks before reporting.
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

public class Audio326866_PlaylistManager extends IntentService
{
	// Defined actions...
	public static final String ACTION_LOAD = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.CANCEL";
	
	// Defined broadcasts...
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Defined extra data keys...
	public static final String EXTRA_FILENAME = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Loader and expander of the running operation...
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set only by a cancel request and never cleared, so after it is set every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; a successful load or expand replaces it, and ACTION_SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled; broadcasts sent through it
	 * stay inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio326866_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService creates.
		super("Audio326866_PlaylistManager");		
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no limit, so a saved playlist is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio326866_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist, or null when it is stale, missing, unreadable or cancelled, leaving
	 * the reason in status. The age check applies only when maxAgeMilliSecs is positive: with now
	 * 1000, savedTimeMillis 400 and a limit of 500, the age is 600, so status becomes STALE and
	 * nothing is read. A saved time later than now gives a negative age and also counts as stale.
	 * If the loader reports cancellation, status stays LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist p = null;
		
		// Held in the field rather than a local, so a cancel request or onDestroy can reach it
		// while open or readPlaylist runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{						
			try
			{
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.savedTimeMillis;
					
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// A missing file is kept apart from other read errors, so receivers of the
				// not-loaded broadcast can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the action prefix with its trailing dot removed, the
		// same name setStatus writes to. With no stored value UNKNOWN is returned; otherwise the
		// last written value comes back, even after the service has stopped.
		SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends the
	 * error broadcast instead of BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Assigning the field lets onDestroy see this loader, and onDestroy leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(p);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
								
					// Send a broadcast...
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);						

				}
				
				catch (IOException ioe)
				{			
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must cope with either
	 * extra being absent. EXTRA_STATUS is read from the field, which is why every caller sets the
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	
		broadcaster.sendBroadcast(intent);						
	}
	
	// Get the current playlist...
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * that holds a context.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The shared prefix of the ACTION_ and BROADCAST_ constants; without its final dot it also
	 * names the preferences file.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Tell the playlist loader to cancel...
		
	    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
	    {
	    	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	    
	    // Tell the playlist expander to cancel...
	    
	    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
	    {
	    	playlistExpander.cancel();
	    }
	    
	    super.onDestroy();
	}
	
    
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{				
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default 86400000 applies, so the age check runs;
				// createLoadIntent supplies 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{			
					final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Check if we were cancelled or the loader or expander was cancelled...
					
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()))
					{						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{														
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Installed before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							Audio326866_PlaylistManager.currentPlaylist = p;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
							
							broadcaster.sendBroadcast(playlistLoaded);						
						}
					}
					else
					{																																
						// Here p is null, and status already holds the reason that loadPlaylist
						// set, so it is sent along with the filename.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());	
						intent1.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(intent1);						
					}					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The local snapshot keeps the whole expansion on one playlist even if
				// setCurrentPlaylist swaps the static field meanwhile.
				final Playlist currentPlaylistCopy = currentPlaylist;
				
				if (currentPlaylistCopy != null)
				{
					final String playlistId = currentPlaylistCopy.id;
										
					Playlist p = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion started is reported here; p stays
					// null, and the !cancelled test at the end stops a second error from being
					// sent.
					if (cancelled)
					{						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
					}
					else if (currentPlaylistCopy != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
							
							if (playlistExpander != null)
							{	
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);

								// The expander takes the current playlist's metadata, so the built
								// playlist keeps its description, album, author, image and owner.
								playlistExpander.description = currentPlaylistCopy.description;
								playlistExpander.album = currentPlaylistCopy.album;
								playlistExpander.author = currentPlaylistCopy.author;
								playlistExpander.imageUrl = currentPlaylistCopy.imageUrl;
								playlistExpander.ownerClassName = currentPlaylistCopy.ownerClassName;

								// Add the tracks and build the expanded playlist...
			
								p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked first, so a cancel during expansion is reported as
					// CANCELLED_EXPANDING even if build still returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{			
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the pre-expansion snapshot, while currentPlaylist
						// is replaced by the expanded p just below.
						AudioService.onPlaylistExpanded(currentPlaylistCopy);
						
						if (p != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio326866_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast on this same worker thread and
						// sends its own saved or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(p, filename);
						}
					}
					else if (!cancelled)
					{						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds at this moment.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{

			}
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, before it is queued. Cancel is handled here
     * because the queue is serial: left to onHandleIntent, it would run only after the job it
     * should stop. The intent is still passed to super, so it also reaches the empty cancel branch
     * of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
			{
    			// Set the cancelled flag - onHandleIntent checks it before
    			// reporting a result...
    			cancelled = true;
    			
    			// Tell the playlist loader to cancel...
    			
			    if (playlistLoader != null)
			    {
			    	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    }
			    
			    // Tell the playlist expander to cancel...
			    
			    if (playlistExpander != null)
			    {
			    	playlistExpander.cancel();
			    }
			    
    			// Just stop self...
    			
    			stopSelf();
			}
    	}
    	
		return super.onStartCommand(intent, flags, startId);
    }

}
