/*
 * Listens to a StreamInfoTask for the captured item, showing the loaded result on the Audio545173
 * instance. On error, it keeps the HTML only for the two status codes checked.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545173$16 implements StreamInfoTask.LoadListener {
    final Audio545173 audio;
    final AudioItem item;

    Audio545173$16(Audio545173 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.audio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String html, int status) {
        // Any other status is ignored, and lastBadHtml keeps its previous value.
        if (status == -3 || status == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
