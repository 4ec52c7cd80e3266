// Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX RecyclerView library):
// lays a RecyclerView's items in rows of spanCount equal cells, each row as tall as its tallest
// item. Only the members the program calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    @Override
    void measureAndPlace(RecyclerView parent, int width) {
        // Always lays out a vertical grid, whatever the orientation; AndroidX fills columns for
        // HORIZONTAL. The leftover pixels stay empty here: width 100 with 3 spans gives cells of
        // 33, 33 and 33, where AndroidX spreads the extra pixel among the cells.
        int cell = width / mSpanCount;
        int rowTop = 0;
        int rowHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            int column = i % mSpanCount;
            if (column == 0) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect d = parent.offsetsOf(child);
            int before = d.left + lp.leftMargin;
            int above = d.top + lp.topMargin;
            measure(parent, child, cell - before - d.right - lp.rightMargin, false);
            place(child, column * cell + before, rowTop + above);
            rowHeight = Math.max(rowHeight, above + child.getMeasuredHeight() + lp.bottomMargin + d.bottom);
        }
        parent.mContentWidth = width;
        parent.mContentHeight = rowTop + rowHeight;
    }
}
