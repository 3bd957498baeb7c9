/*
 * Receives the result of a stream info load for one item: a loaded result is shown as that item's
 * track info, and only an error with code -3 or -1 records the failing uri on the activity.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545175$16
  implements StreamInfoTask.LoadListener
{
  final Audio545175 audio;
  final AudioItem item;

  Audio545175$16(Audio545175 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    this.audio.showTrackInfo(this.item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastFailedUri = paramString;
  }
}
