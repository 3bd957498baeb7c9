/*
 * A runnable that removes dialog 3 of the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio545198 owner;
   
   TrackInfoErrorRunnable(final Audio545198 owner) {
      this.owner = owner;
   }

   /* Stuff to do when we eventually get an error */
   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
   }
}
