package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  private final Audio545207 activity;
  private final AudioItem item;

  TrackInfoLoadedCallback(Audio545207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Closes dialog 3 before dialog 2 opens with the track details.
    this.activity.removeDialog(3);
    Audio545207.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so no values from a previous track
    // remain.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio545207.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio545207.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
