/*
 * Fills track info from the item alone, using its title and description, with artist, album, year
 * and shoutcast left blank, then marks info as showing and opens dialog 2 after removing dialog 3;
 * refreshInfoDisplay runs here before the fields are assigned.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio545213 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio545213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
