package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background for the track info dialog. Params
 * are Object because some screens call execute on a raw reference, which passes an Object[].
 * The result reaches the callback on the main thread: INFO with the record, ERROR when the work
 * failed (an exception or a null result), CANCELED with null when the task was cancelled.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, TrackMetadata> {

    /** How a task ended. */
    public enum ResultCode {
        INFO, ERROR, CANCELED
    }

    /** Receives a task's outcome on the main thread. */
    public interface InfoCallback {
        /** The result is null unless resultCode is INFO. */
        void onResult(TrackMetadata result, ResultCode resultCode);
    }

    private final InfoCallback callback;

    /**
     * A null callback is allowed; results are then dropped.
     */
    protected MetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Does the work on the worker thread for the first argument of execute (null when there is
     * none). Returns null or throws to report ERROR.
     */
    protected abstract TrackMetadata fetch(Object source) throws Exception;

    /** Catches everything, so a failure reaches the callback as ERROR instead of ending the app. */
    @Override
    protected final TrackMetadata doInBackground(Object... params) {
        try {
            // Only the first argument is used; any further ones are ignored.
            return fetch(params != null && params.length > 0 ? params[0] : null);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null so that onPostExecute reports ERROR, the same as a fetch that returned
            // null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Runs on the main thread. Any null result, thrown or returned, becomes ERROR.
        if (callback != null)
            callback.onResult(result, result != null ? ResultCode.INFO : ResultCode.ERROR);
    }

    @Override
    protected void onCancelled(TrackMetadata result) {
        // AsyncTask calls this instead of onPostExecute once the task was cancelled. A cancelled
        // task never reports INFO or ERROR, even if fetch finished.
        if (callback != null)
            callback.onResult(null, ResultCode.CANCELED);
    }
}
