/*
 * Robolectric tests for the three metadata tasks. RemoteMetadataTask reads stream stats pages
 * served by local HTTP hosts, LocalMetadataTask reads tags through an asset's file descriptor, and
 * MetadataFetchTask reads tags from a remote URI or runs a failure action. Each task is executed,
 * then finish waits for its background work and idles the main looper so its callbacks run. A
 * Recorder keeps whichever callback fired last for the assertions. Tag values are staged on
 * ShadowMediaMetadataRetriever under the same DataSource key the task will use.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import host.LocalHttpHost;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalHttpHost host;

    @Before
    public void startHost() throws Exception {
        // A fresh host on port 8089 is started for each test and stopped in stopHost, which frees
        // the port for the next test.
        host = new LocalHttpHost(new File("stubs/www"), 8089);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * get() blocks until doInBackground ends, but onPostExecute is posted to the main looper, so
     * the listener hears the result only once that looper is idled.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Implements both listener types so one helper serves every task. Each callback overwrites
     * result, so only the last call is seen, and an error is stored as its text and code joined by
     * a space.
     */
    private static class Recorder implements RemoteMetadataTask.ItemResultListener, TrackInfoListener {
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onResult(AudioResult r) {
            result.set(r);
        }

        @Override
        public void onError(String html, int code) {
            result.set(html + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            result.set(info);
        }
    }

    /**
     * Runs a RemoteMetadataTask to completion and returns what it reported: an AudioResult, an
     * error string, or null if no callback ran.
     */
    private Object streamInfo(String streamUri) throws Exception {
        Recorder recorder = new Recorder();
        RemoteMetadataTask task = new RemoteMetadataTask(recorder);
        task.execute(streamUri);
        finish(task);
        return recorder.result.get();
    }

    @Test
    public void readsALiveStreamsStatsPage() throws Exception {
        // The live page served on port 8089 yields every field asserted below.
        AudioResult online = (AudioResult) streamInfo("http://localhost:8089/stream/live");
        assertEquals(5, online.currentListeners);
        assertEquals(1, online.status);
        assertEquals(12, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(8, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Placeholder Song", online.getSongTitle());

        // Port 0 lets each extra host take a free port, which is read back with getPort.
        LocalHttpHost offlineHost = new LocalHttpHost(new File("src/test/resources/hosts/offline"), 0);
        LocalHttpHost homepageHost = new LocalHttpHost(new File("src/test/resources/hosts/homepage"), 0);
        try {
            AudioResult offline = (AudioResult) streamInfo("http://localhost:" + offlineHost.getPort() + "/live");
            assertEquals(0, offline.status);
            assertEquals("", offline.getSongTitle());
            // a page that is not stats names the stream, so that the screen stops asking it
            String notStats = "http://localhost:" + homepageHost.getPort() + "/live";
            // The error text is the requested URI and its code is -1, so the expected value is
            // rebuilt from notStats.
            assertEquals(notStats + " -1", streamInfo(notStats));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the two ports held.
            offlineHost.stop();
            homepageHost.stop();
        }
        // Nothing listens on port 1, so the connection fails, and that failure is reported with
        // code -2 rather than -1.
        assertEquals("http://localhost:1/live -2", streamInfo("http://localhost:1/live"));
    }

    @Test
    public void readsAnAssetsTagsThroughItsDescriptor() throws Exception {
        // Every file descriptor maps to the key "asset". The empty descriptor made next and the
        // one opened from the asset therefore share one DataSource, and with it the staged tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Recorder recorder = new Recorder();
        LocalMetadataTask task = new LocalMetadataTask(recorder);
        task.execute(context.getAssets().openFd("Audio326859/chime.wav"));
        finish(task);
        TrackInfo info = (TrackInfo) recorder.result.get();
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void readsARemoteFilesTagsOrRunsTheFailureAction() throws Exception {
        String uri = "http://localhost:8089/audio/tone.wav";
        // The source key is the URI with an empty header map; the task must set its source the
        // same way for the staged artist to come back.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        Recorder recorder = new Recorder();
        // A one-element array lets the lambdas change the flag.
        final boolean[] failed = {false};
        MetadataFetchTask task = new MetadataFetchTask(recorder, () -> failed[0] = true);
        task.execute(uri);
        finish(task);
        assertEquals("Tone Artist", ((TrackInfo) recorder.result.get()).artist);

        String missing = "http://localhost:8089/audio/missing.wav";
        // The retriever throws for this source, so the task must run the failure action and never
        // call the listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Recorder none = new Recorder();
        task = new MetadataFetchTask(none, () -> failed[0] = true);
        task.execute(missing);
        finish(task);
        assertTrue(failed[0]);
        assertNull(none.result.get());
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        final AudioResult[] reported = {null};
        RemoteMetadataTask task = new RemoteMetadataTask(result -> reported[0] = result);
        // Cancelled before execute, so get() throws the CancellationException that is caught
        // below, and the listener is never told.
        task.cancel(true);
        task.execute("http://localhost:8089/stream/live");
        try {
            task.get();
        } catch (java.util.concurrent.CancellationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reported[0]);

        // without an item listener, a result that could not be had is the empty one
        task = new RemoteMetadataTask(result -> reported[0] = result);
        // The lambda supplies only the result callback, so the failed connection comes back
        // through it as the very AudioResult.empty() instance, checked by identity.
        task.execute("http://localhost:1/live");
        finish(task);
        assertSame(AudioResult.empty(), reported[0]);
    }
}
