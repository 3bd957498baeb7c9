/*
 * Closes dialog 3 on the owning Audio545216 and shows a long toast saying track info could not be
 * obtained.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545216$19 implements Runnable {
    final Audio545216 this$0;

    Audio545216$19(Audio545216 settings) {
        this$0 = settings;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
