package com.mivorio.dev331365.app807481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import host.LocalHttpHost;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the app's services in the Robolectric host as Android would: bound, and started in turn. */
class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final LocalHttpHost host;

    ScreenDriver() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new LocalHttpHost(new File("stubs/www"), 8089);
        // every source is playable for ten seconds
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void playable(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Runs the services that were started, and what they start, until none is left. */
    @SuppressWarnings("unchecked")
    void drain() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (next.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || AudioService.ACTION_START.equals(next.getAction())) {
                continue; // recorded by bindService
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), next).create().handleIntent();
            }
        }
    }

    /** Waits for background work, running the main thread and the started services meanwhile. */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            drain();
            Thread.sleep(10);
        }
        drain();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    void stop() {
        host.stop();
        cache.onDestroy();
    }
}
