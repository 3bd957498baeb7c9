/*
 * Shows track info for one playlist item without waiting for any lookup. It closes dialog 3 and
 * the progress indicator and fills the activity's fields from the item's title and description,
 * with the rest blanked. It then refreshes the views and opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$18
  implements Runnable
{
  final Audio545218 activity;
  final AudioItem item;

  Audio545218$18(Audio545218 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.hideTrackProgress();
    activity.resetTrackInfo();

    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;

    activity.refreshTrackInfoViews();

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
