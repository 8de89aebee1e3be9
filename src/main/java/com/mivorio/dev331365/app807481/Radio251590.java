/*
 * Shows a list of radio tracks and drives a bound AudioService with play, pause, stop and skip
 * intents, mirroring its state in the controls through local broadcasts. The playlist is built
 * from resource arrays or, when expandable, loaded or expanded by Radio251590_PlaylistManager,
 * which returns it through a static current playlist plus a broadcast. onStart binds both services
 * and registers receivers; onStop saves, unbinds and unregisters. Context menus lead to ringtone
 * setting behind permission prompts, sharing, cache downloads and a track info lookup started from
 * the progress dialog's onPrepareDialog. CacheSyncTask reconciles cache entries with files on disk
 * and the service's current track.
 */
package com.mivorio.dev331365.app807481;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as the adapter's listener for row
 * taps and row context menus, so user actions arrive through onClick, onTrackSelected,
 * onCreateTrackContextMenu or onContextItemSelected below.
 */
public class Radio251590 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener
{
    private static boolean flagEnabled = true;
    /**
     * isParentReachable delegates to this single static helper, passing this activity and the
     * fixed key "material".
     */
    private static MivorioActivity.ParentHelper sharedListener = new MivorioActivity.ParentHelper();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must match on
     * both sides, because a missing key comes back as null for strings, false for booleans and the
     * given default 0 for the scroll offset, which silently drops the restored state.
     */
    private static final String SAVED_BUNDLE_SHOWING = "ShowingTrackInfo";
    private static final String SAVED_BUNDLE_GETTING = "GettingTrackInfo";
    private static final String SAVED_BUNDLE_BAD_HTML = "LastBad7Html";
    private static final String SAVED_BUNDLE_TRACK_TITLE = "TrackInfoTitle";
    private static final String SAVED_BUNDLE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_BUNDLE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String SAVED_BUNDLE_TRACK_YEAR = "TrackInfoYear";
    private static final String SAVED_BUNDLE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_BUNDLE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_BUNDLE_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_BUNDLE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, and both skip that work while it is still
     * null because the dialog was never created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved across recreation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's sections; setTrackInfo writes them, the saved bundle
     * restores them, and an empty or null value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; set by the context menu, read by onPrepareDialog when
     * the progress dialog is shown, cleared by showTrackInfo or by cancelling. It is saved in the
     * bundle, so a restored progress dialog can start the lookup again when it is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once a result arrives.
     */
    MetadataTask currentTask;
    /**
     * URI of the last live stream whose lookup produced the empty result; isNewBadHtml compares
     * against it so that stream's info is shown at once without another remote lookup. It survives
     * recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio251590_PlaylistManager rather than straight from the
     * resource arrays; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start not opened from the notification; whichever of
     * onServiceConnected and refreshList first has both a playlist and the service consumes it, so
     * auto-play happens at most once per activity.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null until
     * onCreateOptionsMenu runs and whenever the refresh item has been removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it through updateRefreshItem.
     */
    private boolean refreshPending;
    /**
     * Whether the Refresh item stays in the options menu; set for expandable playlists and carried
     * through the saved bundle.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be filled and kept; onPrepareDialog only fills the view
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 marks the accent color as not yet looked up; onCreate replaces it from NavigationHelper,
     * and the share fallback passes it when asking for the app name.
     */
    int themeColor = -1;

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop or
     * onServiceDisconnected; together with serviceBinding it keeps onStart and playTrack from
     * binding twice.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheStatusListener trackTracker;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Request codes 1 to 3 double as pendingRequestType values and as runtime permission request
     * codes, so onRequestPermissionsResult can tell which sound type was asked for; 50 is the
     * activity request code for the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each once
     * and onPrepareDialog refreshes it whenever it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sound type and track index of a ringtone request waiting on a permission prompt; -1 in
     * either means nothing is pending, and the outcome paths reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Launch-intent extra holding a track index to play on start; onCreate copies it to
     * autoPlayIndex, with -1 when absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of one still on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Text and icon tint for the controls; applyToolbarColors overwrites baseColor when a color is
     * resolved and derives accentColor from it.
     */
    private int baseColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Visibility phase for the time text while paused; the blink runnable applies it and then
     * flips it.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and onPrepareDialog use it to defer dialog changes until the current
     * call has returned.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Explicit track to auto-play from the launch intent, -1 when none; it takes precedence over
     * playing track 0 and is reset once consumed.
     */
    private int autoPlayIndex = -1;

    /**
     * On connecting, stores the service, updates the controls, reconciles the service's playlist
     * with this activity's and then consumes any pending auto-play; the last two steps need a
     * playlist, so when none exists yet refreshList handles auto-play later.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service's binder must be a ServiceBinder; the instance taken from its reference
            // is the one the rest of this activity calls.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls reflect what the service is
            // already doing on this playlist.
            syncPlayerUi();

            // onStop stops the blinker, so a service left paused on this playlist resumes blinking
            // the time here.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Make sure the service and this activity work with the same playlist.

            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no tracks, so it receives ours without starting
                // playback; it holds the same playlist, so this activity adopts the service's
                // object and the adapter shows it; or it holds another playlist, which is left in
                // place.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service doesn't have a playlist, but we have one, so give it ours.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // It is the same playlist.  Adopt the service's copy so that both agree
                    // on the current track.

                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setStartPending(false);

                    // The adapter is handed the service's copy so row highlighting follows the
                    // service's current index; recyclerView is set in onCreate, which runs before
                    // the binding made in onStart.
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.
                            getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AUTO_PLAY_TRACK index from the launch intent takes precedence over
                // auto-play of the first track. Both are consumed here, so refreshList will not
                // play a second time. As there, auto-play must not interrupt other audio.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // For example, with the service stopped, an AUTO_PLAY_TRACK of 3 plays track 3;
                // with the service paused on this same playlist nothing plays and the user's pause
                // stands; either way both auto-play markers are cleared.
                if (autoPlayIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Auto-play is enabled, and we weren't restored from a saved
                    // state, so start playing the first track.

                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, so code that tests
            // audioService for null still reaches that instance.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its data files and then starts a CacheSyncTask;
     * a new task is started on every connection, and onStop cancels the current one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Called before the sync task is created, so the task's reads of the cache service
            // follow this setup.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio251590_cache.dat");

            // The task reaches the activity through its radio field and reads the playlist and
            // both service fields from its background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio251590.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackTracker = null;
        }
    };

    /**
     * Toggles the time text between visible and invisible on each tick, producing the blinking
     * shown while paused; startBlinking starts the scheduler and stopBlinking and onStop stop it.
     */
    private BlinkScheduler progressBlinker = new BlinkScheduler(new Runnable()
    {
        @Override
        public final void run()
        {
            // timeCurrentView is looked up lazily by setCurrentTimeText, so a tick may come before
            // it exists, and then nothing changes.
            if (timeCurrentView != null)
            {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                // blinkState starts false, so the first tick hides the text and sets it true, the
                // second shows it again, and so on; stopBlinking forces the text visible whatever
                // the phase.
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Posted from syncPlayerUi; each run re-posts itself one second later only while the
            // service reports playing, so a pause or stop ends the loop after the next tick.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given that value as is and
                    // the text falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    // With a seek bar present the loop is posted on the bar and the text-only
                    // branch below is skipped.
                    return;
                }

                // Without a seek bar only the time text is updated and the next tick is posted on
                // the time view.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Both buttons share one listener that switches on the button code, while back or an outside
     * touch goes to the cancel listener; callers use this to continue or clear a pending
     * permission request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share text for an item: the title followed by whichever of artist, album and year
     * are non-empty in parentheses, plus the URI when the item has a shareable one. For example
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a title
     * the URI alone is used, and a null item gives an empty string; the result is then wrapped in
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        // Build a text string that can be used to describe the currently playing track.

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                // First check the artist, album and year metadata fields to see what we have available.

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String info = itemTitle;
                // Separators are only placed between present fields, so no comma leads or trails:
                // album and year alone give "(Album, 1999)", year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the available metadata in parentheses after the title.

                    String metaText = info + " (";
                    if (hasArtist)
                    {
                        metaText += artist;
                        if (hasAlbum)
                        {
                            metaText += ", " + album;
                            if (hasYear)
                                metaText += ", " + year;
                        }
                        else if (hasYear)
                        {
                            metaText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metaText += album;
                        if (hasYear)
                            metaText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        metaText += year;
                    }

                    metaText += ")";

                    info = metaText;
                }
                // A shareable URI is appended after one space, so "Song (A)" is followed by a
                // space and the item's URI.
                if (item.hasShareableUri())
                    nowPlayingText = info + " " + item.uri;
                else
                    nowPlayingText = info;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        // Applied in every case, including the empty string left by a null item or by an item with
        // neither title nor URI.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays: a fresh
     * expander playlist with the current order and repeat off is published through the manager's
     * static setter, then the EXPAND intent carries the array ids, the save file name and the
     * save-after-expanding flag. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, with refresh progress shown meanwhile.
     */
    private void expandPlaylist()
    {
        // Explicit component intent whose action names the EXPAND request; the service is started
        // rather than bound, so nothing here waits for it.
        Intent intent = new Intent("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251590_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new
                Playlist.PlaylistExpander(this);
        expander.path = "Radio251590/radio_playlist_807481_331365_251590";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getPlaybackShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The intent carries no playlist, so the one built here is published through this static
        // slot before the service is started.
        Radio251590_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251590_track_files);
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251590_track_titles);
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251590_track_descriptions);
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251590_track_types);
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                "Radio251590_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress, or marks it pending if the menu is not built yet;
        // hideRefreshProgress undoes it on PLAYLIST_EXPANDED, an expansion error or onStop.
        updateRefreshItem();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row and, once both
     * playlist and service exist, consumes pending auto-play with the same rule as
     * onServiceConnected; it returns at once before onCreate has found the recycler view.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click, track and context
        // listener; later calls only swap the playlist, so the existing adapter and its state are
        // kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio251590));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row saved by savePlaybackState under "listIndex" in this activity's private
            // preferences; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }


        // If there is auto-play pending, start the player.

        if (playlist != null && audioService != null)
        {
            boolean isPlayingLastPlaylist;
            // Same rule as in onServiceConnected: play when the service is stopped, or paused on
            // another playlist. For example, if the service is playing other audio, nothing starts
            // but the markers are still cleared, so a later call does not try again.
            if (autoPlayIndex >= 0)
            {
                isPlayingLastPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingLastPlaylist))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                isPlayingLastPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingLastPlaylist))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Resolves the control color and tints the play, pause and stop icons and the title and time
     * text with it. -1 means no explicit color: the toolbar theme's text color is used if the
     * theme attribute resolves, otherwise baseColor keeps its previous value.
     */
    private void applyToolbarColors(int currentColor)
    {
        // Without an explicit color, use the text color of the toolbar theme, if there is one.

        if (currentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                baseColor = currentColor;
            }
        }
        else
        {
            baseColor = currentColor;
        }

        // accentColor starts equal to baseColor and is replaced by the toolbar theme's secondary
        // text color, computed from baseColor, when that theme exists.
        accentColor = baseColor;
        int accentTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (accentTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentTheme), baseColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(baseColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(baseColor);

        ImageView imageIcon = (ImageView) findViewById(R.id.stop);
        if (imageIcon != null)
            imageIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * App-wide audio settings file holding PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, the activity-private file holding listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev331365.app807481.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistOrder getPlaybackShuffleMode()
    {
        // Starts as SEQUENTIAL, which is the value returned; expanders and loaded playlists take
        // their order from here, and the shuffle indicator in onClick compares against it.
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist!= null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the text in statusText, which onSaveInstanceState stores and onCreate replays, and
     * which the Stopped and now-playing handlers compare with the no_track text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // The view is looked up lazily and cached; onStop and playTrack clear the cache, which
        // also makes syncPlayerUi set the title again.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Lazily finds and caches the time view; nothing clears this reference, so once found it is
     * kept for the activity's lifetime.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The activity's playlist and the service's playlist can be distinct objects, so the order is
     * set on both; it is then stored by enum name and committed synchronously before the optional
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
    {
        // Change the play order for our playlist and the service's playlist, and remember it.

        if (playlist != null)
            playlist.order = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.order = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, e.g. "SHUFFLE", so Enum.valueOf can turn it back into
                // the constant.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null and the indicator toggle passes a message, so only the
        // indicator raises a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Mirrors setPlaylistMode for the repeat mode: the service is told through setRepeatMode, the
     * local playlist gets the field, and the choice is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Change the repeat mode for the service and our playlist, and remember it.

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first that fails: external
     * storage mounted, a playlist present, a valid index with an item, not a live stream, and for
     * the ringtone type a device with telephony. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Checked first, so even an invalid index on an unmounted device reports the storage
        // message.
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (mediaMounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(Radio251590.this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE is refused there.
                        if (!hasTelephony() && ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Radio251590.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item travels as a parcelable extra, the same way
                            // onSaveInstanceState stores pendingItem.
                            Intent intent = new Intent(Radio251590.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio251590.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio251590.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio251590.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true;
     * from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(Radio251590.this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, reports its absence.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of a sound request after write-settings access: records the type and index, then
     * asks for storage write permission, first through a rationale dialog when the system says one
     * is due. The type doubles as the request code, so onRequestPermissionsResult finishes with
     * setAsRingtone for the stored index. If permission is already held, setAsRingtone runs at
     * once and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the pendingRequestType field, not the method
                                        // argument, since the listener runs after this method has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Radio251590.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    // default falls through to the negative case, so any button
                                    // other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio251590.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // It's permitted, we can go ahead and make the request.

            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_ALARM_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            }

            // Clean up variables.

            pendingRequestType = -1;
            // Reset after the direct call because no permission callback will arrive to clear
            // them.
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of a sound request when system settings cannot be written: after a confirmation,
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the outcome and, if allowed, continues with
     * requestRingtonePermission for the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app's entry on the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev331365.app807481"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; anything other than alarm,
     * notification or ringtone throws IllegalArgumentException, and the callers in this class pass
     * only those three.
     */
    private String ringtoneTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Saves the first fully visible row plus the playlist's player state name and current index
     * into this activity's private preferences; nothing is written before the layout manager
     * exists. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 is returned when no row is fully visible, for instance with an empty list or rows
            // taller than the list, so position 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the JSON file; as with expansion,
     * the playlist itself is passed through the static slot set just before the service starts.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.action.SAVE",
                null, this, Radio251590_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Radio251590_playlist.json");
        Radio251590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created lazily with empty text and LENGTH_SHORT; each message then resets the text
            // and shows the same Toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view is how refresh progress is shown; without a menu
     * item yet, the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and clears any pending request either way, so
     * a later menu build does not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Shows one of play and pause: pause only when the caller reports playing and the service is
     * on this playlist, play otherwise, so playback of another playlist leaves this screen showing
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean setPause = false;

        if (playing && isPlayingThisPlaylist())
            setPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (setPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (setPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml "u1",
     * "u2" gives true and "u1" gives false; null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newBadHtml = false;

        if (html != null && (!html.equals(lastBadHtml)))
            newBadHtml = true;

        return newBadHtml;
    }

    /**
     * Test used by the receivers, the controls and the previous/next handling: false when the
     * service or playlist is missing, otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the cached name to a path through the cache service and checks that the file
     * exists; null or empty names and a missing cache service give false. Called from
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Forces the time text visible after stopping the blinker, because the blinker may have
     * stopped in its hidden phase.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Zeroes the seek bar, looking it up first if onStop cleared it, and resets the time to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the controls in line with the service when it is on this playlist, and does nothing
     * otherwise. A prepared player gets the title, current time and, while playing, the
     * once-a-second progress loop; an unprepared one just shows 0:00. The play/pause buttons
     * follow the service in both cases.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isPrepared())
            {
                // The title is only set when the cached view reference is null, which holds before
                // first use, after onStop and after playTrack; otherwise the broadcasts keep it
                // current.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track and state
    // when it is playing the same playlist.
    private void setPlaylistOnService(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens; if the service holds no playlist,
        // the new one is set directly without copying any track or state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.ensureInitialized runs before matches, which compares the service's
                // playlist with the activity's previous one.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    // The service's playlist is neither the previous local one nor the same as the
                    // new one, so it belongs elsewhere and is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index if it still points at the service's current item;
                    // otherwise looks that item up in the new playlist, first by item then by URI.
                    // For example, if index 4 no longer holds the current item and its URI is at 2
                    // in the new playlist, index 2 is used; if nothing matches, -1 fails
                    // isValidIndex and the new playlist's index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service had a playlist, including when
                // its playlist matched the previous local one and no index was carried.
                newPlaylist.playerState = audioService.getState();
            }
            // playerType is set to 3 at each hand-over in this class, the same value sent in the
            // intents' PLAYER_TYPE extras.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Final step of the info lookup, reached from the metadata listeners or directly for a
     * known-bad stream: clears the task and pending item at once, so cancelling or saving state no
     * longer sees a lookup in progress, then posts the dialog swap to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // Fresh info starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog only fills the view while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // showTrackInfo always calls removeDialog before showDialog, so the progress
                    // dialog never stays up under the info dialog. A live stream whose lookup
                    // found no statistics is not asked again.
                    if (isNewBadHtml(item.uri) && item.trackType.isLiveStream() && result == AudioResult.empty())
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the lookup result. With a non-empty result the
     * title gets the stream's song title after a blank line, and the stream section lists online
     * or offline status, current and unique listeners, peak listeners, maximum listeners and
     * bitrate, one per line. Artist, album and year are cleared in both branches, so those
     * sections stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, AudioResult result)
    {
        String shoutcastText;
        if (result != null && result != AudioResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title keeps the item title alone; otherwise "Station" becomes
            // "Station", two line separators, then "Current Song".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // status 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds; 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. PLAYLIST_LOADED installs the
     * result and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.action.LOAD",
                null, this, Radio251590_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME",
                "Radio251590_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Routes the control buttons by view id; play, pause and stop go to the service through
     * intents, while previous and next only go to the service when it is on this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        Intent serviceIntent;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the service this playlist first and starts at the playlist's current
                // index, 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        Radio251590.this, audioService.getClass());
                int initialTrack = 0;

                if (playlist != null)
                    initialTrack = playlist.getCurrentIndex();

                // The index goes in TRACK_INDEX and the player type in PLAYER_TYPE, the same
                // extras the download-and-play intent uses.
                serviceIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", initialTrack);
                serviceIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Radio251590.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getStopAction(), null,
                        Radio251590.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays something else, previous only moves this playlist's cursor
            // and redraws the list, so the next Play starts from the new position; next below
            // works the same way.
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Radio251590.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio251590.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null,
                        Radio251590.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio251590.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE based on
            // getPlaybackShuffleMode and reports the new state in a toast.
            Playlist.PlaylistOrder currentMode = getPlaybackShuffleMode();

            if (currentMode == Playlist.PlaylistOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (Playlist.RepeatMode.OFF)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedListener.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio251590_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indexes from the adapter are ignored before playTrack.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a track: moves the playlist's cursor, takes the item from the adapter, hands the
     * playlist to the service and sends PLAY with the index. Nothing is sent when the adapter has
     * no item for that index or the service is not yet known, though the cursor has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.
                getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPending(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, Radio251590.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX",
                    trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes the following syncPlayerUi write the new
            // track's title.
            trackTitleView = null;

            // If not bound yet, the play intent itself is used for binding and serviceBinding is
            // set so onStart does not bind a second time.
            if (!serviceBound)
            {
                // onServiceConnected will finish setting up the player once the service is bound.

                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the track index and its group id
     * selects the action; with Menu.FIRST equal to 1 the groups are 6 for track info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share, matching the cases in onContextItemSelected. Feature
     * flags gate the sound and share entries, and the cache entries in groups 11 to 19 appear only
     * for downloadable items that are not live streams.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index adds nothing, not even a header.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony as well as the flag, matching the check setAsRingtone makes
            // before starting the service.
            if (ringtoneEnabled && hasTelephony())
                menu.add(Menu.FIRST, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);

            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
            {
                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_seek_to_start);
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Result of the write-settings screen, request code 50: permission is rechecked with
     * canWriteSettings instead of reading resultCode, and if granted the stored request continues
     * into requestRingtonePermission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            boolean systemWriteAllowed = canWriteSettings();

            if (systemWriteAllowed)
            {
                if (pendingRequestType != -1 &&
                        pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Performs the action for a context menu entry; the group id selects the action and the item
     * id carries the track index set in onCreateTrackContextMenu. Handled groups return true even
     * when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();    // The track index
        // Entries without a track index belong to other menus and go to the superclass.
        if (menuId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info only records the item and shows the progress dialog; the lookup itself
            // starts in onPrepareDialog when that dialog is prepared.
            case 6:    // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 1:    // Ringtone
            {
                if (ringtoneEnabled)
                {
                    // A sound type first needs write-settings access, then storage write
                    // permission; the two request methods chain through onActivityResult and
                    // onRequestPermissionsResult.
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, menuId);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, menuId);
                }
                return true;
            }
            case 2:    // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, menuId);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, menuId);
                }
                return true;
            }
            case 3:    // Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, menuId);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, menuId);
                }
                return true;
            }
            case 4:    // Share
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuId);

                        if (currentItem != null)
                        {
                            // Share text is built for the selected row, not for what the service
                            // plays.
                            String nowPlayingText = buildNowPlayingText(currentItem);

                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                        NavigationHelper.getAppName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            case 11:    // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(menuId);
                    if (audioItem2 != null && audioItem2.isDownloadable() &&
                            !audioItem2.trackType.isLiveStream())    // Can cache?
                    {
                        // The two PendingIntents get separate request codes from
                        // NotificationIdGenerator; PendingIntents for the same component that
                        // differ only in extras count as equal, so distinct codes keep this
                        // track's intent from reusing another's extras.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem2.title;

                        // Handed to the cache service with the download; it carries the track
                        // index, player type, playlist id, manager action prefix, title when
                        // non-empty, and a PendingIntent that loads this playlist's JSON file.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev331365.app807481.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", menuId);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251590_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app807481.extra.TITLE",
                                    trackTitle);

                        // Lets the service reload this playlist if it is no longer loaded.

                        Intent playlistLoadIntent =
                                Radio251590_PlaylistManager.createLoadIntent(this,
                                        "Radio251590_playlist.json");
                        autoPlayIntent.putExtra(
                                "com.mivorio.dev331365.app807481.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, notificationId,
                                autoPlayIntent, 0);

                        if (autoplayPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a DOWNLOAD intent with FROM_URI, AUTOPLAY and the play
                            // PendingIntent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem2.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev331365.app807481.extra.FROM_URI",
                                        audioItem2.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev331365.app807481.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12:    // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(menuId);
                    if (audioItem2 != null && audioItem2.isDownloadable() &&
                            !audioItem2.trackType.isLiveStream())    // Can cache?
                    {
                        // Plain download without auto-play, directly or by intent as for group 11.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem2.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI",
                                audioItem2.uri);
                        cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13:    // Cancel download
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem2 = playlist.getItem(menuId);
                    if (audioItem2 != null)
                    {
                        audioCacheService.cancelDownload(audioItem2.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            // Groups 14 and 15 both play the row's track through playTrack.
            case 15:    // Play
            {
                playTrack(menuId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:    // Pause
            {
                // Pause and stop only act when the row is the current track of the playlist the
                // service holds, so the menu cannot pause or stop other audio.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setStartPending(false);

                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, Radio251590.this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            }
            case 17:    // Stop
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setStartPending(false);

                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, Radio251590.this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            }
            case 18:    // Reset progress
            {
                // Seek-to-start rewinds the service when the row is its current track and clears
                // the stored progress in the cache; for any other row only the stored progress is
                // cleared, which needs the cache service. The list redraws only if something was
                // reset.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId))
                    {
                        audioService.playerType = 3;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(menuId), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(menuId), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19:    // Remove from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(menuId);
                    if (audioItem2 != null)
                    {
                        // Deletion uses the bound cache service when present, otherwise a DELETE
                        // intent with the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem2.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev331365.app807481.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI",
                                audioItem2.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the activity in a fixed order: toolbar, control stub, buttons and list first, then
     * saved state, then the launch intent, and last the playlist, because building the playlist
     * calls refreshList, which needs the list, and the auto-play flags must be settled before it
     * runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251590_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio_controls layout; NO_ID as inflated id leaves the
            // inflated root's own id in place, and a null inflate result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up while still -1.
        if (themeColor == -1)
            themeColor = NavigationHelper.getAccentColor(this);

        boolean savedShowTrackInfo = false;

        if (savedInstanceState != null)
        {
            savedShowTrackInfo = savedInstanceState.getBoolean(SAVED_BUNDLE_SHOWING);
            showingTrackInfo = savedShowTrackInfo;

            lastBadHtml = savedInstanceState.getString(SAVED_BUNDLE_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVED_BUNDLE_GETTING);

            // A saved pending lookup counts as a shown info dialog, so the playlist load below
            // gets the same maximum age as for a restored dialog.
            if (pendingItem != null)
                savedShowTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(SAVED_BUNDLE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_BUNDLE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_BUNDLE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_BUNDLE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_BUNDLE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_BUNDLE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_BUNDLE_SCROLL_Y, 0);

            // A saved status text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString(SAVED_BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean(SAVED_BUNDLE_REFRESH_PENDING);
            needRefresh = savedInstanceState.getBoolean(SAVED_BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_BUNDLE_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent has no AUTO_PLAY_TRACK extra.
            autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only auto-play on a fresh start that didn't come from the notification.

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, nothing new is started; the running
        // job's broadcast installs the playlist, so playlist stays null until then.
        if (!Radio251590_PlaylistManager.isLoadingOrExpanding(this))    // No work in progress?
        {
            // Decides between loading or expanding through the manager and building directly from
            // the track arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251590_track_types, R.array.Radio251590_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist.  Unless a track info dialog is being restored,
                // a saved playlist older than 24 hours is refreshed.

                needRefresh = true;

                long maxAgeMilliseconds = 0;

                if (!showingTrackInfo && !savedShowTrackInfo)
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;

                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, which then shows the list.
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // No playlist expansion necessary, build the playlist from the resources.

                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio251590/radio_playlist_807481_331365_251590";
                expander = expander.addTracks(this, R.array.Radio251590_track_files,
                        R.array.Radio251590_track_titles,
                        R.array.Radio251590_track_descriptions,
                        R.array.Radio251590_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.order = getPlaybackShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The directly built playlist is shown at once; refreshList also covers auto-play
                // if the service connected first.
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // A playlist load or expansion is already in progress.

            if (savedInstanceState == null)
            {
                // A fresh start during a running job still has to decide whether the playlist is
                // expandable; a restored one already read both flags from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251590_track_types, R.array.Radio251590_track_files);
            }

            // Refresh progress is shown for a running expansion but not for a plain load.
            if (Radio251590_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors for the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; other ids go to the superclass. The info dialog's contents
     * are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog
                        // so it is not restored; without a running task the dialog just closes.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = pd;

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Builds the options menu: the share item becomes an always-shown action with an icon when
     * shareActionVisible is set and is removed otherwise; the refresh item is kept only when
     * needRefresh, and a pending progress request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the Share item from the menu if it shouldn't be shown.
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                updateRefreshItem();
            }
        }
        else
        {
            // Clearing refreshItem makes updateRefreshItem fall back to marking progress pending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a flag; false is passed here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding and receivers were
     * handled in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled items, including the two shuffle entries, which do not
     * set handled, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            // Repeat choices apply only while a playlist exists and raise no toast.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            Radio251590.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // Saves the scroll row and playback state first, then rebuilds the playlist through
            // the manager.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Share text prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder and appending a shareable URI; otherwise it uses the playlist's
            // current item, and finally the app name, wrapped in listening_to.
            case R.id.share:
            {
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String mainText = audioService.getNowPlayingText();

                    if (mainText != null && mainText.length() > 0 &&
                            !mainText.equals(
                                    getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, mainText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        // A space separates text and URI only when there is text; a URI alone is
                        // shared bare.
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            NavigationHelper.getAppName(this,
                                    themeColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Saves the scroll row and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Refreshes the two managed dialogs when they are shown. For the info dialog each section's
     * heading, line and text are shown together when the field has text and hidden together
     * otherwise. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null)
                {
                    String title = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    trackTitle.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.
                        findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.
                        findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.
                        findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.
                        findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.
                        findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.

                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the text has been laid out; a
                            // scroll before layout would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The lookup depends on the item: live streams use RemoteMetadataTask unless their URI
            // is the remembered bad one, asset tracks read the asset through LocalMetadataTask,
            // and other tracks go to MetadataFetchTask with the URI. Each listener ends in
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // Get Shoutcast metadata, unless this stream's metadata is already known to be bad.

                    if (!isNewBadHtml(item.uri))
                    {
                        // A stream already known to yield the empty result is shown with that
                        // result at once.
                        showTrackInfo(item, AudioResult.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataListener listener =
                                new MetadataListener()
                                {
                                    @Override
                                    public void onMetadataResult(AudioResult result)
                                    {
                                        showTrackInfo(item, result);
                                    }
                                };

                        RemoteMetadataTask rmt = new RemoteMetadataTask(listener);
                        currentTask = rmt;
                        rmt.execute(new String[] {item.uri});
                    }
                }
                else
                {
                    // Get ID3 metadata from the asset or the file.

                    pendingItem = item;

                    MetadataListener streamListener =
                            new MetadataListener()
                            {
                                @Override
                                public void onMetadataResult(AudioResult result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };

                    if (item.isAsset())
                    {
                        LocalMetadataTask lmt = new LocalMetadataTask(streamListener);
                        currentTask = lmt;

                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            // Asset names are joined to a non-empty playlist folder, so folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; openFd throws
                            // IOException for a missing asset and for a compressed one.
                            lmt.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException io)
                        {
                            // A failed open still ends in the info dialog, showing the item's own
                            // title and description with the empty result.
                            io.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        MetadataFetchTask mft = new MetadataFetchTask(streamListener);
                        currentTask = mft;
                        mft.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Nothing to look up, so remove the progress dialog.

                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // With no pending item the progress dialog is removed after this
                            // prepare call returns.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request; the request code is the sound type stored earlier,
     * and the track comes from pendingTrackIndex. A denial or empty result does nothing, and both
     * pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case REQUEST_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear the pending request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Radio251590_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and status text. The scroll offset is read from
     * the live view only while the info dialog is showing; otherwise the key is left out and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(SAVED_BUNDLE_GETTING, pendingItem);

        outState.putString(SAVED_BUNDLE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_BUNDLE_SHOWING, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_BUNDLE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_BUNDLE_TRACK_TITLE, trackInfoTitle);
        outState.putString(SAVED_BUNDLE_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_BUNDLE_TRACK_ARTIST, trackInfoArtist);
        outState.putString(SAVED_BUNDLE_TRACK_YEAR, trackInfoYear);
        outState.putString(SAVED_BUNDLE_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_BUNDLE_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_BUNDLE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(SAVED_BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVED_BUNDLE_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent unless already bound or binding, binds the cache
     * service, registers the three local receivers if not registered, then syncs the controls.
     * onStop undoes each registration, so a start after a stop registers fresh receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent(
                    "com.mivorio.dev331365.app807481.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding has no in-progress flag, so only cacheBound guards it.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Receives the service's state, now-playing text, position, track and error
            // broadcasts; LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app807481.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev331365.app807481.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Called here as well because the service may already be bound and the views may have been
        // cleared in onStop.
        syncPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, stops the blinker, unbinds both services, unregisters the
     * receivers, drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && (!Radio251590_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Started again by onServiceConnected when the service is still paused on this playlist.
        if (progressBlinker != null)
            progressBlinker.stop();

        if (serviceBound || serviceBinding)
        {
            this.unbindService(serviceConnection);
            // Both flags are cleared, so the next onStart binds again; a bind still pending is
            // unbound too.
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next syncPlayerUi rewrites the title and resetProgress looks the seek bar
        // up again.
        trackTitleView = null;
        seekBar = null;

        // Stop showing refresh progress while stopped.

        hideRefreshProgress();
    }

    /**
     * -1 means the swatch has no primary color; then only the text color is applied to the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // Only apply a custom color if one was provided
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the controls in line with the service's broadcasts, ignoring them while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.STATE");

                intent.getIntExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows the new title and the pause button and resets the time
                    // before any position arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        Radio251590.this.updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                    {
                        resetProgress();

                        Radio251590.this.updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(
                                        R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        syncPlayerUi();

                        Radio251590.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position visible but blinking.
                    case Paused:
                    {
                        Radio251590.this.updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // A state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                if (seekBar != null)
                {
                    // A missing position extra reads as 0 and is formatted like any other
                    // position.
                    position = intent.getIntExtra("com.mivorio.dev331365.app807481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev331365.app807481.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitleString = intent.getStringExtra(
                        "com.mivorio.dev331365.app807481.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // clears the title instead, unless the title already shows no_track.
                if (newTitleString == null || newTitleString.length() == 0)
                {
                    newTitleString = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the title instead of showing the new text.

                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                    {
                        newTitleString = "";
                    }
                }

                setTrackTitle(newTitleString);
            }
            else if ("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev331365.app807481.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev331365.app807481.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs playlists produced by the manager and follows up on its results: a failed load
     * falls back to expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local playlist is replaced, because it compares the
                // service's playlist with the old local one; it is only true when audioService is
                // non-null, which the later dereference relies on.
                boolean stopPlaying = false;

                // If the service has no playlist or the same one, it gets the new playlist.

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        stopPlaying = true;
                }

                // An installed playlist gets repeat OFF and the current order, whatever the saved
                // file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaybackShuffleMode();

                Playlist newPlaylist =
                        Radio251590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // setPlaylistOnService copies the service's current track and state onto the
                    // new playlist; the explicit setPlaylist below repeats the hand-over when the
                    // service had none or the same one.
                    setPlaylistOnService(playlist);
                    refreshList();

                    savePlaylist();

                    if (stopPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls and the paused blink are refreshed because the service may now
                    // be on this playlist.
                    syncPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                boolean stopPlaying = false;

                // If the service has no playlist or the same one, it gets the new playlist.

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        stopPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaybackShuffleMode();

                Playlist newPlaylist =
                        Radio251590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    setPlaylistOnService(playlist);
                    refreshList();

                    if (stopPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends whether or not a playlist was available.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action))
            {
            }
            else if ("com.mivorio.dev331365.app807481.Radio251590.PlaylistManager.broadcast.ERROR".
                    equals(action))
            {
                String temp = intent.getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS");

                if (temp != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws for
                    // anything else; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's record of each playlist track with the device in the
     * background. Cached entries whose file is gone or whose storage is unavailable lose the
     * cached flag; DOWNLOADED entries gain it if the file exists, otherwise go back to NONE. With
     * the audio service known it also starts queued downloads while online, marks stale PLAYING or
     * STREAMING entries STOPPED and mirrors the service's state for its current track. The result
     * tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; the task reads the activity's state through it.
         */
        Radio251590 radio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean dirty = false;

            if (radio.playlist != null && radio.audioCacheService != null)
            {
                String key;
                AudioItem item;
                // Read once per run: without storage every cached entry is unflagged and
                // downloaded ones return to NONE; offline, queued entries are not started.
                boolean keepCached = DeviceState.isStorageAvailable();
                boolean downloadQueued = DeviceState.isOnline();

                if (radio.audioService != null)
                {
                    boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(
                            radio.audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(); isCurrentTrack is only acted on together with
                    // isCurrentPlaylist.
                    AudioItem serviceAudioItem = isCurrentPlaylist
                        ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = radio.playlist.size();
                    int i;
                    for (i = 0; i < count; i++)
                    {
                        // Checked per track so onStop's cancel ends the loop early.
                        if (isCancelled())
                            break;

                        item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceAudioItem);

                            if (radio.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);

                                if (cacheItem.cached)
                                {
                                    // For example, a cached entry on a device with storage but
                                    // whose file was deleted is unflagged and marks the list
                                    // dirty.
                                    if (!(keepCached && radio.isCachedFileAvailable(cacheItem.cachedPath)))
                                    {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is flagged as cached only if its file is
                                    // present; either way the entry changed, so dirty is set.
                                    if (keepCached && radio.isCachedFileAvailable(cacheItem.cachedPath))
                                    {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only when online and only for
                                // downloadable, non-live items.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // An entry still marked PLAYING or STREAMING for a track the
                                    // service is not playing is reset to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // Marked as playing, but it isn't the service's current track.

                                        if (!isCurrentPlaylist || !isCurrentTrack)
                                        {
                                            radio.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }

                            // Only playing and paused are mirrored; a stopped service leaves the
                            // current track's entry as it is.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // Mirror the service's state for the current track.

                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; play states and queued
                    // downloads are left untouched.
                    int count = radio.playlist.size();
                    int i;
                    for (i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            key = item.uri;
                            if (radio.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);

                                if (cacheItem.cached)
                                {
                                    if (!(keepCached && radio.isCachedFileAvailable(cacheItem.cachedPath)))
                                    {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && radio.isCachedFileAvailable(cacheItem.cachedPath))
                                        radio.audioCacheService.setItemFlag(key, true);
                                    else
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * Redraws the list only when the pass changed an entry.
         */
        @Override
        protected final void onPostExecute(Boolean dirty)
        {
            if (!isCancelled())
            {
                if (dirty && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
