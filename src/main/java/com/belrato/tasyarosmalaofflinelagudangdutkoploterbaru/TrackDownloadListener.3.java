package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackDownloadListener
  implements ResourceLoader.DownloadListener
{
  private final Audio545207 activity;
  private final AudioItem item;

  TrackDownloadListener(Audio545207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    // Hands the finished download back to the activity together with the item it was for.
    Audio545207.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onError(String resourceUrl, int code) {
    // only the codes -3 and -1 remember the failing url
    switch (code) {
    case -3:
    case -1:
        this.activity.lastBadUrl = resourceUrl;
        break;
    default:
      break;
    }
  }
}
