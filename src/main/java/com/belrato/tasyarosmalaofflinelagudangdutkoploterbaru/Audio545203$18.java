/*
 * Runnable that removes dialog 3, fills title and description from the item, clears artist, album,
 * year and shoutcast, marks track info as shown and shows dialog 2; unlike Audio545203$17 it calls
 * access$5500 before setting the fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545203$18 implements Runnable {
    final Audio545203 audio;
    final AudioItem item;

    Audio545203$18(Audio545203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio545203.access$5300(audio);
        Audio545203.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio545203.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
