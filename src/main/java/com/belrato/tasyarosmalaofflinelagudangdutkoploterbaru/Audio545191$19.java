/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545191$19
    implements Runnable
{

    final Audio545191 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio545191$19(Audio545191 audio545191)
    {
        audio = audio545191;
    }
}
