/*
 * Download listener bound to one Audio545211 and one AudioItem: metadata is passed to
 * handleTrackMetadata for that item, and the message of a status change with code -3 or -1 is kept
 * as streamErrorMessage.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545211$16 implements StreamInfoTask2.DownloadListener
{
  final Audio545211 outer;
  final AudioItem item;

  Audio545211$16(Audio545211 paramAudio545211, AudioItem paramAudioItem)
  {
    outer = paramAudio545211;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadataReceived(TrackMetadata paramTrackMetadata) {
    outer.handleTrackMetadata(item, paramTrackMetadata);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt) {
    // Any other code leaves streamErrorMessage as it was.
    if ((paramInt == -3) || (paramInt == -1))
      outer.streamErrorMessage = paramString;
  }
}
