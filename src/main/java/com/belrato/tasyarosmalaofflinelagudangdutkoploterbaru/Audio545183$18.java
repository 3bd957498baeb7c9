/*
 * Opens the same track info dialog as the TrackInfoCallback path, but fills in only the title and
 * path from the item and sets every other info field to empty.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545183$18
  implements Runnable
{
  final Audio545183 audio;
  final AudioItem item;

  Audio545183$18(Audio545183 paramAudio545183, AudioItem paramAudioItem)
  {
    this.audio = paramAudio545183;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio545183.access$5300(this.audio);
    // In this path access$5500 runs before the fields are set, while the TrackInfoCallback path
    // calls it after access$5100.
    Audio545183.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio545183.access$5100(this.audio);
    this.audio.showTrackInfo = true;
    this.audio.showDialog(2);
  }
}
