/*
 * Fills the activity's info fields when track info arrives for one item and then opens dialog 2,
 * after removing dialog 3. The title and description always come from the item. Artist, album and
 * year come from the info, or are blanked when it is null.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545177$17 implements TrackInfoCallback {

    Audio545177$17(Audio545177 Audio545177_this, AudioItem audioItem) {
        outer = Audio545177_this;
        item = audioItem;
    }

    final Audio545177 outer;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetInfoState();
        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The shoutcast field is always blanked here, even when info is present.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The views are updated and the flag is set before dialog 2 is shown, so the dialog opens
        // with the new values.
        outer.updateInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareInfoDialog();
        outer.showDialog(2);
    }
}
