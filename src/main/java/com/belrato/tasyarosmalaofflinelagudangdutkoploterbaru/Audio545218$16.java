package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545218$16
  implements StreamInfoTask.LoadListener
{
  final Audio545218 this$0;
  final AudioItem val$item;

  Audio545218$16(Audio545218 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onLoadResult(LoadResult result)
  {
    Audio545218.access$3300(this$0, val$item, result);
  }

  /**
   * Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored.
   */
  @Override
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
