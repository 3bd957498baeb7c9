/*
 * Callback that fills the activity's track info fields from the audio item and the fetched info,
 * then swaps dialog 3 for dialog 2. The title and description always come from the item; artist,
 * album and year come from the fetched info when it is present.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545209$17 implements TrackInfoCallback {
    private final Audio545209 activity;
    private final AudioItem item;
    
    Audio545209$17(final Audio545209 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The fields are reset first, so nothing left over from an earlier track can show through
        // the assignments below.
        Audio545209.resetTrackInfo(activity);
        activity.trackInfoTitle = this.item.title;
        // A null result gives empty strings, not nulls, so the view refresh always gets text to
        // display.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio545209.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and the view refreshed, and
        // showingTrackInfo is set before showDialog(2).
        Audio545209.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
