/*
 * Shows a screen's playlist as a track list and drives playback through AudioService. On creation
 * it asks its playlist manager service to load a saved playlist; the manager answers by local
 * broadcast, and a not-loaded answer makes the screen build the playlist from its resource arrays
 * and ask for it to be expanded and saved. While started, the screen listens for manager and
 * player broadcasts and stays bound to AudioService, and the controls follow the service only
 * while it holds this screen's playlist. Choosing track info from a row's context menu shows a
 * progress dialog whose preparation starts a metadata lookup, and subclass helpers carry the
 * results on to the track-info dialog.
 */
package com.mivorio.dev331365.app807481;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen of tracks: its list comes from its own playlist manager (loaded, or expanded and
 * saved), a tap plays a track through AudioService with the music controls following, and the
 * context menu's track info opens the track-info dialog, filled by the screen's helper classes.
 * Audio326861, Audio326862 and Audio326869 are such screens.
 */
public abstract class AudioScreen extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the track-info dialog
     * is created once and refilled each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is removed rather than dismissed when a lookup ends or is cancelled, and
     * every show that has a pending item starts a new lookup in onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Prefix of the manager's action names, which also carry the screen id: for Audio326861 the
     * LOAD action is P + "Audio326861.PlaylistManager.action.LOAD".
     */
    private static final String P = "com.mivorio.dev331365.app807481.";
    /**
     * Extra keys carry no screen id, so every screen uses the same keys.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * The track-info fields are package-visible so the subclass helpers can fill them; an empty or
     * null value hides its row, except the title, which falls back to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the track-info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /** The live stream whose statistics page could not be used; it is not asked again. */
    String lastBadHtml;

    /**
     * Static, so one helper is shared by every screen.
     */
    private static final MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
    /**
     * Created with the activity, so posted runnables run on its thread after the current call
     * returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Set only while the connection is up; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result so that onStop unbinds only a connection that was actually bound.
     */
    private boolean serviceBound;
    private RecyclerView trackList;
    private View trackInfoView;
    /**
     * The running lookup: cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared by resetTrackInfo.
     */
    private MetadataTask metadataTask;
    /**
     * The context menu's track, read when the progress dialog is prepared.
     */
    private AudioItem pendingItem;

    /** The screen's title. */
    protected abstract int getTitleId();

    /** The screen's resource arrays: files, titles, descriptions and track types. */
    protected abstract int[] getTrackArrays();

    /**
     * Row layout resource handed to TrackListAdapter.
     */
    protected abstract int getRowLayout();

    /**
     * Service class that receives this screen's LOAD and EXPAND intents.
     */
    protected abstract Class<?> getManagerClass();

    /** The playlist that the screen's manager holds. */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Stores the playlist that managerReceiver later reads back through getManagerPlaylist.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's helpers for each step of the track-info lookup. */
    protected abstract RemoteMetadataTask.ItemResultListener newResultListener(AudioItem item);

    /**
     * Takes the result of the asset lookup and of the fetch lookup.
     */
    protected abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /**
     * Run when no lookup can be made for the item: a stream already in lastBadHtml, or an asset
     * that cannot be opened.
     */
    protected abstract Runnable newEmptyInfoRunnable(AudioItem item);

    /**
     * Handed to the fetch lookup together with the listener.
     */
    protected abstract Runnable newErrorRunnable();

    /**
     * The simple class name, e.g. "Audio326861", which keeps action names, the playlist file and
     * the expander path apart for each screen.
     */
    private String getScreenId() {
        return getClass().getSimpleName();
    }

    /**
     * An explicit intent to the manager class; the file name extra is the screen id plus
     * "_playlist.json", e.g. "Audio326861_playlist.json".
     */
    private Intent managerIntent(String action) {
        return new Intent(P + getScreenId() + ".PlaylistManager.action." + action, null, this, getManagerClass())
                .putExtra(EXTRA + "FILENAME", getScreenId() + "_playlist.json");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The list starts with no adapter; managerReceiver sets one when the first playlist arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleId());
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // LOAD allows a saved playlist at most 86400000 ms (24 hours) old; the manager answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    /** Has the manager build the playlist from the screen's arrays, expanding and saving it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Screen id, then the fixed part, then the id's digits: Audio326861 gives
        // "Audio326861/playlist_807481_331365_326861".
        expander.path = getScreenId() + "/playlist_807481_331365_" + getScreenId().replaceAll("\\D", "");
        // AudioService's notification uses this class name to reopen this screen.
        expander.ownerClassName = getClass().getName();
        // Stored before EXPAND is sent, so the manager's answer finds a playlist through
        // getManagerPlaylist.
        setManagerPlaylist(expander.build());
        // Read in the order files, titles, descriptions, track types; an array with fewer than
        // four entries throws ArrayIndexOutOfBoundsException.
        int[] arrays = getTrackArrays();
        startService(managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * PLAYLIST_NOT_LOADED starts expansion; PLAYLIST_LOADED and PLAYLIST_EXPANDED are both taken
     * as a ready playlist.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compared by suffix because the full action begins with the screen-specific prefix.
            if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                playlist = getManagerPlaylist();
                // The adapter is created once, with this screen as its click and context listener;
                // later answers only swap its playlist.
                if (trackList.getAdapter() == null) {
                    trackList.setAdapter(new TrackListAdapter(AudioScreen.this, AudioScreen.this, AudioScreen.this, playlist, getRowLayout()));
                } else {
                    ((TrackListAdapter) trackList.getAdapter()).setPlaylist(playlist);
                }
            }
        }
    };

    /**
     * Every player broadcast refreshes the controls first, so the error text written afterwards is
     * not overwritten by the "no track" text that a stopped service produces.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateControls();
            if (intent.getAction().endsWith("broadcast.ERROR") && isServiceOnThisPlaylist()) {
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder around the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulled so the checks in playTrack and isServiceOnThisPlaylist stop using it.
            audioService = null;
        }
    };

    /**
     * Receivers and the binding live from onStart to onStop; broadcasts sent while stopped are
     * missed, and the controls catch up when the connection comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Only this screen's manager answers match, since the prefix carries the screen id.
        String prefix = P + getScreenId() + ".PlaylistManager.broadcast.";
        IntentFilter managerFilter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            managerFilter.addAction(prefix + b);
        }
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, managerFilter);
        IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_ERROR);
        // AudioService adds CATEGORY_DEFAULT to every broadcast, and a filter matches only intents
        // whose categories it all lists.
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        // AudioService.onBind reads the player type extra; BIND_AUTO_CREATE creates the service
        // when none is running.
        serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0), audioConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(managerReceiver);
        broadcastManager.unregisterReceiver(audioReceiver);
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // flag.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a lookup still running when the screen goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Everything the controls show or send depends on this: bound, a playlist on both sides, and
     * isSamePlaylist between them.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The controls show what the service plays when it plays this screen's playlist. */
    private void updateControls() {
        // When the service is not on this playlist the play button shows, the title reads "no
        // track" and both times are formatted from 0.
        boolean onThisPlaylist = isServiceOnThisPlaylist();
        boolean playing = onThisPlaylist && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(onThisPlaylist && !audioService.isStopped()
                ? audioService.getNowPlayingText() : getString(R.string.no_track));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(onThisPlaylist ? audioService.getCurrentPosition() : 0));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(onThisPlaylist ? audioService.getDuration() : 0));
        // Rows are rebound on every refresh, once the adapter exists.
        if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Ignored when unbound, with no playlist or with an index the playlist rejects.
     */
    private void playTrack(int index) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        // Clears any pending start, so that a playlist load finishing later cannot replace this
        // choice in onPlaylistLoaded.
        audioService.setStartPending(false);
        // No playlist id extra is sent, so onPlay uses the playlist just handed over; a paused
        // service resumes when the index is the current one.
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Override
    public void onTrackSelected(int position) {
        playTrack(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // A current index of -1 plays track 0; with no playlist, -1 is passed and playTrack
            // rejects it.
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
        } else if (isServiceOnThisPlaylist()) {
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the track-info entry, and the item id carries the row position so
            // onContextItemSelected can find the track.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is checked again because the playlist may have been replaced since the menu
        // opened.
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // Showing the dialog calls onPrepareDialog, which starts the lookup.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Kept so populateTrackInfoViews and prepareTrackInfoDialog can reach the views; it
            // stays null until the dialog is first created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, close)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the task, clears the pending item and removes the dialog, so the
            // next show creates it anew.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                    }
                    resetTrackInfo();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            populateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingItem != null) {
            lookUpTrackInfo(pendingItem);
        }
    }

    /** Starts the lookup that suits the track; the screen's helpers take each step's result. */
    private void lookUpTrackInfo(AudioItem item) {
        // Three lookups: remote statistics for a live stream, the asset's file descriptor for an
        // asset, and a fetch by URI for anything else.
        if (item.trackType.isLiveStream()) {
            if (item.uri.equals(lastBadHtml)) {
                // Posted rather than run inline, so it runs after onPrepareDialog returns.
                handler.post(newEmptyInfoRunnable(item));
                return;
            }
            RemoteMetadataTask task = new RemoteMetadataTask(newResultListener(item));
            metadataTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            LocalMetadataTask task = new LocalMetadataTask(newTrackInfoListener(item));
            metadataTask = task;
            try {
                // The asset path here is always the playlist folder, a slash and the item URI.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // No task runs when the asset cannot be opened, so the field is cleared before the
                // empty result is posted.
                metadataTask = null;
                handler.post(newEmptyInfoRunnable(item));
            }
        } else {
            MetadataFetchTask task = new MetadataFetchTask(newTrackInfoListener(item), newErrorRunnable());
            metadataTask = task;
            task.execute(item.uri);
        }
    }

    /** A live stream's statistics, as the stream lookup's helper hands them on. */
    void showTrackInfo(AudioItem item, AudioResult result) {
        // The progress dialog is removed first, and the lookup state cleared, before the result
        // dialog is built.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        resetTrackInfo();
        String eol = System.getProperty("line.separator");
        // With a song title the dialog title is item title, blank line, song title: "Radio" and
        // "Song" give "Radio", eol, eol, "Song"; without one it is the item title alone.
        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
        // Any nonzero status counts as online; the block has five lines: status, current and
        // unique listeners, peak, maximum, bitrate.
        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                + getString(R.string.metadata_bitrate, result.bitrate);
        // Empty strings hide the artist, album and year rows for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Fills the views when they already exist; on the first show they do not, and
        // onPrepareDialog fills them after onCreateDialog.
        populateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The lookup is over. */
    void resetTrackInfo() {
        // Clears the state only and does not cancel a running task.
        metadataTask = null;
        pendingItem = null;
    }

    /** Fills the dialog's views from the track-info fields; an empty field hides its row. */
    void populateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /**
     * Heading, divider line and text share one visibility; the text is set even while it is
     * hidden.
     */
    private void showRow(int heading, int line, int text, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
        trackInfoView.findViewById(text).setVisibility(visibility);
    }

    /** The dialog opens at its top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }
}
