/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be read.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545183$19
  implements Runnable
{
  final Audio545183 audio;

  Audio545183$19(Audio545183 paramAudio545183)
  {
    this.audio = paramAudio545183;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
