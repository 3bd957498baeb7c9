package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$16
  implements MetadataTask.InfoCallback
{
  final Audio545218 activity;
  final AudioItem item;

  Audio545218$16(Audio545218 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode)
  {
    // A failed request is reported as error -1, so the stream is not asked again; a cancelled
    // one shows nothing.
    if (resultCode == MetadataTask.ResultCode.ERROR) {
      onLoadError(item.uri, -1);
    }
    if (resultCode != MetadataTask.ResultCode.CANCELED) {
      activity.showTrackInfo(item, result);
    }
  }

  /**
   * Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored.
   */
  public final void onLoadError(String html, int code)
  {
    switch (code) {
    default:
      return;
    case -3:
    case -1:
    }
    activity.lastBadHtml = html;
  }
}
