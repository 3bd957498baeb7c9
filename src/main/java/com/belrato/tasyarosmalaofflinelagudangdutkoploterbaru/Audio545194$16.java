/*
 * Listener for a StreamInfoTask load made for one AudioItem. A loaded result goes, together with
 * that item, to Audio545194.access$3300 on the held Audio545194, and errors with any other code
 * are dropped.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545194$16 implements StreamInfoTask.LoadListener {
    final AudioItem audioItem;
    final Audio545194 this$0;

    Audio545194$16(Audio545194 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio545194.access$3300(this.this$0, this.audioItem, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes keep the returned text.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }
        return;
    }
}
