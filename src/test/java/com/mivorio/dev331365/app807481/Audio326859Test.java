/*
 * Drives screen Audio326859 under Robolectric the way a user would, through a ScreenDriver that
 * opens the activity and exposes the player, the cache and the app. Tests tap rows and buttons,
 * pick context-menu entries by number, and then check the player state, cached files, dialogs,
 * toasts, started intents and stored files. driver.await blocks until a condition holds, for steps
 * whose effect comes later. The list holds five rows in a fixed order, which the tests address by
 * position: 0 chime, 1 tone, 2 and 3 the episodes, 4 the live stream.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio326859 as a user drives it. Its list: chime (asset), tone (file), episodes 1 and 2, a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio326859Test {
    /**
     * The prefix of the remote track uris as the tests expect to see them, so the tone file is
     * HOST + audio/tone.wav.
     */
    static final String HOST = "http://localhost:8089/";
    private ScreenDriver driver;
    private ActivityController<Audio326859> controller;
    private Audio326859 screen;

    /**
     * Each test gets a freshly opened screen, and the driver is drained once before the test runs.
     */
    @Before
    public void open() throws Exception {
        driver = new ScreenDriver();
        controller = driver.open(Audio326859.class, null);
        screen = controller.get();
        driver.drain();
    }

    /**
     * Runs after every test, passed or failed, so the driver's state does not reach the next test.
     */
    @After
    public void close() {
        driver.stop();
    }

    /**
     * Lets the paused main looper run the work due within 50 ms, such as a dialog being dismissed,
     * and then drains the driver again.
     */
    private void frame() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        driver.drain();
    }

    private View row(int position) throws Exception {
        return driver.row(screen, position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns null when the row's context menu has no entry for that number, as the live-stream
     * check relies on.
     */
    private MenuItem contextItem(int position, int group) {
        return ScreenDriver.contextItem(screen, position, group);
    }

    /**
     * The number picks a context-menu entry; the tests use 6 for track info, 1 to 3 for ringtone,
     * notification and alarm, 4 for sharing, and 11, 12, 13 and 19 for the download entries.
     */
    private void choose(int position, int group) throws Exception {
        driver.choose(screen, position, group);
    }

    @Test
    public void showsItsTrackList() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows 0 and 2 are checked by title to confirm that the rows follow the playlist order.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() throws Exception {
        // One tap must start playback and update the title, total time, play and pause buttons and
        // row selection together; 0:10 is what TimeFormatter shows for any duration from 10000 to
        // 10999 ms.
        row(1).performClick();
        driver.drain();
        assertTrue(driver.audio.isPlaying());
        assertEquals("Tone", driver.audio.getCurrentItem().title);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void playPauseStopPreviousNextAndSeek() throws Exception {
        row(1).performClick();
        driver.drain();
        screen.findViewById(R.id.pause).performClick();
        driver.drain();
        assertTrue(driver.audio.isPaused());
        assertTrue(visible(R.id.play));

        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(3000);
        // The listener is called with fromUser true, the way a drag delivers it, because
        // setProgress reports its change as not from the user; 3000 ms then shows as 0:03.
        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged(screen.findViewById(R.id.seekbar), 3000, true);
        driver.drain();
        assertEquals(3000, driver.audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        driver.drain();
        assertTrue(driver.audio.isPlaying());

        // Next from Tone, row 1, lands on Episode 1, row 2, and Previous goes back, so playback
        // follows the list order while shuffle is off.
        screen.findViewById(R.id.next).performClick();
        driver.drain();
        assertEquals("Episode 1", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        driver.drain();
        assertEquals("Tone", driver.audio.getCurrentItem().title);

        // Stop is a menu action rather than a button; it must clear the title and bring back the
        // play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.drain();
        assertTrue(driver.audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        // The two indicators are switched on, and the screen is destroyed and opened anew before
        // playing, so shuffle and one-track repeat must have been stored rather than held by the
        // old screen. A single click on repeat already gives ONE_TRACK, as the toast shows.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        screen = driver.open(Audio326859.class, null).get();
        driver.drain();
        row(0).performClick();
        driver.drain();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, driver.audio.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
    }

    @Test
    public void shuffleHoldsOnTheRefreshedPlaylist() throws Exception {
        // Shuffle is switched on before a refresh replaces the playlist; after a tap and a Next,
        // the playlist in the player must still be shuffled.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        driver.drain();
        row(0).performClick();
        driver.drain();
        screen.findViewById(R.id.next).performClick();
        driver.drain();
        assertTrue(driver.audio.getPlaylist().shuffled);
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        choose(position, 6);
        driver.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theTrackInfoDialogShowsAnAssetsTagsAStreamsStatsOrAnError() throws Exception {
        // Tags registered for the data source "asset" are what the retriever returns when the
        // chime asset on row 0 is read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        AlertDialog asset = trackInfo(0);
        assertEquals("Bell Ringer", dialogText(asset, R.id.artist_text));
        assertEquals("An asset sound", dialogText(asset, R.id.description_text));
        asset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();

        // Row 4 is the live stream; its dialog must show the song title and a bitrate of 128 taken
        // from the stream's statistics.
        AlertDialog stream = trackInfo(4);
        assertTrue(dialogText(stream, R.id.title_text).endsWith("Placeholder Song"));
        assertTrue(dialogText(stream, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        stream.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();

        // An exception registered for the tone's uri with empty headers makes reading its tags
        // fail, and the screen must then show the unable-to-get-track-info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(HOST + "audio/tone.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        choose(1, 6);
        driver.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAssetsInfoFetchSurvivesARotationBeforeThePlaylistIsBack() throws Exception {
        // The info request starts and the activity is recreated before the playlist is back; the
        // new instance must still end up showing Chime's info.
        screen.onContextItemSelected(contextItem(0, 6));
        controller.recreate();
        screen = controller.get();
        // Android prepares the restored progress dialog as it restores the screen; Robolectric keeps no managed dialog
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        driver.await(() -> screen.showingTrackInfo);
        assertEquals("Chime", screen.trackInfoTitle);
    }

    private void canWriteSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op, which decides whether the system lets the app
        // write settings.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionFlow() throws Exception {
        // The device reports telephony and writing settings starts out refused, so choosing
        // ringtone must first show the permission request dialog.
        shadowOf(screen.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        // Accepting the request must open the system screen for managing write settings, started
        // for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // On return the op is allowed, so the screen must ask for storage write permission;
        // granting it and delivering the result for request code 1 lets the ringtone be set.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        driver.drain();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, notification and alarm go through without further prompts.
        choose(0, 2);
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatPlays() throws Exception {
        // Sharing row 1 from its menu sends ACTION_SEND with the track's uri in the text; sharing
        // from the options menu while Episode 1 plays must name it and its uri.
        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(HOST + "audio/tone.wav"));

        row(2).performClick();
        driver.drain();
        shadowOf(screen).clickMenuItem(R.id.share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 1") && text.contains(HOST + "audio/episode1.wav"));
    }

    @Test
    public void downloadsCancelsAndDeletesThroughTheContextMenu() throws Exception {
        assertNotNull(contextItem(1, 11));
        assertEquals(null, contextItem(4, 11)); // a live stream is not downloadable
        // Entry 12 downloads the tone, after which the cache lists it and its file exists; entry
        // 19 must remove both.
        choose(1, 12);
        String tone = HOST + "audio/tone.wav";
        assertTrue(driver.cache.isCached(tone));
        File file = new File(driver.cache.getFilePath(tone));
        assertTrue(file.exists());

        choose(1, 19);
        driver.await(() -> !driver.cache.isCached(tone));
        assertFalse(file.exists());

        // These choices bypass the driver, so Episode 1's download is left QUEUED; entry 13 must
        // then start a cancel intent with the episode's uri, after the download's own service
        // intent.
        screen.onContextItemSelected(contextItem(2, 12));
        assertEquals(CacheItem.CacheState.QUEUED, driver.cache.getItem(HOST + "audio/episode1.wav").state);
        screen.onContextItemSelected(contextItem(2, 13));
        shadowOf(driver.app).getNextStartedService(); // the download
        Intent cancel = shadowOf(driver.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(HOST + "audio/episode1.wav", cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWhenItsUriCannotBeReached() throws Exception {
        String tone = HOST + "audio/tone.wav";
        // The player fails on the remote uri, so playback can only succeed from the downloaded
        // file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tone), new IOException("offline"));
        choose(1, 11); // download, and play when complete
        assertTrue(driver.cache.isCached(tone));
        assertTrue(driver.audio.isPlaying());
        assertEquals("Tone", driver.audio.getCurrentItem().title);
    }

    @Test
    public void refreshesSavesOnStopAndReloadsOnRestart() throws Exception {
        // Refresh must start the manager's EXPAND action, and once the work is drained the stored
        // status must be SAVED.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(driver.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        driver.drain();
        assertEquals(PlaylistStatus.SAVED, Audio326859_PlaylistManager.getStatus(screen));

        // Stopping the screen must write Audio326859_playlist.json into the files directory.
        // Restarting must start the manager with a maximum age of 86400000 ms, which is 24 hours,
        // and the reload must bring back all five rows.
        controller.pause().stop();
        driver.drain();
        assertTrue(new File(screen.getFilesDir(), "Audio326859_playlist.json").isFile());
        controller.restart();
        assertEquals(86400000L, shadowOf(driver.app).peekNextStartedService()
                .getLongExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        driver.drain();
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
