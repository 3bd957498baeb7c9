package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when the track info could not be fetched.
 */
final class Audio545205$19 implements Runnable {
    final Audio545205 this$0;

    Audio545205$19(Audio545205 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
