/*
 * Base for background metadata lookups: a subclass supplies doInBackground, and onPostExecute
 * hands the result to the listener on the main thread.
 */
package com.mivorio.dev331365.app807481;

import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, AudioResult> {
    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (listener != null) {
            // A null result is swapped for AudioResult.empty(), so the listener never receives
            // null; with no listener the result is dropped.
            listener.onMetadataResult(result != null ? result : AudioResult.empty());
        }
    }
}
