/*
 * Receives the download callbacks for one audio item: metadata goes to the activity's
 * showTrackInfo for that item, and the URL of a failed request is kept in lastBadUrl only for
 * reason codes -3 and -1, while all other codes are ignored.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545177$16 implements StreamInfoTask2.DownloadListener {

    Audio545177$16(Audio545177 Audio545177_this, AudioItem audioItem) {
        outer = Audio545177_this;
        item = audioItem;
    }

    final Audio545177 outer;
    final AudioItem item;
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int reason) {
        // Codes -3 and -1 share one branch; any other reason leaves lastBadUrl unchanged.
        switch (reason) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
        }
    }
}
