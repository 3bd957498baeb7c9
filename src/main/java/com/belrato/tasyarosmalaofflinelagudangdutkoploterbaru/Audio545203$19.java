package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
final class Audio545203$19 implements Runnable {
    final Audio545203 audio;

    Audio545203$19(Audio545203 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
