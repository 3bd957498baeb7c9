/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with
 * R.string.unable_to_get_track_info.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545166$19 implements Runnable {
    final Audio545166 owner;

    Audio545166$19(Audio545166 audio545166) {
        super();
        this.owner = audio545166;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
