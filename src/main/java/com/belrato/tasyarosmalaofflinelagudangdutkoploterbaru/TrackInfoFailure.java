package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final class TrackInfoFailure implements Runnable {
    final Audio545187 outer;

    TrackInfoFailure(Audio545187 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Toast and the dialog calls need the UI thread, so post this Runnable there.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
