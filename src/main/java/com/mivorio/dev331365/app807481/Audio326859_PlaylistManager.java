/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to private shared preferences, so the static query methods can read progress from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then work from, so a load or setCurrentPlaylist has to come first. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader, the expander and the
 * cancelled field that the worker checks.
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

public class Audio326859_PlaylistManager extends IntentService {
    private static final String PKG_PREFIX = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.";
    /**
     * Names the preferences file whose "STATUS" key mirrors the status field; both setStatus and
     * getStatus use it.
     */
    private static final String PREFS = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread by setStatus and read by onDestroy and broadcastError. The
     * persisted copy, not this field, is what getStatus returns.
     */
    private volatile PlaylistStatus status;
    
    // android utils
    private LocalBroadcastManager broadcastManager;
    
    // helpers
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared. Once a cancel arrives, every later load or
     * expand handled by this instance reports a cancellation, while saves do not check it.
     */
    private volatile boolean cancelled;
    
    // data
    private static Playlist currentPlaylist;
    
    public Audio326859_PlaylistManager() {
        super("Audio326859_PlaylistManager");
        // Starts as UNKNOWN, so the status.name() calls in broadcastError and in the not-loaded
        // broadcast have a value before the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio326859_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age
        // is read. An intent without this extra gets the 86400000 ms (24 hour) default in
        // onHandleIntent instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. A failed read sets
     * ERROR_LOADING; a cancelled one sets no status, and the caller reports it as cancelled.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist pl = null;
        
        // Kept in the field rather than in a local so that onStartCommand and onDestroy can mark
        // the read cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();
        
        if (null != loader) {
            try {
                long currentTime = System.currentTimeMillis();
                
                loader.open(this, filename);
                
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = currentTime - loader.savedTimeMillis;
                    
                    // A maxAge of 0 or less skips this check. A negative age, meaning a saved time
                    // in the future, also counts as stale. For example, maxAge 60000 with a file
                    // saved 90000 ms ago gives STALE and a null result.
                    if ((0 < maxAge) && ((0 > age) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.readPlaylist(this);
                        
                        // FRESH is set and AudioService is notified before onHandleIntent sends
                        // the loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return pl;
    }
    
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if ((null != sp) && sp.contains("STATUS")) {
            // The stored name is mapped back with valueOf. When the key is absent, the result
            // stays UNKNOWN.
            res = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return res;
    }
    
    public static String getPrefix() {
        return PKG_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist cp) {
        Audio326859_PlaylistManager.currentPlaylist = cp;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if ((null == pl) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set before the write starts, which lets onDestroy leave the save running
            // instead of cancelling it.
            loader = new Playlist.PlaylistLoader(pl);
            
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent i = new Intent();
                    
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    // Receivers learn that the save succeeded only through this broadcast, which
                    // carries the filename.
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (null != sp) {
            SharedPreferences.Editor e = sp.edit();
            
            if (null != e) {
                e.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call made after any following
                // broadcast sees the new value.
                e.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so each caller sets the failure status first. The filename
     * and playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio326859_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These queries read the persisted status, not the field, so they work from any context. A
     * status left by a service that stopped mid-task stays in place until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == getStatus(ctx);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        
        return (PlaylistStatus.LOADING == status) ||
            (PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        
        return (PlaylistStatus.SAVING == status) ||
            (PlaylistStatus.EXPANDING == status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every outcome path sends its result
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // On shutdown a running load is marked cancelled but a save in progress is left to finish.
        // A pending or running expansion is cancelled.
        if ((PlaylistStatus.SAVING != status) && (null != loader) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                Playlist pl = null;
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if ((null != filename) && !"".equals(filename)) {
                    pl = loadPlaylistFile(filename, maxAge);
                    
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, replacing whatever status loadPlaylistFile left, and an
                    // error broadcast is sent instead of a load result.
                    if (!cancelled && ((null == loader) || !loader.isCancelled()) &&
                        ((null == expander) || !expander.isCancelled())) {
                        if (null != pl) {
                            if (null != pl) {
                                Intent i = new Intent();
                                
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = pl;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylistFile, e.g. NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the static playlist set by an earlier load or by
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING and an error
                // broadcast that carries no ids.
                Playlist pl = currentPlaylist;
                Playlist newPl = null;
                
                if (null != pl) {
                    String playlistId = pl.id;
                    // The four extras are ids of string-array resources holding the files, titles,
                    // descriptions and track types. A missing extra reads as 0.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs this extra set to true and a filename that is not empty. A null
                    // filename passes this test but then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else {
                        if (null != pl) {
                            Resources res = getResources();
                            
                            if (null != res) {
                                // The expander starts from the old playlist's id and title, and
                                // the fields below are copied across so that the built playlist
                                // keeps them.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                                if (null != expander) {
                                    String[] files = res.getStringArray(fileNamesResId);
                                    String[] titles = res.getStringArray(titleResId);
                                    String[] descs = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = pl.description;
                                    expander.imageUrl = pl.imageUrl;
                                    expander.author = pl.author;
                                    expander.link = pl.link;
                                    expander.ownerClassName = pl.ownerClassName;
                                    
                                    newPl = expander.expand(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // This check runs after expanding, so a cancel that arrived while expand ran
                    // wins over any result. When cancelled was already set, newPl stays null and
                    // the final else-if sends no ERROR_EXPANDING.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPl) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        
                        if (null != newPl) {
                            Intent i = new Intent();
                            
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so the save that follows writes the expanded version.
                            currentPlaylist = newPl;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the expanded broadcast, on the same worker thread,
                        // and sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPl, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is now. If nothing has been loaded it is null, which
                // gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may be busy on the
                // worker, so these volatile flags reach the running task. super still queues the
                // cancel intent, but onHandleIntent does nothing with it.
                cancelled = true;
                
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                
                // stopSelf() without an id stops the service even with intents still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
