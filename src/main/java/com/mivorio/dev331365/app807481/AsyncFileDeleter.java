/*
 * Deletes the file at one path on AsyncTask's background thread. It then hands File.delete's
 * boolean to the DeleteCallback from onPostExecute, on the main thread.
 */
package com.mivorio.dev331365.app807481;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, so further paths are ignored, and executing with no path at all
        // throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
