package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.PendingIntent;

/**
 * What a client of the cache can ask of it: download, cancel and delete tracks, and read or set
 * their records. AudioCacheService implements it.
 */
public interface CacheHandle {

    /**
     * Told of every status change of a record, with the record's URI.
     */
    interface StatusListener {
        /**
         * The status is passed as a CacheItem.CacheState value.
         */
        void onStatusChanged(String fileUri, CacheItem.CacheState status);
    }

    /**
     * Starts downloading a track into the cache. With autoplay set, autoplayIntent is sent once
     * the file is there.
     */
    boolean download(String fileUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    /** Downloads a track without playing it. */
    boolean startDownload(String fileUri);

    void cancelDownload(String fileUri);

    /** Deletes a track's downloaded file and clears its downloaded flag. */
    boolean deleteDownload(String fileUri);

    /** A snapshot of the track's record; the empty record when there is none. */
    CacheItem getItem(String fileUri);

    /**
     * getItem never returns null and hands out the empty record when there is none, so ask here
     * whether a record exists.
     */
    boolean hasItem(String fileUri);

    boolean isDownloaded(String fileUri);

    /** The full path of the track's cached file, or "" when it has none. */
    String getPath(String fileUri);

    void setDuration(String uri, int duration);

    /**
     * Each change of state reaches StatusListener with the record's URI.
     */
    void setStatus(String fileUri, CacheItem.CacheState status);

    /**
     * Sets the flag that CacheItem.downloaded reports.
     */
    void setDownloaded(String fileUri, boolean downloaded);

    /** Folds the records of another cache file into the current cache and deletes that file. */
    void mergeAndDeleteCache(String fileNameOrUri);

    /** Makes the named file in app storage the current cache, loading it when needed. */
    void setCacheFile(String cacheFile);
}
