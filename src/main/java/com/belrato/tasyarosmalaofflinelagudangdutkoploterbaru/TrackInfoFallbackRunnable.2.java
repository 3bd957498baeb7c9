/*
 * Fills the activity's track info from the item alone: it uses the title and description and
 * empties the artist, album, year and shoutcast fields. It then refreshes the views, marks track
 * info as shown, and replaces dialog 3 with dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  private final Audio545207 activity;
  private final AudioItem item;

  TrackInfoFallbackRunnable(Audio545207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.hideTrackProgress();
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
