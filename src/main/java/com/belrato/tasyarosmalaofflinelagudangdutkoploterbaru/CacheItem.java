package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * One record of the audio cache: the state of a remote track and the file that holds its
 * download. AudioCacheMap hands out copies, so a CacheItem a screen reads is a snapshot that later
 * changes to the cache do not touch.
 */
public class CacheItem {

    /**
     * The states a record moves through. The service sets READY to ERROR while downloading; the
     * screens set NONE and PLAYING to STOPPED while playing. name() is what STATUS_CHANGE carries.
     */
    public enum CacheState {
        /**
         * Renaming a constant changes the text STATUS_CHANGE carries, and so what its receivers
         * see.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The remote URI the record belongs to; "" for the empty record. */
    final String uri;
    /**
     * Starts at NONE, the state of a record that no download or playback has touched.
     */
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean downloaded;
    /** The file's name inside the cache directory; "" until a download has been started. */
    public String fileName = "";
    /** Track length in milliseconds, 0 when unknown. */
    int duration;
    /** Saved playback position in milliseconds. */
    int position;

    CacheItem(String uri) {
        // A null URI is stored as "", so uri is never null.
        this.uri = uri != null ? uri : "";
    }

    /** A record for no URI, handed out when there is no cache to ask. */
    static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Copies every field. A field added to the record must be copied here too, or snapshots lose
     * it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(uri);
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.duration = duration;
        item.position = position;
        return item;
    }
}
