/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be got.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545200$19 implements Runnable {

    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The outer object serves as the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio545200 outer;
    Audio545200$19(final Audio545200 audio545200) {
        super();
        this.outer = audio545200;
    }

}
