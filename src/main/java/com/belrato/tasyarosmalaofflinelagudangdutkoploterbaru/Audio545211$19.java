/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text;
 * Toast needs a thread with a Looper, such as the UI thread.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545211$19 implements Runnable
{
  final Audio545211 outer;

  Audio545211$19(Audio545211 paramAudio545211)
  {
    outer = paramAudio545211;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
