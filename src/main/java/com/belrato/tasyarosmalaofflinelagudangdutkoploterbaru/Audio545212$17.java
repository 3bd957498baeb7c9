/*
 * Track-info callback that removes dialog 3 and fills the owner's info fields from the track and
 * the returned TrackInfo. It then calls the owner's helpers and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545212$17 implements TrackInfoCallback {
    final Audio545212 owner;
    final AudioItem track;

    Audio545212$17(Audio545212 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio545212.access$5300(owner);
        owner.infoTitle = track.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio545212.access$5100(owner);
        // showingInfo is set before access$5500 and showDialog(2) run.
        owner.showingInfo = true;
        Audio545212.access$5500(owner);
        owner.showDialog(2);
    }
}
