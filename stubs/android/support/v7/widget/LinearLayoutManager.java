// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (not served by
// the registries here): scrolls the stand-in RecyclerView to a row and reports the first row that
// is wholly in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
                    // This puts the row at the top, unlike the real one, which scrolls only enough
                    // to show it.
                    recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
