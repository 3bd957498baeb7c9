package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote (http) audio file's tags; execute takes the file's URL. Success gives
 * {@link TrackMetadata#empty()}, since a file has no stream status; a file that cannot be
 * reached or read gives ERROR.
 */
public class StreamInfoTask extends MetadataTask {

    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata fetch(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opening the source is the whole check: it throws when the file cannot be reached or
            // read. The headers map is empty, so no extra headers are sent.
            retriever.setDataSource((String) source, new HashMap<String, String>());
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // A failed release does not undo a read that succeeded.
                e.printStackTrace();
            }
        }
    }
}
