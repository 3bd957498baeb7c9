/*
 * Forwards a stream-info load result for one AudioItem to Audio545203 through access$3300, and
 * keeps the raw response text in audio.lastHtml only when the response code is -3 or -1.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545203$16 implements StreamInfoTask.LoadListener {
    final Audio545203 audio;
    final AudioItem item;

    Audio545203$16(Audio545203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio545203.access$3300(audio, item, result);
    }

    @Override
    public final void onResponse(String str, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
            audio.lastHtml = str;
    }
}
