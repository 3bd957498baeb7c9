/*
 * Deletes files in the background with AsyncTask and passes one combined flag to an optional
 * callback on the main thread.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was
 * deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no paths are given, so an empty call reports failure; the compound &=
        // still tries the remaining paths after one fails.
        boolean deleted = paths != null && paths.length > 0;
        if (paths != null) {
            for (String path : paths) {
                deleted &= path != null && new File(path).delete();
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result != null && result);
        }
    }
}
