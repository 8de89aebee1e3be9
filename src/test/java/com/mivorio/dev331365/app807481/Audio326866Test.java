/*
 * Drives screen Audio326866 through a ScreenDriver the way a user would. Each test opens the
 * activity in open, acts on its views or context menu, and calls driver.drain before reading
 * state; close stops the driver. Assertions read the list adapter, the playlist status from
 * Audio326866_PlaylistManager, the player exposed as driver.audio and the cache as driver.cache,
 * so each test covers the screen together with the services behind it. The feed must yield two
 * rows, Episode 1 and Episode 2.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio326866, a podcast feed expanded into its two episodes, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio326866Test {
    /**
     * First episode's remote URI; the cache and metadata lookups below are keyed on this exact
     * string.
     */
    private static final String EPISODE1 = "http://localhost:8089/audio/episode1.wav";
    private ScreenDriver driver;
    private ActivityController<Audio326866> controller;
    private Audio326866 screen;

    @Before
    public void open() throws Exception {
        driver = new ScreenDriver();
        controller = driver.open(Audio326866.class, null);
        screen = controller.get();
        driver.drain();
    }

    @After
    public void close() {
        driver.stop();
    }

    private int listSize() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void itsFeedIsExpandedSavedAndReloadedOnRestart() throws Exception {
        assertEquals(2, listSize());
        assertEquals(PlaylistStatus.SAVED, Audio326866_PlaylistManager.getStatus(screen));
        // The saved playlist must exist under this name in the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio326866_playlist.json").isFile());
        // Pausing and stopping before restart takes the activity through the stop and restart path
        // instead of a fresh create.
        controller.pause().stop();
        driver.drain();
        controller.restart();
        // peekNextStartedService leaves the intent in Robolectric's started-service queue, unlike
        // getNextStartedService, so this only checks that a LOAD request was started.
        assertTrue(shadowOf(driver.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        driver.drain();
        assertEquals(PlaylistStatus.SAVED, Audio326866_PlaylistManager.getStatus(screen));
        assertEquals(2, listSize());
    }

    @Test
    public void aTapPlaysAndTheControlsSeekShuffleAndRepeat() throws Exception {
        driver.row(screen, 0).performClick();
        driver.drain();
        assertTrue(driver.audio.isPlaying());
        assertEquals("Episode 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        driver.drain();
        assertTrue(driver.audio.isPaused());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would, so progress
        // 2000 must become player position 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        driver.drain();
        assertEquals(2000, driver.audio.getCurrentPosition());

        screen.findViewById(R.id.next).performClick();
        driver.drain();
        assertEquals("Episode 2", driver.audio.getCurrentItem().title);

        // Shuffle and repeat are checked right after the click with no drain, so the toast and the
        // player's order and mode must change on the click itself.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, driver.audio.getPlaylistOrder());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
    }

    @Test
    public void theTrackInfoDialogShowsARemoteFilesTags() throws Exception {
        // The shadow looks metadata up by data source, so this key, the URI with an empty header
        // map, has to equal the source the screen's retriever is given, or the album would not
        // show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        // Context-menu item 6 on row 0; the dialog appears asynchronously, hence the await.
        driver.choose(screen, 0, 6);
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Placeholder Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("Episode 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheContextMenu() throws Exception {
        driver.choose(screen, 0, 12);
        assertTrue(driver.cache.isCached(EPISODE1));
        File file = new File(driver.cache.getFilePath(EPISODE1));
        driver.choose(screen, 0, 19);
        driver.await(() -> !file.exists());

        // Row 1's items are fed to onContextItemSelected directly, 12 and then 13 back to back, so
        // the second arrives while the first's work may still be pending.
        screen.onContextItemSelected(ScreenDriver.contextItem(screen, 1, 12));
        screen.onContextItemSelected(ScreenDriver.contextItem(screen, 1, 13));
        // The first started service is popped and dropped so that the one after it, started by
        // item 13, can be checked as a cancel.
        shadowOf(driver.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(driver.app).getNextStartedService().getAction());
        // After the cancel the second episode is not cached.
        assertFalse(driver.cache.isCached("http://localhost:8089/audio/episode2.wav"));
    }
}
