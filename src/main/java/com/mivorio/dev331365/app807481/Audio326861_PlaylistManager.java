/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, choosing the job
 * from the intent action in onHandleIntent. Each job records its progress as a PlaylistStatus in a
 * field and in private SharedPreferences under "STATUS", so other components can poll it through
 * the static getStatus helpers. Outcomes go out as local broadcasts. A loaded or expanded playlist
 * is kept in a static field that expand reads and save writes to a file. A CANCEL intent is caught
 * in onStartCommand on the main thread, before it is queued, and flags the running loader or
 * expander through volatile fields.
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

public class Audio326861_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * it into their extras, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. It is replaced on a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio326861_PlaylistManager() {
        super("Audio326861_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age test, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.LOAD",
                null, context, Audio326861_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0); // Default is 24 * 60 * 60 * 1000
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale file, missing file or read failure. All but the
     * cancel set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before open, so the age is measured from the start of this
                // load.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A failed loader has just set ERROR_LOADING. A cancelled one returns null with no
                // status, leaving LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return result;
                // Example: with a max age of 86,400,000 (one day) and a file saved 90,000,000 ms
                // ago, age exceeds the limit and the result is STALE. A negative age, meaning a
                // saved time after now, is also stale. A max age of 0 or less disables the test.
                long age = now - loader.savedTimeMillis;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * Reads the persisted value, so the result reflects the last setStatus of any instance, even
     * after the service has stopped. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev331365.app807481.Audio326861.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast action string in this class starts with this prefix. The extra
     * keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio326861_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException during the write leads to the same
     * result.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        boolean saved = false;

        if ((playlistToSave != null)
                && (filename != null)
                && !"".equals(filename)) {

            // onDestroy leaves the loader running while the status is SAVING, so stopping the
            // service does not cancel a write in progress.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null)
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            else
                return;
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus caller sees the new value before the broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev331365.app807481.Audio326861.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra(
                    "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            broadcast.putExtra(
                    "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager. onHandleIntent runs only after onCreate, so it
        // is always set by then.
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only while it is running or pending. A SAVING loader is
        // left alone.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if ((expander != null)
                && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers the queued intents here one at a time on a single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent
                        .getLongExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 60 * 60 * 1000);

                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load returns. The expander check also catches
                // an expander left cancelled by an earlier expand in this instance.
                if (cancelled
                        || (loader != null) && loader.isCancelled()
                        || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcast.putExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why the load gave no playlist, for example
                    // STALE or NOT_FOUND as set by loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS",
                            status.name());
                    if (filename != null)
                        broadcast.putExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                                filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the current static playlist, so a LOAD or
                // setCurrentPlaylist must come before EXPAND.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = (playlist != null) ? playlist.id : null;
                // Each id should name a string array resource. The arrays are handed to the
                // expander in the order files, titles, descriptions, track types.
                final int fileRes = intent
                        .getIntExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final int titlesRes = intent
                        .getIntExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptionsRes = intent
                        .getIntExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int trackTypesRes = intent
                        .getIntExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME");
                // The flag counts only with a non-empty filename. A missing filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent
                        .getBooleanExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Resources resources = null;
                Playlist result = null;

                // A cancel that arrived before this point stops the job before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if ((resources = playlist != null ? this.getResources() : null) != null) {
                    if ((expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title)) != null) {
                        String[] files = resources.getStringArray(fileRes);
                        String[] titles = resources
                                .getStringArray(titlesRes);
                        String[] descriptions = resources
                                .getStringArray(descriptionsRes);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesRes);
                        // The source playlist's metadata is copied onto the expander so that the
                        // built result keeps it.
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.ownerClassName = playlist.ownerClassName;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify AudioService with the playlist that was expanded
                    AudioService.onPlaylistExpanded(playlist);
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist becomes the expanded result before receivers hear of
                        // it.
                        currentPlaylist = result;
                        broadcast.putExtra(
                                "com.mivorio.dev331365.app807481.PlaylistManager.extra.PLAYLIST_ID",
                                result.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on through
                    // SAVING to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is currently held. If none has been loaded or set,
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be in the middle of a job, which is
        // why it can cancel immediately. The CANCEL intent is still passed to super and queued,
        // and onHandleIntent ignores it. The cancelled flag stays set for the rest of this
        // instance's life, and stopSelf leads to onDestroy.
        if ((intent != null) && "com.mivorio.dev331365.app807481.Audio326861.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
