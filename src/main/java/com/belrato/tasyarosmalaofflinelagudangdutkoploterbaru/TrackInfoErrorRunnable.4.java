/*
 * On failure to get track info, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio545213 audio;

    TrackInfoErrorRunnable(Audio545213 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
