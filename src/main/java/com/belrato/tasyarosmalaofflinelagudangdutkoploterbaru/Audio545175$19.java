/*
 * Removes dialog 3 on the activity and tells the user, with a long toast, that the track info
 * could not be obtained.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

 final class Audio545175$19
  implements Runnable
{
  final Audio545175 audio;

  Audio545175$19(Audio545175 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
