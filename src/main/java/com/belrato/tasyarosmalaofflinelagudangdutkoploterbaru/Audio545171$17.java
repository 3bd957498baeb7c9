/*
 * Track-info callback tied to one Audio545171 and one AudioItem. It removes dialog 3, fills the
 * owner's info fields from the item and the returned TrackInfo, sets showingTrackInfo and then
 * shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545171$17 implements TrackInfoCallback {   // Anonymous


	Audio545171$17(Audio545171 this$0, AudioItem audioItem) {

        owner = this$0;
        item = audioItem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio545171.access$5300(owner);
        owner.infoTitle = item.title;
        // A null info sets artist, album and year to empty strings rather than leaving values from
        // an earlier track in those fields.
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
        owner.infoDescription = item.description;
        Audio545171.access$5100(owner);
        // The flag is set before access$5500 runs and before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio545171.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio545171 owner;
}
