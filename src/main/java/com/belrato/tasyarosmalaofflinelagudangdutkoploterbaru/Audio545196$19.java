/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.widget.Toast;

final class Audio545196$19 implements Runnable
{
    final Audio545196 this$0;
    
    Audio545196$19(final Audio545196 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
