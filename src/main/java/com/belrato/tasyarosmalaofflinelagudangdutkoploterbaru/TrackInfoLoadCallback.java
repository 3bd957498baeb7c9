/*
 * Callback that closes dialog 3 when a TrackInfo lookup for an AudioItem finishes. It takes the
 * title and description from the item and the artist, album and year from the result, then opens
 * dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio545163 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio545163 audio545163, AudioItem audioitem) {
        super();
        owner = audio545163;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio545163.access$5300(owner);
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with the artist, album and year set to empty
        // strings.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio545163.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio545163.access$5500(owner);
        owner.showDialog(2);
    }
}
