/*
 * Runnable that does the track-info callback's job without a TrackInfo. It removes dialog 3, fills
 * the fields from the AudioItem's title and description with the rest empty, and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545194$18 implements Runnable {
    final AudioItem audioItem;
    final Audio545194 this$0;

    Audio545194$18(Audio545194 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio545194.access$5300(this.this$0);
        // access$5500 runs here before the fields are set, while the callback calls it after
        // setting showingTrackInfo.
        Audio545194.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio545194.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }
}
