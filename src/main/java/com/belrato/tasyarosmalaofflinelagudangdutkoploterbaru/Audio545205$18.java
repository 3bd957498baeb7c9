/*
 * Runnable that shows the track-info dialog using only the item's title and description, blanking
 * the artist, album, year and Shoutcast fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545205$18 implements Runnable {
    final Audio545205 activity;

    Audio545205$18(Audio545205 activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideTrackProgress();
        // Unlike the metadata callback, resetTrackInfo runs here before the fields are set rather
        // than after.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
