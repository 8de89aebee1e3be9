package com.mivorio.dev331365.app807481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import host.LocalHttpHost;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the app's services in the Robolectric host as Android would: bound, and started in turn. */
class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final LocalHttpHost host;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    ScreenDriver() throws IOException {
        // External storage reports mounted, so the app finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 8089 is fixed, so a second live driver would fail to bind it until stop() frees it.
        host = new LocalHttpHost(new File("stubs/www"), 8089);
        // every source is playable for ten seconds; asset descriptors are known as "asset"
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With SILENT, a player call made in a state MediaPlayer doesn't allow is ignored instead
        // of failing the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
        // The services are only created here. Their onStartCommand runs later, from drain(), once
        // per started intent.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind with this ACTION_START intent returns the binder of the audio instance above, not
        // that of a new service.
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        // The cache service is bound with a plain explicit intent, and its binder is taken with a
        // null intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Opens a screen as Android does; stop() destroys it. */
    <A extends Activity> ActivityController<A> open(Class<A> screenClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<A> screen = Robolectric.buildActivity(screenClass, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Runs the services that were started, and what they start, until none is left. */
    @SuppressWarnings("unchecked")
    void drain() throws Exception {
        // The loop is capped at 100 rounds, so services that keep starting each other can't hang a
        // test. Past the cap it simply returns.
        for (int i = 0; i < 100; i++) {
            // Idling first makes any startService calls posted to the main thread happen before
            // the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            // && binds tighter than ||: the skipped intents are a cache intent without an action,
            // or any intent with ACTION_START.
            if (next.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || AudioService.ACTION_START.equals(next.getAction())) {
                continue; // recorded by bindService
            } else if (name.equals(AudioService.class.getName())) {
                // Every delivery passes flags 0 and start id 1.
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                // Any other service is taken to be an IntentService, built fresh for this one
                // intent. handleIntent() runs its work on the test thread before it is destroyed.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), next).create().handleIntent().destroy();
            }
        }
    }

    /** Lets the screen lay out its list, and returns the row of a track. */
    View row(Activity screen, int position) throws Exception {
        // Fifty milliseconds of main-looper time let the RecyclerView lay out. The position must
        // be a row it has bound, since otherwise findViewHolderForAdapterPosition gives null and
        // this throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drain();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of a track's context menu in that group, or null when the menu does not offer it. */
    static <S extends Activity & TrackListAdapter.TrackContextListener> MenuItem contextItem(S screen, int position, int group) {
        // ContextMenuBuilder gives a real menu that the screen fills as it would for a long press,
        // without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in the group wins.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    <S extends Activity & TrackListAdapter.TrackContextListener> void choose(S screen, int position, int group) throws Exception {
        // When contextItem finds no item, null is passed on to the screen as is.
        screen.onContextItemSelected(contextItem(screen, position, group));
        drain();
    }

    /** Waits for background work, running the main thread and the started services meanwhile. */
    void await(BooleanSupplier done) throws Exception {
        // This waits up to 300 rounds of drain and 10 ms sleep, about 3 s. The sleep lets
        // background threads progress, since drain() only runs the main thread.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            drain();
            Thread.sleep(10);
        }
        // A last drain delivers results posted during the final sleep before the check.
        drain();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Destroys the screens and services, so that nothing of this test answers a later one's broadcasts. */
    void stop() {
        try {
            for (ActivityController<?> screen : screens) {
                screen.close();
            }
        } finally {
            // In finally, the services and host are shut down even if closing a screen throws.
            audio.onDestroy();
            cache.onDestroy();
            // The registration is static and so outlives this driver; null is set so the next test
            // doesn't start with this one's cache.
            AudioCacheService.registerCache("audio_cache.dat", null);
            host.stop();
        }
    }
}
