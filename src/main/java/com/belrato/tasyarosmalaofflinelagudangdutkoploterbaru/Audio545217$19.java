/*
 * Closes dialog 3 on Audio545217 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545217$19 implements Runnable {
	final Audio545217 outer;
	
	Audio545217$19(Audio545217 activity1) {
		outer = activity1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
