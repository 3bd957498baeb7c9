package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/**
 * Runs when track info could not be fetched: it closes dialog 3 and tells the user.
 */
final class Audio545185$19
	implements Runnable
{

	Audio545185$19(Audio545185 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio545185 this$0;
}
