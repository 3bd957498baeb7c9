/*
 * Fills the Audio545203 track fields when track info for one AudioItem arrives, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from trackInfo, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545203$17 implements TrackInfoCallback {
    final Audio545203 audio;
    final AudioItem item;

    Audio545203$17(Audio545203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio545203.access$5300(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio545203.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio545203.access$5500(audio);
        audio.showDialog(2);
    }
}
