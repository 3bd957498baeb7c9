/*
 * Runs on the outer activity when only the playlist entry itself can be shown: it closes dialog 3,
 * hides the track progress, fills the track-info fields from the item's title and description with
 * the rest blank, then opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/** Shows the track info dialog with only the item's own title and description. */
final class TrackInfoFallback implements Runnable {
    final Audio545187 outer;
    final AudioItem item;

    TrackInfoFallback(Audio545187 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideTrackProgress();
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Refreshing after all six fields are assigned means the refresh sees the item's values
        // rather than any left over from an earlier track.
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
