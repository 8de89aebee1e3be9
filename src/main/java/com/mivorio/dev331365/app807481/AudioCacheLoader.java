/*
 * Runs one load per intent, in arrival order, on IntentService's worker thread. The map is read
 * from the app's private file and registered with AudioCacheService unless onDestroy has run in
 * the meantime. The outcome goes out as a local broadcast whose action is the prefix followed by
 * the result word.
 */
package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name, and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.mivorio.dev331365.app807481.";
    static final String EXTRA_FILENAME = P + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, file);
            // Checked only after the load, so a map read while the service was shutting down is
            // dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is answered as
            // FILE_NOT_FOUND, never as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, file)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
