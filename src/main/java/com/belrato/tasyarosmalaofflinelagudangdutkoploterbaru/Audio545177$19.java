/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545177$19 implements Runnable {

    Audio545177$19(Audio545177 Audio545177_this) {
        outer = Audio545177_this;
    }

    final Audio545177 outer;
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
