/*
 * Deletes one file on the AsyncTask's background thread, then passes the result of File.delete to
 * the callback on the main thread. Only the first path passed to execute is used.
 */
package com.pelridex.soundaryalahari;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    CacheFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
