package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio545212$19 implements java.lang.Runnable {
    final Audio545212 owner;

    Audio545212$19(Audio545212 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
