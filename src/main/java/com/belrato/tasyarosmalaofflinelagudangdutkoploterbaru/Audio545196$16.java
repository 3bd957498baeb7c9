/*
 * Listens for a StreamInfoTask2 download: on success it passes the captured item and the metadata
 * to Audio545196.access$3300, and on failure it may keep the returned HTML on the activity.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545196$16 implements StreamInfoTask2.DownloadListener
{
    final Audio545196 this$0;
    final AudioItem val$ai;
    
    Audio545196$16(final Audio545196 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        Audio545196.access$3300(this.this$0, this.val$ai, trackMetadata);
    }
    
    @Override
    public final void onLoadFailed(final String lastLoadedHtml, final int code) {
        // Only codes -1 and -3 store the HTML in lastLoadedHtml; every other code is ignored.
        switch (code) {
            default: {
                break;
            }
            case -1:
            case -3: {
                this.this$0.lastLoadedHtml = lastLoadedHtml;
            }
        }
    }
}
