/*
 * Runs one file delete on an AsyncTask thread and hands the result to the callback on the main
 * thread.
 */
package com.evsalix.wimbojuxsumaku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path off the main thread and reports back on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
