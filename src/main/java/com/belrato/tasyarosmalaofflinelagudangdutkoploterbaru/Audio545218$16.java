package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$16
  implements MetadataTask.InfoCallback
{
  final Audio545218 this$0;
  final AudioItem val$item;

  Audio545218$16(Audio545218 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode)
  {
    // A failed request is reported as error -1, so the stream is not asked again; a cancelled
    // one shows nothing.
    if (resultCode == MetadataTask.ResultCode.ERROR) {
      onLoadError(val$item.uri, -1);
    }
    if (resultCode != MetadataTask.ResultCode.CANCELED) {
      Audio545218.access$3300(this$0, val$item, result);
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
    this$0.lastBadHtml = html;
  }
}
