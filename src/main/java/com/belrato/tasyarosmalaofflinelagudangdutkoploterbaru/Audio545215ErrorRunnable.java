/*
 * Removes dialog 3 from the Audio545215 activity, then shows a long toast telling the user that
 * track info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545215ErrorRunnable implements Runnable {
   final Audio545215 audio;

   Audio545215ErrorRunnable(Audio545215 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
