/*
 * Tests AudioCacheService by calling its onStartCommand with the intents the screens send, then
 * running by hand whichever service it started (FileDownloader, AudioCacheSaver or
 * AudioCacheLoader) through runNext. Robolectric only records started services, so none of them
 * runs until a test pops its intent. The main looper is idled after each step so
 * LocalBroadcastManager delivers the broadcasts, which the receiver shortens to their last segment
 * in cacheBroadcasts. A LocalHttpHost serves stub files for downloads, and one test adds its own
 * slow HttpServer to cancel a transfer midway.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import host.LocalHttpHost;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven by intents as the screens send them, with the services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.mivorio.dev331365.app807481.";
    private static final String TONE = "http://localhost:8089/audio/tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> cacheBroadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the part after the broadcast prefix, so the action ending in
            // AudioCache.broadcast.DOWNLOADED is stored as DOWNLOADED and tests match on the short
            // name.
            cacheBroadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private LocalHttpHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new LocalHttpHost(new File("stubs/www"), 8089);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built with create only; the tests call onStartCommand themselves instead of going
        // through startService.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        // Clears the registration for audio_cache.dat, the same call savesLoadsAndMergesCacheFiles
        // makes before building a new service on that file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host.stop();
    }

    private void send(String action, Intent extras) {
        // startId 1 is passed every time; the idle afterwards delivers the local broadcasts the
        // call queued, since LocalBroadcastManager posts them to the main looper rather than
        // sending them inline.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtras(extras), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service that was started, if it is of that class, and returns its intent. */
    @SuppressWarnings("unchecked")
    private Intent runNext(Class<? extends IntentService> service) {
        // getNextStartedService removes the intent from the queue, so a mismatched one is dropped
        // here, not left for the next call.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(service.getName())) {
            return null;
        }
        // handleIntent runs onHandleIntent on the test thread, so the service's work is done when
        // this returns, and the idle then delivers its broadcasts.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so broadcasts from background work get through; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent download(String uri) {
        return new Intent().putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        // Request code 7, immutable; the service is expected to fire this after the download,
        // which Robolectric records as a started PLAY service.
        PendingIntent autoplay = PendingIntent.getService(app, 7,
                new Intent(P + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        send("DOWNLOAD", download(TONE).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // Before the downloader runs, the item is only QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TONE).state);
        runNext(FileDownloader.class);

        CacheItem item = cache.getItem(TONE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(cache.isCached(TONE));
        File file = new File(cache.getFilePath(TONE));
        // Compares with the source file's length to show the whole body was written.
        assertEquals(new File("stubs/www/audio/tone.wav").length(), file.length());
        assertTrue(cacheBroadcasts.contains("DOWNLOADED"));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

        // A second request for a cached track answers ALREADY_IN_CACHE and starts no downloader.
        send("DOWNLOAD", download(TONE));
        assertTrue(cacheBroadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download, no notification

        send("DELETE", download(TONE));
        // Deletion finishes after the send returns, so the test polls for the DELETED broadcast
        // before checking the file.
        await(() -> cacheBroadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TONE));
    }

    @Test
    public void aFailingFetchARefusedTypeOrAServerErrorMarksTheItemError() {
        // Three URIs that must each fail, one per cause in the test name; the item ends in ERROR
        // every time and is never cached.
        for (String uri : new String[] {"http://localhost:8089/audio/missing.wav", "http://localhost:8089/7.html", "http://localhost:1/a.wav"}) {
            send("DOWNLOAD", download(uri));
            runNext(FileDownloader.class);
            // The URI is the assertion message, so a failure names the case.
            assertEquals(uri, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
        }
        assertTrue(cacheBroadcasts.contains("ERROR"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final CountDownLatch firstPart = new CountDownLatch(1);
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, read back when building the URI.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/big.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Announces 8 << 20 bytes (8 MiB) but writes only 3 << 20 before pausing, so the
            // client is mid-body when the cancel arrives; the 3 MiB plus the later 5 MiB make up
            // the declared 8.
            exchange.sendResponseHeaders(200, 8 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                firstPart.countDown();
                // Holds the rest back for at most 10 seconds, so a stuck test still ends.
                rest.await(10, TimeUnit.SECONDS);
                out.write(new byte[5 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        try {
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/big.wav";
            send("DOWNLOAD", download(uri));
            Intent request = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            // onHandleIntent runs on its own thread so the test thread stays free to queue another
            // download and cancel while the transfer blocks.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // Waits until the first 3 MiB are sent, so the cancel meets a running download, not a
            // queued one.
            assertTrue(firstPart.await(10, TimeUnit.SECONDS));
            send("DOWNLOAD", download(TONE)); // queued behind the running download
            Intent queued = shadowOf(app).getNextStartedService();
            // The cancel goes out as a started FileDownloader intent with ACTION_CANCEL.
            cache.cancelDownload(uri);
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            // Handing the cancel to onStartCommand while the worker is still reading is how the
            // running download sees it; startId 3 follows the two downloads.
            downloader.onStartCommand(cancel, 0, 3);
            // Releases the server so its handler finishes or fails writing to the closed
            // connection.
            rest.countDown();
            worker.join(10000);
            // The tone download queued behind the cancelled one must still run to DOWNLOADED, as
            // the last assert checks.
            downloader.onHandleIntent(queued);
            downloader.onHandleIntent(cancel); // the cancel's turn in the queue, after the downloads
            downloader.onDestroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            // The partial file at the request's TO_PATH extra must be gone, not only the cache
            // entry marked.
            assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TONE).state);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void aCancelWithoutExtrasIsTaken() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Passes as long as a bare ACTION_CANCEL intent with no extras is accepted without
        // throwing.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        downloader.onDestroy();
    }

    @Test
    public void aTrackDownloadedBeforeTheFirstCacheFileIsChosenIsKept() {
        send("DOWNLOAD", download(TONE));
        runNext(FileDownloader.class);
        // Choosing the cache file after a download, when that file does not exist yet, must not
        // drop the entry already held.
        cache.switchFile("audio_cache.dat");
        assertEquals("FILE_NOT_FOUND", loaderResult());
        assertTrue(cache.isCached(TONE));
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        cache.switchFile("audio_cache.dat");
        assertEquals("FILE_NOT_FOUND", loaderResult());
        send("DOWNLOAD", download(TONE));
        runNext(FileDownloader.class);
        send("SAVE_CACHE", new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runNext(AudioCacheSaver.class);
        assertTrue(cacheBroadcasts.contains("SAVED"));

        // a new service reads the file back
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.onDestroy();
        // On a fresh service the saved entry is absent until the loader runs, then present.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchFile("audio_cache.dat");
        assertFalse(cache.isCached(TONE));
        assertEquals("LOADED", loaderResult());
        assertTrue(cache.isCached(TONE));

        // another screen's cache file, merged into the current one and deleted
        String episode = "http://localhost:8089/audio/episode1.wav";
        // A map saved under another screen's file name, which prefetch then merges into the
        // current cache.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached(episode, true);
        other.setPath(episode, "/somewhere/episode1.wav");
        other.save(app, "Audio326859_cache.dat");
        // The merge goes through AudioCacheLoader and keeps TONE alongside the new episode.
        cache.prefetch("Audio326859_cache.dat");
        assertEquals("LOADED", loaderResult());
        assertTrue(cache.isCached(episode));
        assertTrue(cache.isCached(TONE));
        // The merged file is deleted in the background, so the test polls; afterwards a notfound_
        // flag for that name is set in the AudioCacheService preferences.
        await(() -> !app.getFileStreamPath("Audio326859_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio326859_cache.dat", false));
    }

    /**
     * Registers a receiver for the next loader run only, so broadcasts from earlier runs are not
     * counted; runNext idles the looper before the receiver is removed, which delivers them in
     * time. Returns the first result, or null if the next started service was not a loader or sent
     * nothing.
     */
    private String loaderResult() {
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCacheLoader.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring((P + "AudioCacheLoader.broadcast.").length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        runNext(AudioCacheLoader.class);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return results.isEmpty() ? null : results.get(0);
    }
}
