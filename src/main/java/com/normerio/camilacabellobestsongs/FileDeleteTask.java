/*
 * Deletes paths off the main thread through AsyncTask and reports one combined result on the main
 * thread through DeleteCallback.
 */
package com.normerio.camilacabellobestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread, then tells its callback on the main thread
 * whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried even after a failure; with no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a callback the result is dropped.
        if (callback != null)
            callback.onResult(success);
    }
}
