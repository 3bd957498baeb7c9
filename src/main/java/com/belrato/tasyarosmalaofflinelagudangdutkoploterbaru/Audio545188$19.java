/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545188$19 implements Runnable {
	final Audio545188 audio;
	
	Audio545188$19(Audio545188 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(	3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
