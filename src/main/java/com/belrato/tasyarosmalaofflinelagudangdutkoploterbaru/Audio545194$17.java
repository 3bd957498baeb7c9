/*
 * Callback that fills the track-info fields of the held Audio545194 for one AudioItem and then
 * shows dialog 2, after removing dialog 3. The title and description always come from the item,
 * while artist, album and year come from the returned TrackInfo.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545194$17 implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audio545194 this$0;

    Audio545194$17(Audio545194 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio545194.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo still opens the dialog, with those three fields empty.
        if (trackInfo == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio545194.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio545194.access$5500(this.this$0);
        this.this$0.showDialog(2);
        return;
    }
}
