// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in's
// rows and reports which row is fully in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top once the rows are laid out. */
    public void scrollToPosition(final int position) {
        final RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        recycler.post(new Runnable() {
            public void run() {
                View row = recycler.rows.getChildAt(position);
                if (row != null) {
                    // This always puts the row at the top; the library scrolls only as far as
                    // needed to show it.
                    recycler.scrollTo(0, row.getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
