/*
 * Runnable that removes dialog 3 from the given Audio545189 and shows a long toast saying track
 * info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio545189 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audio545189 audio545189)
    {
        activity = audio545189;
    }
}
