package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Status of a live stream as its server reports it: the seven fields of a SHOUTcast v1 status
 * page. The fields are final, so the shared {@link #empty()} record cannot be changed by a caller.
 */
public final class TrackMetadata {

    /**
     * All fields are zero and there is no title, so status 0 reads as off air.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the server has a source connected, i.e. the stream is on air. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the status page's fields; a null title becomes "". */
    public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        // Status comes second in the arguments though it is declared first, following the page's
        // field order. Swapping the two still compiles.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The record that stands for "no stream data". It is one shared instance, so callers test for
     * it with ==.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song on air; never null, "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
