/*
 * Plays the tracks of a playlist that a screen hands over, one MediaPlayer per track, and reports
 * each change through local broadcasts. Screens bind to read its state and hand over a playlist,
 * then send PLAY, PAUSE, STOP, NEXT or PREVIOUS intents that onStartCommand routes. Every track
 * goes through play, which builds a new player, prepares it asynchronously and keeps the service
 * in the foreground with a notification; onPrepared starts it, onCompletion advances, and onError
 * stops with an error broadcast. A PLAY for a playlist it does not hold fires the supplied load
 * intent and waits, and the playlist managers call the static hooks, which reach the running
 * service through a static reference on the main thread.
 */
package com.mivorio.dev331365.app807481;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it, on Android's MediaPlayer, and tells the
 * screens what it does through local broadcasts. Bound with audio.action.START; started with the
 * actions it hands out.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * play moves to Preparing, onPrepared to Playing, pause to Paused and a matching PLAY back to
     * Playing; stop and fail return to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev331365.app807481.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so the static hooks reach the running service or
     * nothing.
     */
    private static volatile AudioService instance;
    /**
     * The hooks post here so that the service's state is changed on the main thread, like the
     * player callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The player type of the screen that hands the playlist, as in the PLAYER_TYPE extra. */
    public int playerType;

    /**
     * setPlaylist keeps the screen's own object, so index changes made here are seen through the
     * screen's reference too.
     */
    private Playlist playlist;
    /**
     * Null when no track is loaded; play releases it and builds a new one for each track.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Notification title, set only by a PLAY carrying the TITLE extra and kept across tracks.
     */
    private String title;
    /** A PLAY for a playlist that is not here yet waits for it to be loaded. */
    private boolean startPending;
    /**
     * The playlist id and index of a waiting PLAY; an index of -1 later means the current track,
     * or the first.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and startForeground needs this channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so it never clears a newer instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding intent without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when the playlist actually moved; at the end nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a service killed by the system is not restarted.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Waits when the intent names a playlist other than the one held: e.g. id "b" while "a" is
        // held sets startPending, stores "b" and the index, and fires the load intent.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // the playlist is not here: its manager loads it, and onPlaylistLoaded starts the track
            startPending = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                // With no load intent the start stays pending until onPlaylistLoaded sees a
                // matching id; a cancelled intent drops it.
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                startPending = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Resumes the paused player when no index is given or the index is the current one: paused
        // on 3, PLAY with 3 resumes, PLAY with 4 calls play(4).
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Without an index, plays the current track or, when the current index is -1, track 0.
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        // An invalid index leaves state and player untouched.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Folder "music" and URI "a.mp3" give "music/a.mp3"; with a null or empty folder
                // the URI is the path.
                String path = (playlist.folder != null && !"".equals(playlist.folder)) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed right after setDataSource has taken the descriptor, offset and length.
                fd.close();
            } else {
                // a track that the screens' cache file holds as downloaded plays from its file
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                player.setDataSource(cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri);
            }
            // State, track and text broadcasts and the foreground notification go out before
            // prepareAsync; playback begins later in onPrepared.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A data source that cannot be opened or set ends in fail, as a player error does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player is started.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist decide whether another track follows; otherwise playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // Read before the player is released, so the message can name the track; with no track the
        // name is empty.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, item != null ? item.title : "")));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification up while paused.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Seeks only while a track is playing or paused.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every change is broadcast with the state's name and the current player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // The screens' filters list CATEGORY_DEFAULT, so every broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification of the playing track; it opens the screen that plays. */
    private Notification buildNotification() {
        // Requires a playlist: reopens its owner screen, or the app's launch intent when no owner
        // is named; with neither, the notification has no content intent.
        Intent open = playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent content = open == null ? null : PendingIntent.getActivity(this, 0,
                open.putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title != null && !title.isEmpty() ? title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    /** Called by the playlist managers when a playlist was loaded: a pending start on it goes on. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Acts only when a start is pending and the loaded playlist's id equals the
                // awaited one; otherwise the load is ignored.
                AudioService service = instance;
                if (service != null && service.startPending && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.startPending = false;
                    service.playlist = loaded;
                    // The pending index, or the loaded playlist's current index, or 0 when that is
                    // -1.
                    service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the playlist as it was before it was expanded: when it
     * is the one playing, the clients are told that the tracks behind the current one changed.
     */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Broadcasts only when the expanded playlist is the one this service holds.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(unexpanded)) {
                    service.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * playTrack clears it when a screen hands over a playlist itself.
     */
    public void setStartPending(boolean startPending) {
        this.startPending = startPending;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // With no playlist: sequential order and repeat off.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return state != PlaybackState.Stopped && item != null && item.trackType.isLiveStream();
    }

    public int getCurrentPosition() {
        // Both times are -1 while no track is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * The action getters return the fixed action names that onStartCommand routes.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
