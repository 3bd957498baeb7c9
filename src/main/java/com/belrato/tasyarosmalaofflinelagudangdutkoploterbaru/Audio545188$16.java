/*
 * Receives the result of loading an item: on success it passes the result and the captured item to
 * the screen's loadMediaStreams, and for error codes -3 and -1 it keeps the returned HTML in the
 * screen's lastHtml field.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545188$16 implements Audio545188_JFM.LoadListener {
    final Audio545188 audio;
    final AudioItem item;

    Audio545188$16(Audio545188 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio.loadMediaStreams(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code leaves lastHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
        }
    }
}
