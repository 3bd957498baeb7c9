package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

/**
 * A runnable which closes the track details dialog and displays an error toast when track 
 * information could not be retrieved.
 */
final class ToastFailureRunnable implements Runnable {
	/**
	 * The parent Activity.
	 */
	final Audio545170 owner;
	
	/**
	 * Creates a new toast error message presenter.
	 * @param c The parent activity.
	 */
	ToastFailureRunnable(Audio545170 c) {
		owner = c;
	}
	
	// Shows a simple error message to the user.
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast appears, so the failure does not leave it on screen.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
