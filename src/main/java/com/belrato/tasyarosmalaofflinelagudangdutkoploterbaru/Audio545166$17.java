/*
 * Callback that fills the owner's info fields for one AudioItem and then shows dialog 2 after
 * removing dialog 3. Title and location always come from the item, while artist, album and genre
 * come from the TrackInfo result.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545166$17 implements TrackInfoCallback {
    final Audio545166 owner;
    final AudioItem item;

    Audio545166$17(Audio545166 audio545166, AudioItem audioitem) {
        super();
        this.owner = audio545166;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio545166.resetInfoState(this.owner);
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoNotes = "";
        this.owner.infoLocation = this.item.location;
        Audio545166.updateInfoFields(this.owner);
        this.owner.infoPrepared = true;
        Audio545166.prepareInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
