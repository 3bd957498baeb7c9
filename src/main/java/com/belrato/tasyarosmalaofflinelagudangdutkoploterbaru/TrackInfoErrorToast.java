/*
 * A Runnable that removes dialog 3 from the given Audio545168 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio545168 audio;

    TrackInfoErrorToast(Audio545168 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
