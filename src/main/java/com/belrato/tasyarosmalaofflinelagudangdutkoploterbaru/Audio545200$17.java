/*
 * When track info arrives for its item, this callback dismisses dialog 3, fills the outer object's
 * info fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545200$17 implements TrackInfoCallback {
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio545200.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are then set to empty
        // strings so values from an earlier track do not remain.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio545200.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio545200.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    final Audio545200 outer;
    final AudioItem item;

    Audio545200$17(final Audio545200 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
}
