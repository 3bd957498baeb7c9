/*
 * Fills the activity's track fields from the AudioItem alone, with empty artist, album, genre and
 * comment, and then shows dialog 2. Unlike the callback, it calls access$5500 before setting the
 * fields rather than after.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545215TrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio545215 audio;

   Audio545215TrackInfoRunnable(Audio545215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Audio545215.access$5300(this.audio);
      Audio545215.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackLocation = this.item.location;
      Audio545215.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
