// Stand-in for the pull-to-refresh list library: a LinearLayout holding the refreshable view; a
// drag away from the list's start or end (as the mode allows) past a threshold calls the listener
// once, until onRefreshComplete.
package com.draderio.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    private boolean atStart() {
        return !(refreshableView instanceof AbsListView) || !refreshableView.canScrollVertically(-1);
    }

    private boolean atEnd() {
        return !(refreshableView instanceof AbsListView) || !refreshableView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null) {
            float dy = event.getY() - downY;
            float threshold = 48 * getResources().getDisplayMetrics().density;
            boolean fromStart = dy > threshold && atStart() && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH);
            boolean fromEnd = -dy > threshold && atEnd() && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH);
            if (fromStart || fromEnd) {
                refreshing = true;
                loadingMore = fromEnd;
                listener.onRefresh(this);
            }
        }
        return false;
    }

    /** The refresh under way was pulled from the end (load more), not from the start. */
    private boolean loadingMore;

    public boolean isLoadingMore() {
        return loadingMore;
    }
}
