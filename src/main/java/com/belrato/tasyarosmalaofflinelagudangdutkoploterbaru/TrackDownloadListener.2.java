package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Forwards metadata to the owning screen and remembers a URL whose load failed with code -3 or -1.
 */
final class TrackDownloadListener implements MetadataTask.InfoCallback {
   final Audio545198 owner;
   final AudioItem item;
   
   TrackDownloadListener(final Audio545198 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(final TrackMetadata metadata, final MetadataTask.ResultCode resultCode) {
      // A failed request is reported as error -1, so the stream is not asked again; a
      // cancelled one shows nothing.
      if (resultCode == MetadataTask.ResultCode.ERROR) {
         onLoadFailed(item.uri, -1);
      }
      if (resultCode != MetadataTask.ResultCode.CANCELED) {
         Audio545198.showTrackInfo(this.owner, this.item, metadata);
      }
   }
   
   public final void onLoadFailed(String url, int statusCode) {
      if (statusCode == -3 
            || statusCode == -1) {
         // Only these two status codes record the URL; other failures are ignored.
         owner.lastBadHtml = url;
      }
   }

}
