/*
 * Fallback used when no track info is available: it dismisses dialog 3 and opens dialog 2 with
 * only the item's title and description, clearing the other info fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545200$18 implements Runnable {
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio545200.access$5300(this.outer);
        // Unlike the track info callback, access$5500 is called here before the info fields are
        // set.
        Audio545200.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio545200.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio545200 outer;
    final AudioItem item;

    Audio545200$18(final Audio545200 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
}
