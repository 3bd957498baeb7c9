/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545185$19
	implements Runnable
{

	Audio545185$19(Audio545185 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
        activity.removeDialog(Audio545185.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio545185 activity;
}
