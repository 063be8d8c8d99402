// Stand-in for the support library's RecyclerView: a vertical, scrolling list that shows one row
// view per adapter item and rebuilds its rows when the adapter changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter<?> adapter;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Binds one row per item, reusing the rows already made. */
    void rebuild() {
        if (adapter != null) {
            bindRows(adapter);
        }
    }

    /**
     * Unlike the library, which creates and binds only the rows in view and recycles them as the
     * list scrolls, this stub keeps one holder and one row view per item and rebinds every one of
     * them on each call.
     */
    private <VH extends ViewHolder> void bindRows(Adapter<VH> a) {
        int count = a.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                VH holder = a.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            @SuppressWarnings("unchecked")
            VH holder = (VH) holders.get(i);
            a.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            // Rebinds at once, within this call, while the library only marks its data as changed
            // and rebinds on its next layout pass.
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
