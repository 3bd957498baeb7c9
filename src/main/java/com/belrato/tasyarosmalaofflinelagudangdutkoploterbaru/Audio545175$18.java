/*
 * Shows track info for one item without any looked-up details: after removing dialog 3 it fills
 * title and description from the item, blanks artist, album, year and shoutcast, refreshes the
 * track list and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545175$18
  implements Runnable
{
  final Audio545175 audio;
  final AudioItem item;

  Audio545175$18(Audio545175 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopBlinking();
    this.audio.startRefreshSpin();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
