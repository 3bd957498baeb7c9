package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545218$19
  implements Runnable
{
  final Audio545218 this$0;

  Audio545218$19(Audio545218 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is dismissed and a long toast is shown. No track details are displayed here.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
