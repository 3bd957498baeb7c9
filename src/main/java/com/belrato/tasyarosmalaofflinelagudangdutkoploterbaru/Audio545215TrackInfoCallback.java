/*
 * Receives track info for one AudioItem and fills the activity's track fields, taking the title
 * and location from the item and the artist, album and genre from trackInfo. It removes dialog 3
 * and sets showTrackInfo before showing dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545215TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audio545215 audio;

   Audio545215TrackInfoCallback(Audio545215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio545215.access$5300(this.audio);
      this.audio.trackTitle = this.item.title;
      if (trackInfo != null) {
         this.audio.trackArtist = trackInfo.artist;
         this.audio.trackAlbum = trackInfo.album;
         this.audio.trackGenre = trackInfo.genre;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
      }

      this.audio.trackComment = "";
      this.audio.trackLocation = this.item.location;
      Audio545215.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      Audio545215.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
