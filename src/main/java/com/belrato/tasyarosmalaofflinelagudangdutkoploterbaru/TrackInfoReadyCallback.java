/*
 * A TrackInfoCallback that removes dialog 3 and fills the Audio545168 info fields. Title and
 * description come from the AudioItem, while artist, album and year come from the received
 * TrackInfo. It then sets showingInfo and shows dialog 2. One helper call comes just before
 * showDialog, later than in TrackInfoFallback.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Audio545168 audio;

    TrackInfoReadyCallback(Audio545168 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio545168.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        TrackInfo trackInfo2;
        // A null TrackInfo leaves artist, album and year empty, giving the same fields
        // TrackInfoFallback produces.
        if (trackInfo != null) {
            trackInfo2 = trackInfo;
            this.audio.infoArtist = trackInfo2.artist;
            this.audio.infoAlbum = trackInfo2.album;
            this.audio.infoYear = trackInfo2.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        Audio545168.access$5100(this.audio);
        this.audio.showingInfo = true;
        Audio545168.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
