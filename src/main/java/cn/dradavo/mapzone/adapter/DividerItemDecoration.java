package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin line between the items of a list: below each item of a vertical list, right of each item
 * of a horizontal one; drawn with a given drawable when one is set.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private int size;
    private final Paint paint = new Paint();
    private Drawable drawable;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        this.size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(Color.parseColor("#E0E0E0"));
    }

    /** The divider drawn from now on, as thick as its intrinsic height (or width when horizontal). */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        int thickness = orientation == VERTICAL ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
        if (thickness > 0) {
            size = thickness;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Rect bounds = orientation == VERTICAL
                    ? new Rect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size)
                    : new Rect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom());
            if (drawable != null) {
                drawable.setBounds(bounds);
                drawable.draw(c);
            } else {
                c.drawRect(bounds, paint);
            }
        }
    }
}
