/*
 * Runs the same user-level checks on three screens, Audio326861, Audio326862 and Audio326869,
 * through ParameterizedRobolectricTestRunner, so every test executes once per screen class. Each
 * screen is opened through ScreenDriver and drained before the test. Every screen must show three
 * rows, where row 1 is a track titled Tone. The track-info test then reaches the dialog for rows 0
 * and 2 and an error toast for row 1.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screens Audio326861, Audio326862 and Audio326869 as a user drives them: an asset, a remote file, a live stream. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The name pattern puts the screen class in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio326861.class}, {Audio326862.class}, {Audio326869.class}});
    }

    private final Class<? extends AudioScreen> screenClass;
    private ScreenDriver driver;
    private AudioScreen screen;

    public AudioScreenTest(Class<? extends AudioScreen> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        driver = new ScreenDriver();
        screen = driver.open(screenClass, null).get();
        driver.drain();
    }

    @After
    public void close() {
        driver.stop();
    }

    @Test
    public void showsItsListAndATapPlaysWithTheControlsFollowing() throws Exception {
        // Every screen lists three rows.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        driver.row(screen, 1).performClick();
        driver.drain();
        assertTrue(driver.audio.isPlaying());
        assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // After play the pause button is shown, and after pause the play button, so the controls
        // follow the player state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        driver.drain();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private AlertDialog trackInfo(int position) throws Exception {
        screen.removeDialog(2); // Robolectric's showDialog prepares a managed dialog only when it creates it
        driver.choose(screen, position, 6);
        // Waits for both the screen's showingTrackInfo flag and an AlertDialog, since the latest
        // dialog alone could be one left from an earlier row.
        driver.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theTrackInfoDialogShowsTagsStatsOrAnError() throws Exception {
        // Row 0's metadata is keyed on the data source "asset", so the year set here is what its
        // dialog must show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AlertDialog asset = trackInfo(0);
        assertEquals("1999", text(asset, R.id.year_text));
        asset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.drain();

        // Row 2 shows stream stats: the title ends with the song name and the stats text contains
        // the peak-listeners string formatted with 12.
        AlertDialog stream = trackInfo(2);
        assertTrue(text(stream, R.id.title_text).endsWith("Placeholder Song"));
        assertTrue(text(stream, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_peak_listeners, 12)));
        stream.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.drain();

        // Makes the retriever throw for row 1's remote URI with an empty header map, so its track
        // info fails and the screen shows the unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/audio/tone.wav",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        driver.choose(screen, 1, 6);
        driver.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
