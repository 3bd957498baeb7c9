/*
 * A metadata callback that fills the owner's track info fields and shows dialog 2. When metadata
 * is present, it takes artist, album and year from the item itself; otherwise it blanks those
 * three fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoLoadedCallback implements MetadataTask.InfoCallback {
   final Audio545198 owner;
   final AudioItem item;
   
   TrackInfoLoadedCallback(final Audio545198 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
      // A cancelled request shows nothing. The tasks read no tags, so a track they could read
      // shows its playlist entry's own.
      if (resultCode == MetadataTask.ResultCode.CANCELED) {
         return;
      }
      // Non-null metadata only decides whether the item's own artist, album and year are used; its
      // contents are not read.
      AudioItem trackInfo = metadata != null ? item : null;
      owner.removeDialog(3);
      owner.stopTitleBlink();
      owner.trackInfoTitle = item.title;

      if (trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         // Blanked rather than left alone, so a previous track's values are not shown.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio545198.updateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      // Here the dialog is prepared after the views are updated, just before it is shown.
      Audio545198.prepareTrackInfoDialog(owner);
      owner.showDialog(2);
   }
}
