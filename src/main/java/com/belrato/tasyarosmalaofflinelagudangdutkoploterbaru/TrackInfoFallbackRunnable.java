/*
 * Runnable that removes dialog 3 and opens the track-info dialog 2 using only the AudioItem's
 * title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio545189 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed only after every field is assigned, and showingTrackInfo is set
        // before showDialog(2).
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoFallbackRunnable(Audio545189 audio545189, AudioItem audioitem)
    {
        activity = audio545189;
        item = audioitem;
    }
}
