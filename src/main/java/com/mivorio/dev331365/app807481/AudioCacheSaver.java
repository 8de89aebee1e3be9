/*
 * Writes the in-memory map that AudioCacheService holds for a file name back to that app-private
 * file, one intent at a time on IntentService's worker thread, and reports by local broadcast. The
 * service stays in the foreground for its whole lifetime, and AudioCacheUpdater calls the same
 * static startForeground.
 */
package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, and
 * answers SAVED, CANCELLED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev331365.app807481.";
    static final String EXTRA_FILENAME = P + "extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it shows the cache's notification while it writes. */
    static void startForeground(Service service) {
        // Posts the notification on the audio_cache channel with the system download icon, using
        // the same notification id whichever service calls it.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(file);
        // Starts as ERROR, which stands when no map is registered for the name or when the write
        // throws.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, file);
                // CANCELLED still means the file was written; it only records that onDestroy ran
                // during the save.
                result = cancelled ? "CANCELLED" : "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, file));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
