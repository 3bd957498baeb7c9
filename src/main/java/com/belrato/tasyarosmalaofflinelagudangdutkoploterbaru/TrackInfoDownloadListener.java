/*
 * Forwards stream-info results for one item to the activity: loaded metadata is shown, and on
 * response codes -3 and -1 only the failing URL is stored in lastInfoUrl, while any other failure
 * is ignored.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio545213 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio545213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadFailed(String url, int responseCode) {
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        audio.lastInfoUrl = url;
    }
}
