/*
 * Adds handle-based drag reordering to a ListView. onInterceptTouchEvent claims a press that lands
 * on the adapter's handle view and records the row; onTouchEvent then consumes the gesture until
 * it ends and reports a drop on another row through onItemMoved. dragPosition is INVALID_POSITION
 * whenever no drag is running.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place by their handle, when its adapter is a
 * DragSortListener: a press on the row's handle starts the drag, the release over another row
 * reports the move to the adapter, which reorders its items.
 */
public class DragDropListView extends ListView {
    private DragSortListener dragSortListener;
    private int dragPosition = INVALID_POSITION;
    private View dragView;

    public DragDropListView(Context context) {
        super(context);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragDropAdapter(ListAdapter adapter) {
        setAdapter(adapter);
        // Dragging works only when the adapter is set through this method: a plain setAdapter
        // leaves the listener unset, and an adapter that is not a DragSortListener turns dragging
        // off.
        dragSortListener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragSortListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // pointToPosition returns an adapter position, and subtracting the first visible
            // position gives the child index: position 12 with first visible 10 is child 2.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(dragSortListener.getDragViewId());
            if (handle != null && hitsHandle(row, handle, ev)) {
                dragPosition = position;
                dragView = row;
                dragSortListener.onItemDragStarted(this, row, position, getItemIdAtPosition(position));
                // Returning true takes the rest of the gesture away from the row, so the following
                // events come to onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private static boolean hitsHandle(View row, View handle, MotionEvent ev) {
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // getHitRect is relative to the handle's parent, so the rect is shifted by each ancestor's
        // offset up to the row: a handle at left 8 in a container at left 300 ends at left 308 in
        // row coordinates.
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        // The touch is in list coordinates, so the row's offset is removed before testing.
        return rect.contains((int) ev.getX() - row.getLeft(), (int) ev.getY() - row.getTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int target = pointToPosition((int) ev.getX(), (int) ev.getY());
            // A release outside any row, a release on the starting row and a cancel all move
            // nothing; in every case the drag state is cleared below.
            if (action == MotionEvent.ACTION_UP && target != INVALID_POSITION && target != dragPosition) {
                dragSortListener.onItemMoved(this, dragView, dragPosition, target, getItemIdAtPosition(target));
            }
            dragPosition = INVALID_POSITION;
            dragView = null;
        }
        // During a drag every event is consumed, so the list neither scrolls nor clicks.
        return true;
    }
}
