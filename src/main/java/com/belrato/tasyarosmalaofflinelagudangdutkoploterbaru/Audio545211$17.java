/*
 * Callback that fills the outer Audio545211's track fields when track info arrives, then removes
 * dialog 3, hides the loading indicator and shows dialog 2. Title and path always come from the
 * bound item; a null TrackInfo blanks artist, album and genre instead of failing.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545211$17 implements TrackInfoCallback
{
  final Audio545211 outer;
  final AudioItem item;

  Audio545211$17(Audio545211 paramAudio545211, AudioItem paramAudioItem)
  {
    outer = paramAudio545211;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    outer.removeDialog(3);
    outer.hideLoadingIndicator();
    outer.trackTitle = item.title;
    if (paramTrackInfo != null) {
      outer.trackArtist = paramTrackInfo.artist;
      outer.trackAlbum = paramTrackInfo.album;
      outer.trackGenre = paramTrackInfo.genre;
    } else {
      outer.trackGenre = outer.trackAlbum = outer.trackArtist = "";
    }
    // The comment is always blank here, whatever the TrackInfo holds.
    outer.trackComment = "";
    outer.trackPath = item.path;
    outer.updateTrackInfo();
    // Set after updateTrackInfo and before updateControls and showDialog(2) run.
    outer.trackInfoLoaded = true;
    outer.updateControls();
    outer.showDialog(2);
  }
}
