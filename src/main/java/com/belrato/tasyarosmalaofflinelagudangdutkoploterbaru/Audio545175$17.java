/*
 * Fills the activity's track info fields for one item when track info arrives, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item; artist, album and year
 * come from the TrackInfo, or are blanked when it is null, so values from an earlier track are not
 * kept.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545175$17
  implements TrackInfoCallback
{
  final Audio545175 audio;
  final AudioItem item;

  Audio545175$17(Audio545175 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopBlinking();
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.startRefreshSpin();
    this.audio.showDialog(2);
  }
}
