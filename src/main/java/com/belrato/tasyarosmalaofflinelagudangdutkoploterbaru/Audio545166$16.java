/*
 * Listener bound to one Audio545166 and AudioItem: loaded metadata goes to
 * Audio545166.showTrackInfo, and an error with code -3 or -1 is stored in the owner's
 * lastLoadError.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545166$16 implements StreamInfoTask2.DownloadListener {
    final Audio545166 owner;
    final AudioItem item;

    Audio545166$16(Audio545166 audio545166, AudioItem audioitem) {
        super();
        this.owner = audio545166;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio545166.showTrackInfo(this.owner, this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String error, int error_code) {
        // Other error codes are ignored and leave lastLoadError unchanged.
        if (error_code == -3 || error_code == -1) {
            this.owner.lastLoadError = error;
        }
    }
}
