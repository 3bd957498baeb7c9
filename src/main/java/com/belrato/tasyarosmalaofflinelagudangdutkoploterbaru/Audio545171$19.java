/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545171$19 implements Runnable {   // Anonymous


	Audio545171$19(Audio545171 this$0) {
        owner = this$0;
        
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio545171 owner;
}
