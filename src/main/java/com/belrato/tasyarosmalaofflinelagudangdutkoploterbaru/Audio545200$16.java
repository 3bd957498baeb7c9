/*
 * Listener bound to one Audio545200 and one AudioItem; it hands loaded metadata back together with
 * that item and keeps status text from the stream info task.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545200$16 implements StreamInfoTask2.DownloadListener {
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        Audio545200.access$3300(this.outer, this.item, trackMetadata);
    }
    
    @Override
    public final void onStatus(final String html, final int n) {
        // Only the codes -3 and -1 keep the returned text
        switch (n) {
            case -3:
            case -1: {
                // This overwrites any earlier lastHtml; other codes leave it as it was.
                this.outer.lastHtml = html;
            }
            default: {}
        }
    }

    final Audio545200 outer;
    final AudioItem item;

    Audio545200$16(final Audio545200 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
}
