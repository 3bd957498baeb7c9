/*
 * Runnable for the Audio545163 activity that closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {
    final Audio545163 owner;

    TrackInfoErrorTask(Audio545163 audio545163) {
        super();
        owner = audio545163;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
