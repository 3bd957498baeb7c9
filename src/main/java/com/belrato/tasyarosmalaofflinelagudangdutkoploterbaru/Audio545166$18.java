/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and location, with artist,
 * album, genre and notes set to empty strings.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545166$18 implements Runnable {
    final Audio545166 owner;
    final AudioItem item;

    Audio545166$18(Audio545166 audio545166, AudioItem audioitem) {
        super();
        this.owner = audio545166;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio545166.resetInfoState(this.owner);
        // Here prepareInfoDialog runs before the fields are filled and before infoPrepared is set.
        Audio545166.prepareInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoNotes = "";
        this.owner.infoLocation = this.item.location;
        Audio545166.updateInfoFields(this.owner);
        this.owner.infoPrepared = true;
        this.owner.showDialog(2);
    }
}
