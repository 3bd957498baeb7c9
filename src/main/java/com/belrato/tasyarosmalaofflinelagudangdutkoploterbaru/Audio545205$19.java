/*
 * Runnable that removes the managed dialog with id 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545205$19 implements Runnable {
    final Audio545205 activity;

    Audio545205$19(Audio545205 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
