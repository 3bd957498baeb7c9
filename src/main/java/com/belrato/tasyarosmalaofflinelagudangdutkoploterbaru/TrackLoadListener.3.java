package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/** Receives the result of a StreamInfoTask for an item. */
final class TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio545187 outer;
    final AudioItem item;

    TrackLoadListener(Audio545187 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only these error codes keep the returned text
        if (i == -3 || i == -1) {
            this.outer.lastHtml = str;
        }
    }
}
