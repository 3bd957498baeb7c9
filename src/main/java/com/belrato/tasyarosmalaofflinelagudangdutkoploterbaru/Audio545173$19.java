/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545173$19 implements Runnable {
    final Audio545173 audio;

    Audio545173$19(Audio545173 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
