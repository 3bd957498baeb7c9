package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags; execute takes the track's AssetFileDescriptor, which the task
 * closes. Success gives {@link TrackMetadata#empty()}, since an asset has no stream status;
 * a track that cannot be read gives ERROR.
 */
public class AssetInfoTask extends MetadataTask {

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata fetch(Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's span inside the package file. If
            // setDataSource throws, the finally block still closes both resources.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.empty();
        } finally {
            // The retriever is closed before the descriptor it reads from.
            closeQuietly(retriever);
            closeQuietly(afd);
        }
    }

    /** A failed close does not undo a read that succeeded, so it is only logged. */
    private static void closeQuietly(AutoCloseable closeable) {
        // Null is skipped, so closing in the finally block never throws for a resource that was
        // never made.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
