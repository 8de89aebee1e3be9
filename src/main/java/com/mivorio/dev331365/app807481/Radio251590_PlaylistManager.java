package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread, in the
 * order they arrive. Cancel requests are caught in onStartCommand on the main thread, so they take
 * effect while the worker is busy. Each status change is also written to shared preferences, so
 * other components can read it through the static helpers.
 */
public class Radio251590_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFIX = "com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev331365.app807481.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.mivorio.dev331365.app807481.Radio251590.PlaylistManager";

    private static final String STATUS = "STATUS";

    // Broadcast actions, to reveal the state of the load/expand sequence to other components.
    static final String BROADCAST_ERROR_OCCURRED = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra for status of attempting to start loading or expanding the playlist.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra for playlist filename.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra for playlist id.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset,
     * so once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;

    private static final int DEFAULT_MAX_AGE_DAYS = 1;

    /**
     * 86,400,000 ms for one day. It is only the fallback when a load intent has no max-age extra.
     * createLoadIntent always puts 0 there, so loads started through it skip the age check.
     */
    private static final long MILLISECONDS_PER_DAY = DateUtils.DAY_IN_MILLIS * DEFAULT_MAX_AGE_DAYS;


    /**
     * Extra for max age of playlist file. Loading will fail with status STALE if this limit is exceeded for the file being loaded.
     */

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST_SEQUENCE = PREFIX + "action.CANCEL";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static Playlist currentPlaylist;

    /**
     * Static factory method to make the intent which launches the intentservice to load the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio251590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // The cast keeps this a long extra, which getLongExtra requires. An int extra would make
        // getLongExtra return the one-day default instead of 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Radio251590_PlaylistManager() {
        super("Radio251590_PlaylistManager");
    }

    /**
     * Load a playlist file from filename param.
     * @param filename Name of file to load
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     * @param maxAgeMillis Fail with status STALE if the file is older than this (in milliseconds); 0 disables the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // The field is replaced on every load so that onStartCommand and onDestroy cancel the
        // loader that is currently in use.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long loadStartTimestamp = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a timestamp of 10:00 and a start of 10:30 give 1,800,000 ms. A
                    // timestamp later than the start gives a negative value, which the test below
                    // treats as stale.
                    long amountOfTimeElapsedSinceLoad = loadStartTimestamp - loader.savedTimeMillis;

                    // If nonzero maxAge is provide as param, and the file is too old, don't load it. Return null instead.
                    if (maxAgeMillis > 0 // really means "only do this too-old test if maxAge is non-0"
                        && (amountOfTimeElapsedSinceLoad < 0 || amountOfTimeElapsedSinceLoad > maxAgeMillis)) {
                        // Returns null, so the caller broadcasts NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }

                    loadedPlaylist = loader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Read and return the current status of the playlist load sequence from shared preferences.
     * @param context The context in which to get the shared prefs
     * @return The status stored under the STATUS key, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rawStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio251590_PlaylistManager.STATUS)) {
            String statusString = prefs.getString(Radio251590_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // PlaylistStatus constant.
            rawStatus = PlaylistStatus.valueOf(statusString);
        }
        return rawStatus;
    }

    /**
     * Getter for the prefix used as namespace for the actions and broadcasts of this class.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Setter for current playlist object.
     * This is a static location from which other classes can retrieve the most recently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio251590_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the playlist to filename in internal storage in context.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
        if (playlist == null || filename == null || filename.equals("")) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the save starts so that onDestroy leaves this loader running.
        updateStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent completionIntent = new Intent();
                completionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completionIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(completionIntent);
            } catch (final IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Save the new status to shared pref with an appropriate key.
     * @param newStatus The enum instance of the new status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED intent read it for
        // their status extra. commit() blocks until the value is written, which is acceptable on
        // the worker thread.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast an intent to signal any kind of error.
     * @param filename Filename for file being saved or loaded, if applicable
     */
    private void broadcastError(String filename, String playlistId) {
        Intent completionIntent = new Intent();
        completionIntent.setAction(BROADCAST_ERROR_OCCURRED);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so callers must call updateStatus before this.
        completionIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            completionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(completionIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static convenience method to check whether the expander is currently running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method to check whether the playlist load sequence is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus rawStatus = readStatus(context);
        return rawStatus == PlaylistStatus.LOADING || rawStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method to check whether the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus rawStatus = readStatus(context);
        return rawStatus == PlaylistStatus.SAVING || rawStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcaster, to give status updates to other components.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Can't cancel a save if it's already been started.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                Playlist localPlaylist = null;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; 0 disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                localPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);

                // Any cancellation aborts the load with CANCELLED_LOADING: the service flag, the
                // loader's state, or the expander left over from an earlier expand. The loaded
                // playlist is then discarded and never becomes current.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (localPlaylist != null) {
                    if (localPlaylist != null) {
                        Intent completionIntent = new Intent();
                        completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // get this playlist.
                        Radio251590_PlaylistManager.currentPlaylist = localPlaylist;
                        completionIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        completionIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                        broadcaster.sendBroadcast(completionIntent);
                    }
                } else {
                    Intent failIntent = new Intent();
                    failIntent.setAction(BROADCAST_NOT_LOADED);
                    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    failIntent.putExtra(EXTRA_STATUS, status.name());
                    failIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcaster.sendBroadcast(failIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist from the last successful load or expand. If there is none,
                // ERROR_EXPANDING is broadcast with no id.
                Playlist localPlaylist = getCurrentPlaylist();
                final String unexpandedPlaylistId;
                Playlist expandedPlaylist = null;

                if (localPlaylist != null) {
                    // The four resource IDs default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The id is captured before expansion so that cancel and error broadcasts
                    // report the unexpanded playlist's id.
                    unexpandedPlaylistId = localPlaylist.id;
                    boolean saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveExpandedPlaylist = false;
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                    } else if (localPlaylist != null) {
                        // The intent carries the resource IDs of the string arrays used for the expansion.
                        final Resources appResources = getResources();
                        if (appResources != null) {
                            // Stored in the field so a cancel in onStartCommand or onDestroy can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

                            if (expander != null) {
                                String[] fileUrls = appResources.getStringArray(filesId);
                                String[] titles = appResources.getStringArray(titlesId);
                                String[] descriptions = appResources.getStringArray(descriptionsId);
                                String[] trackTypeStrings = appResources.getStringArray(trackTypesId);
                                expander.author = localPlaylist.author;
                                expander.imageUrl = localPlaylist.imageUrl;
                                expander.description = localPlaylist.description;
                                expander.link = localPlaylist.link;
                                expander.ownerClassName = localPlaylist.ownerClassName;
                                expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService keeps the unexpanded original. The current playlist becomes
                        // the expanded one below, so a later expand starts from the expanded list.
                        AudioService.onPlaylistExpanded(localPlaylist);

                        if (expandedPlaylist != null) {
                            Intent completionIntent = new Intent();
                            completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio251590_PlaylistManager.currentPlaylist = expandedPlaylist;
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(completionIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if its inputs are missing.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist localPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(localPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_SEQUENCE.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_SEQUENCE.equals(action)) {
                // onStartCommand runs on the main thread while the worker may be inside
                // onHandleIntent. The volatile flags set here are checked there.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // onDestroy, which follows, repeats the loader and expander cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
