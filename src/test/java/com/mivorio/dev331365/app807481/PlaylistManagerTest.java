/*
 * Parameterized Robolectric tests run the same save, load, expand and cancel checks against each
 * of the six playlist manager services. Each action is an intent whose action name is built from
 * the service's prefix, plus extras keyed under EXTRA. run creates the service and calls its
 * onHandleIntent through reflection on the test thread, so the job is done when run returns.
 * Results are read two ways: the STATUS string the service stores in shared preferences named
 * after the prefix, and the local broadcasts collected by a receiver registered for the five
 * broadcast actions. The current playlist is set and read through each manager's static accessors.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import host.LocalHttpHost;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The six playlist managers, started with intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev331365.app807481.";
    /**
     * Extra keys share one name space across all six managers, unlike actions and broadcasts,
     * which carry each manager's id.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * name = "{1}" labels each run with the id given second in its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {Audio326859_PlaylistManager.class, "Audio326859"}, {Audio326861_PlaylistManager.class, "Audio326861"},
            {Audio326862_PlaylistManager.class, "Audio326862"}, {Audio326866_PlaylistManager.class, "Audio326866"},
            {Audio326869_PlaylistManager.class, "Audio326869"}, {Radio251590_PlaylistManager.class, "Radio251590"},
        });
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private LocalHttpHost host;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass, String id) {
        this.managerClass = managerClass;
        // For id Audio326859 the prefix is P + "Audio326859.PlaylistManager.", so a load action
        // reads ...Audio326859.PlaylistManager.action.LOAD.
        this.prefix = P + id + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        host = new LocalHttpHost(new File("stubs/www"), 8089);
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, so lastBroadcast can see any of them.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Intents that carry the default category still match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.stop();
    }

    private void run(String action, Intent extras) throws Exception {
        Intent intent = new Intent(prefix + "action." + action, null, context, managerClass).putExtras(extras);
        // create() runs only onCreate and never onStartCommand, so the worker thread never gets
        // this intent; onHandleIntent is called directly instead.
        IntentService service = Robolectric.buildService(managerClass, intent).create().get();
        // onHandleIntent is declared protected in IntentService, so it is looked up there and
        // opened for the call; invoke dispatches to the manager's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Local broadcasts sent during the job are delivered through the main looper, so it is
        // idled before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        service.onDestroy();
    }

    private String status() {
        // The preferences name is the prefix without its trailing dot, for example
        // ...Audio326859.PlaylistManager; the result is null if no status was stored.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private String lastBroadcast() {
        // Cuts off the prefix and "broadcast." to leave the short name, such as PLAYLIST_SAVED; it
        // throws if nothing was received.
        return received.get(received.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method set = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        // The accessors are static, so invoke gets null as its target.
        set.invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        Method get = managerClass.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void savesLoadsAndExpands() throws Exception {
        // Saves the four-track screen playlist to list.json.
        setCurrentPlaylist(PlaylistTest.screenPlaylist(context));
        run("SAVE", file("list.json"));
        assertEquals("SAVED", status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        // Cleared first, so the four items counted below must come from the file.
        setCurrentPlaylist(null);
        run("LOAD", file("list.json"));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // The loaded broadcast carries the playlist id that screenPlaylist set as its path.
        assertEquals("Audio326859/playlist_807481_331365_326859", received.get(received.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(4, currentPlaylist().size());

        // Sleeping 5 ms makes the saved file older than the 1 ms max age passed next, so the load
        // is judged STALE and nothing is loaded.
        Thread.sleep(5);
        run("LOAD", file("list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // A missing file gives NOT_FOUND both as the stored status and as the STATUS extra of the
        // last broadcast.
        run("LOAD", file("missing.json"));
        assertEquals("NOT_FOUND", status());
        assertEquals("NOT_FOUND", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // a file that holds no saved playlist fails the read, and the load ends
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes());
        run("LOAD", file("broken.json"));
        assertEquals("ERROR_LOADING", status());
        assertEquals("ERROR_LOADING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // as a screen's expandPlaylist: an empty playlist and the four arrays
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(context);
        pending.path = "Audio326859/playlist_807481_331365_326859";
        setCurrentPlaylist(pending.build());
        // Cleared so that received.get(0) is this job's first broadcast. PLAYLIST_EXPANDED must
        // come before PLAYLIST_SAVED, because SAVE_AFTER_EXPANDING is set.
        received.clear();
        run("EXPAND", file("expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio326859_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio326859_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio326859_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio326859_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // 10 is the length of "broadcast.", the same cut that lastBroadcast makes.
        assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().substring(prefix.length() + 10));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());
        Playlist expanded = currentPlaylist();
        // Five items, one more than screenPlaylist builds from the same arrays with addTracks.
        assertEquals(5, expanded.size());
        assertEquals("Episode 2", expanded.getItem(3).title);
        // The save after expanding wrote expanded.json to the same files directory that
        // getFilesDir returns.
        assertTrue(new File(context.getFilesDir(), "expanded.json").isFile());
    }

    @Test
    public void aCancelStopsTheNextJob() throws Exception {
        // Only CANCEL goes through onStartCommand. The LOAD that follows is handed straight to
        // onHandleIntent, and it must end as CANCELLED_LOADING with an ERROR broadcast instead of
        // the NOT_FOUND its missing file would otherwise give.
        Intent cancel = new Intent(prefix + "action.CANCEL", null, context, managerClass);
        IntentService service = Robolectric.buildService(managerClass, cancel).create().get();
        service.onStartCommand(cancel, 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent(prefix + "action.LOAD").putExtras(file("missing.json")));
        shadowOf(Looper.getMainLooper()).idle();
        service.onDestroy();
        assertEquals("CANCELLED_LOADING", status());
        assertEquals("ERROR", lastBroadcast());
    }
}
