/*
 * Runnable that removes dialog 3 from the held Audio545194 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545194$19 implements Runnable {
    final Audio545194 this$0;

    Audio545194$19(Audio545194 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
