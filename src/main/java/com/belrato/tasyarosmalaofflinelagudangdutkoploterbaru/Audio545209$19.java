package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio545209$19 implements Runnable {
    private final Audio545209 activity;
    
    Audio545209$19(final Audio545209 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, without opening the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
