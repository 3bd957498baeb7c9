/*
 * Shows dialog 2 for an item with only its title and description, blanking artist, album, year and
 * shoutcast after removing dialog 3.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545177$18 implements Runnable {

    Audio545177$18(Audio545177 Audio545177_this, AudioItem audioItem) {
        outer = Audio545177_this;
        item = audioItem;
    }

    final Audio545177 outer;
    final AudioItem item;
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetInfoState();
        // Here prepareInfoDialog runs before the fields are filled, whereas the Audio545177$17
        // callback calls it after updateInfoViews.
        outer.prepareInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
