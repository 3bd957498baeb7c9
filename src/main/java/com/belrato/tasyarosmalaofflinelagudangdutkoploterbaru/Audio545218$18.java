package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$18
  implements Runnable
{
  final Audio545218 this$0;
  final AudioItem val$item;

  Audio545218$18(Audio545218 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Fallback that shows the title and description only, clearing every other field before dialog 2
   * opens.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio545218.access$5300(this$0);
    Audio545218.access$5500(this$0);

    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;

    Audio545218.access$5100(this$0);

    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
