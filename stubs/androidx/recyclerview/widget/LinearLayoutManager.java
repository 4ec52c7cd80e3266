// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView library):
// lays a RecyclerView's items one after another, top to bottom or left to right. Only the
// members the program calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored here, so items always run from the start. AndroidX lays them
        // out from the end when it is true.
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /** Scrolls its list so that the item at position starts offset pixels from the list's start. */
    public void scrollToPositionWithOffset(int position, int offset) {
        // With no RecyclerView attached, the request is dropped here. AndroidX keeps the pending
        // position and offset and applies them on the next layout.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(position, offset);
        }
    }

    @Override
    void measureAndPlace(RecyclerView parent, int width) {
        int along = 0;
        int across = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect d = parent.offsetsOf(child);
            int before = d.left + lp.leftMargin;
            int above = d.top + lp.topMargin;
            if (mOrientation == VERTICAL) {
                measure(parent, child, width - before - d.right - lp.rightMargin, false);
                place(child, before, along + above);
                along += above + child.getMeasuredHeight() + lp.bottomMargin + d.bottom;
            } else {
                measure(parent, child, width, true);
                place(child, along + before, above);
                along += before + child.getMeasuredWidth() + lp.rightMargin + d.right;
                across = Math.max(across, above + child.getMeasuredHeight() + lp.bottomMargin + d.bottom);
            }
        }
        parent.mContentWidth = mOrientation == VERTICAL ? width : along;
        parent.mContentHeight = mOrientation == VERTICAL ? along : across;
    }
}
