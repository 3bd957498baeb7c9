/*
 * Forwards a successful load result and its item to Audio545215's access$3300, and stores the
 * error message in the activity's loadError for error codes -3 and -1.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545215LoadListener implements LoadTask.LoadListener {
   final AudioItem item;
   final Audio545215 audio;

   Audio545215LoadListener(Audio545215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onLoaded(LoadResult result) {
      Audio545215.access$3300(this.audio, this.item, result);
   }

   public final void onError(String errorMsg, int errorCode) {
      switch(errorCode) {
      case -3:
      // Codes -3 and -1 share this assignment; every other code falls to the empty default and is
      // ignored.
      case -1:
         this.audio.loadError = errorMsg;
      default:
      }
   }
}
