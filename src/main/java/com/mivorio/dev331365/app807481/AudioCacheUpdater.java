/*
 * Records one finished download in a cache file on the worker thread. The map registered with
 * AudioCacheService is used when there is one, so the live copy and its status callback see the
 * change. Otherwise the file is loaded, or a new map is started if the file does not exist. The
 * map is then saved, and the broadcast carries all of the request's extras.
 */
package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), and answers SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev331365.app807481.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; the save below creates it with this
                    // single entry.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and cached are set before setStatus, so a status callback already sees both.
            map.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, file);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
