/*
 * Callback that removes dialog 3, fills the activity's track-info fields from the TrackInfo and
 * the AudioItem, refreshes the views and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoResultCallback implements TrackInfoCallback{
    final Audio545189 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings
        // and the title and description taken from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Unlike TrackInfoFallbackRunnable, this prepares the dialog after the fields and views
        // are set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    TrackInfoResultCallback(Audio545189 audio545189, AudioItem audioitem)
    {
        activity = audio545189;
        item = audioitem;
    }
}
