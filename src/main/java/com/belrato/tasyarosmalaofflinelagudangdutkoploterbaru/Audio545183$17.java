/*
 * Takes the track details for one AudioItem, fills the info fields on an Audio545183 instance and
 * shows dialog 2 in place of dialog 3.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545183$17
  implements TrackInfoCallback
{
  final Audio545183 audio;
  final AudioItem item;

  Audio545183$17(Audio545183 paramAudio545183, AudioItem paramAudioItem)
  {
    this.audio = paramAudio545183;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio545183.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and genre left blank; the title
    // and path always come from the item.
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio545183.access$5100(this.audio);
    this.audio.showTrackInfo = true;
    Audio545183.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
