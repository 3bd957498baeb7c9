/*
 * Runnable for the case where no track info is available: it fills the outer Audio545211's title
 * and path from the item, blanks every other track field and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545211$18 implements Runnable
{
  final Audio545211 outer;
  final AudioItem item;

  Audio545211$18(Audio545211 paramAudio545211, AudioItem paramAudioItem)
  {
    outer = paramAudio545211;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.hideLoadingIndicator();
    // Unlike the TrackInfo callback, updateControls runs here before trackInfoLoaded is set to
    // true.
    outer.updateControls();
    outer.trackTitle = item.title;
    outer.trackGenre = outer.trackAlbum = outer.trackArtist = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    outer.updateTrackInfo();
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }
}
