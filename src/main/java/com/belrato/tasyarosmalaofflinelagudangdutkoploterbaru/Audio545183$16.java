/*
 * Passes the outcome of a StreamInfoTask for one AudioItem back to an Audio545183 instance: a
 * result goes to a helper together with the item, while a failure only records its message.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545183$16
  implements StreamInfoTask.LoadListener
{
  final Audio545183 audio;
  final AudioItem item;

  Audio545183$16(Audio545183 paramAudio545183, AudioItem paramAudioItem)
  {
    this.audio = paramAudio545183;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message in streamErrorMessage; any other failure code is
    // ignored.
    switch (paramInt)
    {
    case -1:
    case -3:
      this.audio.streamErrorMessage = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audio545183.access$3300(this.audio, this.item, paramLoadResult);
  }
}
