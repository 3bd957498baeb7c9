package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Forwards metadata to the owning screen and remembers a URL whose load failed with code -3 or -1.
 */
final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
   final Audio545198 owner;
   final AudioItem item;
   
   TrackDownloadListener(final Audio545198 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded (final TrackMetadata metadata) {
      Audio545198.showTrackInfo(this.owner, this.item, metadata);
   }
   
   @Override
   public final void onLoadFailed(String url, int statusCode) {
      if (statusCode == -3 
            || statusCode == -1) {
         // Only these two status codes record the URL; other failures are ignored.
         owner.lastBadHtml = url;
      }
   }

}
