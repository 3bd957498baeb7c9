/*
 * A runnable that shows the track info dialog for a playlist item using only its own title and
 * description.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio545198 owner;
   final AudioItem item;
   
   ShowTrackInfoRunnable(final Audio545198 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /* Shows the track info dialog with only the item's own title and description */
   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.stopTitleBlink();
      Audio545198.prepareTrackInfoDialog(owner);
      owner.trackInfoTitle = item.title;
      // Artist, album, year and Shoutcast are blanked so values from an earlier track are not left
      // in the views.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio545198.updateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
