/*
 * Robolectric tests of the Radio251590 screen, each run on a fresh ScreenDriver whose audio and
 * cache services stand in for the ones Android would bind. open() builds the screen with no intent
 * and drains the started services, so the playlist has loaded and any autoplay has begun before a
 * test looks. The tests drive the screen through rows, buttons and the context menu, then read the
 * result back from the shared AudioService instance. close() must run after each test so that the
 * driver's services and HTTP host don't reach into the next one.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Screen Radio251590: a .pls and an .m3u stream playlist expanded into three live streams. */
@RunWith(RobolectricTestRunner.class)
public class Radio251590Test {
    private ScreenDriver driver;
    private Radio251590 screen;

    @Before
    public void open() throws Exception {
        driver = new ScreenDriver();
        // A null intent is the fresh-start case, in which the first test expects stream 0 to start
        // playing on its own.
        screen = driver.open(Radio251590.class, null).get();
        // Loading the playlist and starting playback go through started services, which only run
        // when drain() feeds them to the driver's instances.
        driver.drain();
    }

    @After
    public void close() {
        driver.stop();
    }

    @Test
    public void showsItsStreamsAndPlaysTheFirstOnAFreshStart() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio251590_PlaylistManager.readStatus(screen));
        assertTrue(driver.audio.isPlaying());
        assertEquals(0, driver.audio.getPlaylist().getCurrentIndex());
        assertTrue(driver.audio.isStreaming());
    }

    @Test
    public void aFreshStartLeavesAnotherPlaylistPlaying() throws Exception {
        // Another screen plays its row 1 first, so the service already holds a different playlist
        // when the radio screen opens.
        Audio326861 sounds = driver.open(Audio326861.class, null).get();
        driver.row(sounds, 1).performClick();
        driver.drain();
        // the playlist loads before the player service answers the bind
        shadowOf(driver.app).declareActionUnbindable(AudioService.ACTION_START);
        Radio251590 radio = driver.open(Radio251590.class, null).get();
        driver.drain();
        // With the bind refused, the screen's private connection is never called, so the test
        // calls it by hand once the playlist has loaded, using the binder the driver's service
        // returns.
        Field connection = Radio251590.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(radio)).onServiceConnected(null, driver.audio.onBind(new Intent(AudioService.ACTION_START)));
        driver.drain();
        assertTrue(driver.audio.isPlaying());
        // The late answer to the bind must leave the other screen's track in place: "Tone" is that
        // screen's row 1.
        assertEquals("Tone", driver.audio.getCurrentItem().title);
    }

    @Test
    public void playsPausesAndStopsALiveStream() throws Exception {
        // Row 1 is the second of the three streams, whose now-playing text is checked next.
        driver.row(screen, 1).performClick();
        driver.drain();
        assertEquals("Placeholder Radio (backup)", driver.audio.getNowPlayingText());
        screen.findViewById(R.id.pause).performClick();
        driver.drain();
        assertTrue(driver.audio.isPaused());
        screen.findViewById(R.id.play).performClick();
        driver.drain();
        assertTrue(driver.audio.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        driver.drain();
        assertTrue(driver.audio.isStopped());
    }

    @Test
    public void theNotificationOpensTheScreenThatPlaysAndItPlaysOn() throws Exception {
        driver.row(screen, 1).performClick();
        driver.drain();
        // The notification holds a PendingIntent, and its shadow gives back the intent it wraps,
        // which is the one Android would deliver on a tap.
        Intent open = shadowOf(shadowOf(driver.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio251590.class.getName(), open.getComponent().getClassName());
        driver.open(Radio251590.class, open);
        driver.drain();
        // Opening the screen from the notification must keep the stream chosen above (index 1)
        // rather than restart at index 0 as a fresh start does.
        assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theStreamInfoDialogShowsTheHostsStats() throws Exception {
        driver.choose(screen, 0, 6);
        // The dialog comes from background work, so await() polls while it keeps running the main
        // thread and the services.
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Placeholder Song"));
        // The expected text is built from the app's own format string with 5 and 8, so a change in
        // the resource wording doesn't break the test.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_current_listeners, 5, 8)));
    }
}
