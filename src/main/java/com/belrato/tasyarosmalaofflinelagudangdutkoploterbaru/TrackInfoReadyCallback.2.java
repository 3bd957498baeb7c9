/*
 * Applies a fetched TrackInfo to the activity for one item: removes dialog 3, resets and refills
 * the fields, refreshes the display, then opens dialog 2. Title and description always come from
 * the item, not from the track.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio545213 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio545213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null track is accepted; artist, album and year then become empty strings rather than
        // null.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshInfoDisplay();
        audio.showDialog(2);
    }
}
