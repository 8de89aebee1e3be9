/*
 * Exercises AudioService without a UI. setUp builds a three-track playlist A, B, C whose URIs
 * ShadowMediaPlayer knows as 10-second media, creates the service with a START intent and hands it
 * the playlist. Tests send play, pause, stop, next and previous intents straight to
 * onStartCommand, idle the main looper, and read both the service's getters and the local
 * broadcasts it sent, with each STATE extra recorded in order in states. A track's end is reached
 * by advancing Robolectric's clock past the 10 s duration.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev331365.app807481.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the STATE extra of each broadcast, in arrival order, so tests can assert the exact
     * sequence.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
            if (intent.hasExtra(P + "extra.STATE")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        String[] uris = {"http://localhost:8089/audio/a.wav", "http://localhost:8089/audio/b.wav", "http://localhost:8089/audio/c.wav"};
        for (String uri : uris) {
            // Duration 10000 ms and no preparation delay, so preparing completes as soon as the
            // looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        playlist = new Playlist.PlaylistExpander("Audio326859/list", "Title")
                .expand(uris, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Built with the START action and created but not started; the tests deliver each command
        // themselves.
        service = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.onDestroy();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // An index of -1 sends the intent with no TRACK_INDEX extra, as the pause, stop, next and
        // previous calls do.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        // Exactly two states, Preparing then Playing, after one play with the looper idled.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // seekTo is called directly, and the idle then delivers the POSITION_CHANGED broadcast
        // checked below.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        Intent position = received.stream().filter(i -> i.getAction().endsWith("POSITION_CHANGED")).findFirst().get();
        assertEquals(4000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));

        // Playing the same track after a pause ends in Playing, with the playlist index still 1.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states.get(states.size() - 1));
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("A", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Advancing 11 s runs past the 10 s track, so completion fires; with ONE_TRACK the same
        // track A plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of track C, index 2 and the last, stops the service.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of C wraps to A and playback goes on.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableSourceReportsAnError() {
        // This URI has no media info registered, unlike the three in setUp, so the player cannot
        // open it.
        service.setPlaylist(new Playlist.PlaylistExpander("x/y", "T").expand(new String[] {"http://localhost:8089/none.wav"},
                new String[] {"None"}, new String[] {""}, new String[] {"file"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error is the last broadcast, and its message names the track by its title, None.
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play None", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(service.isPlaying());
    }
}
