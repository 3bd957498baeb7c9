/*
 * Runnable that removes dialog 3 and fills the owner's info fields only from the item's title and
 * description, with every other field set to empty, and then shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545171$18 implements Runnable {   // Anonymous


	Audio545171$18(Audio545171 this$0, AudioItem audioItem) {
        item = audioItem;
        owner = this$0;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio545171.access$5300(owner);
        // Unlike Audio545171$17, access$5500 runs here before the fields are filled, not after
        // showingTrackInfo is set.
        Audio545171.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio545171.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio545171 owner;
}
