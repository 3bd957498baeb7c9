/*
 * Replaces dialog 3 with dialog 2 after filling the instance's track-info fields. Title and
 * description always come from the captured item. Artist, album and year come from the result, or
 * are empty strings when it is null.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545173$17 implements TrackInfoCallback {
    final Audio545173 audio;
    final AudioItem item;

    Audio545173$17(Audio545173 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        // The fields are set before updateTrackInfoViews and showDialog, so they are in place when
        // the views are refreshed and the dialog is shown.
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
