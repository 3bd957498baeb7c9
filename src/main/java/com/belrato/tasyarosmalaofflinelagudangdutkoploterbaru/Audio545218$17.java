package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$17
  implements MetadataTask.InfoCallback
{
  final Audio545218 this$0;
  final AudioItem val$item;

  Audio545218$17(Audio545218 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
  {
    // A cancelled request shows nothing. The tasks read no tags, so a track they could read shows
    // its playlist entry's own.
    if (resultCode == MetadataTask.ResultCode.CANCELED) {
      return;
    }
    AudioItem info = metadata != null ? val$item : null;
    // Dialog 3 is removed before dialog 2 is shown with the track details.
    this$0.removeDialog(3);
    Audio545218.access$5300(this$0);

    this$0.trackTitle = val$item.title;

    // Without info, the artist, album and year are cleared so values from a previous track are not
    // shown.
    if (info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackYear = info.year;
    }
    else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;

    Audio545218.access$5100(this$0);

    this$0.showingTrackInfo = true;
    Audio545218.access$5500(this$0);
    this$0.showDialog(2);
  }
}
