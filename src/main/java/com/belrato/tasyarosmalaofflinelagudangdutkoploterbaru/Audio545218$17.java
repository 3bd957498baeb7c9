/*
 * Handles the result of a metadata lookup for one playlist item. It closes dialog 3 and the
 * progress indicator, copies the item's title and description into the activity, and copies
 * artist, album and year as well when a result came back. It then refreshes the views and opens
 * dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$17
  implements MetadataTask.InfoCallback
{
  final Audio545218 activity;
  final AudioItem item;

  Audio545218$17(Audio545218 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
  {
    // A cancelled request shows nothing. The tasks read no tags, so a track they could read shows
    // its playlist entry's own.
    if (resultCode == MetadataTask.ResultCode.CANCELED) {
      return;
    }
    // Only whether the metadata is null matters here, since its contents are never read.
    AudioItem info = metadata != null ? item : null;
    activity.removeDialog(3);
    activity.hideTrackProgress();

    activity.trackTitle = item.title;

    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    }
    else {
      // A null result blanks these fields so that values from a track shown earlier don't stay on
      // screen.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;

    activity.refreshTrackInfoViews();

    activity.showingTrackInfo = true;
    activity.resetTrackInfo();
    activity.showDialog(2);
  }
}
