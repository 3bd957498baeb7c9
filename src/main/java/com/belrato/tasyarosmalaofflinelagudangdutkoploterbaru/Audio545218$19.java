/*
 * Runs when track info can't be fetched: it closes dialog 3 and shows a long toast saying so.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545218$19
  implements Runnable
{
  final Audio545218 activity;

  Audio545218$19(Audio545218 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
