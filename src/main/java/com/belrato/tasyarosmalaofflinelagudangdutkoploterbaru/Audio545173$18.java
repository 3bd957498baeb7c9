/*
 * Removes dialog 3 and shows dialog 2 with only the captured item's title and description; every
 * other track-info field is empty.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545173$18 implements Runnable {
    final Audio545173 audio;
    final AudioItem item;

    Audio545173$18(Audio545173 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        // Unlike Audio545173$17, this calls prepareTrackInfoDialog before the fields are filled
        // rather than after.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
