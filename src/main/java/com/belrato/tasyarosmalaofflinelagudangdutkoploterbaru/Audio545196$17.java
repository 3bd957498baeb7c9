/*
 * Receives track info for the captured item, fills Audio545196's track-info fields from the item
 * and the result, then closes dialog 3 and shows dialog 2. The volume fade is stopped before the
 * fields change and started again once the dialog is set up.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545196$17 implements TrackInfoCallback
{
    final Audio545196 this$0;
    final AudioItem val$ai;
    
    Audio545196$17(final Audio545196 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopVolumeFade();
        this.this$0.trackInfoTitle = this.val$ai.title;
        // A null result sets artist, album and year to empty strings so the dialog never shows
        // values left from an earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.addShownTracksToDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.startVolumeFade();
        this.this$0.showDialog(2);
    }
}
