package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio545207 activity;

  TrackInfoErrorRunnable(Audio545207 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
