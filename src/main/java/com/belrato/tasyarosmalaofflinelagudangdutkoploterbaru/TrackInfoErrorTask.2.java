/*
 * Runnable that closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio545214 activity;

	TrackInfoErrorTask(Audio545214 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
