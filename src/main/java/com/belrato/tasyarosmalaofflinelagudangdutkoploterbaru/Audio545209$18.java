/*
 * Runnable that swaps dialog 3 for dialog 2 after clearing the activity's track info and filling
 * only the title and description from the item.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

// Shows the track info dialog with only what the audio item itself provides.
final class Audio545209$18 implements Runnable {
    private final Audio545209 activity;
    private final AudioItem item;
    
    Audio545209$18(final Audio545209 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio545209.resetTrackInfo(activity);
        // Unlike the fetched-info callback, this prepares the dialog before the fields are filled,
        // and the refresh call below is what brings the view up to date.
        Audio545209.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio545209.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
