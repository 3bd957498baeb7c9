/*
 * Shows dialog 2 for the captured item using only its title and description, with artist, album,
 * year and shoutcast left blank, after closing dialog 3.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545196$18 implements Runnable
{
    final Audio545196 this$0;
    final AudioItem val$ai;
    
    Audio545196$18(final Audio545196 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopVolumeFade();
        // Unlike the TrackInfoCallback path, the fade restarts right after it stops, before any
        // field is set.
        this.this$0.startVolumeFade();
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.addShownTracksToDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
