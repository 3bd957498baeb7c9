/*
 * RecyclerView that drops its adapter when it leaves the window, so no adapter stays attached to a
 * list that is off screen.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null detaches this view from the adapter, and true recycles the current item
        // views rather than keeping them.
        swapAdapter(null, true);
    }
}
