/*
 * A Runnable that fills the Audio545168 info fields from the AudioItem alone. Title and
 * description come from the item, and artist, album, year and shoutcast are blanked. It removes
 * dialog 3, calls three helpers on the activity, sets showingInfo, then shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallback implements Runnable {
    final Audio545168 audio;
    private final AudioItem item;

    TrackInfoFallback(Audio545168 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio545168.access$5300(this.audio);
        Audio545168.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        Audio545168.access$5100(this.audio);
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
