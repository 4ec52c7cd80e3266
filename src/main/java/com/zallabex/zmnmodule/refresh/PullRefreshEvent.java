/*
 * A down press only records its y; once a move goes past the touch slop toward the header while
 * the content cannot scroll up, or toward the footer while it cannot scroll down, the layout takes
 * the gesture. Each move then shows the header or footer by the sign of the distance and reports
 * progress as distance over a 60 dp threshold, and releasing at progress 1 or more starts a
 * refresh or load more. The refreshing and loading flags block new pulls until the finish methods
 * clear them.
 */
package com.zallabex.zmnmodule.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh layout: a refresh header above and a load-more footer below its content
 * child. Pulling the content down past the threshold at its top starts a refresh, pulling it up
 * at its bottom starts loading more; the RefreshListener hears both and ends them with
 * finishRefresh and finishLoadMore.
 */
public class PullRefreshEvent extends LinearLayout {

    public interface RefreshListener {
        void onRefresh(PullRefreshEvent pullRefreshEvent);

        void onLoadMore(PullRefreshEvent pullRefreshEvent);
    }

    /**
     * Follows a pull from its start to its end by the distance pulled.
     */
    public interface OnPullListener {
        void onStart(View v);

        void onEnd(View v);

        void onPull(View v, float pullDistance);
    }

    private View headerView;
    /**
     * Fully qualified because the nested OnPullListener interface shadows the package one inside
     * this class.
     */
    private com.zallabex.zmnmodule.refresh.OnPullListener headerHolder;
    private View footerView;
    private OnLoadMoreListener footerHolder;
    private RefreshListener listener;
    private int animationDuration;
    private final int touchSlop;
    private final float threshold;
    private float downY;
    private float progress;
    private boolean pulling;
    private boolean refreshing;
    private boolean loading;

    public PullRefreshEvent(Context context) {
        this(context, null);
    }

    public PullRefreshEvent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels: at density 3 this is 180, the pull needed for progress 1.
        threshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setRefreshHeader(int layoutId, com.zallabex.zmnmodule.refresh.OnPullListener holder) {
        // Inflated against this layout for its layout params, but attached only by addView, at
        // index 0 above the content.
        headerView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        headerView.setVisibility(GONE);
        headerHolder = holder;
        addView(headerView, 0);
    }

    public void setLoardMoreFooter(int layoutId, OnLoadMoreListener holder) {
        footerView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        footerView.setVisibility(GONE);
        footerHolder = holder;
        addView(footerView);
    }

    public void setAnimationDuration(int duration) {
        this.animationDuration = duration;
    }

    public void setOnStartListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer was added before the inflated content: it goes below it.
        if (footerView != null) {
            removeView(footerView);
            addView(footerView);
        }
    }

    /**
     * First child that is neither header nor footer; with none, pulls are allowed in both
     * directions.
     */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Never taking the down press leaves it with the child, so taps and scrolls still
            // reach the content.
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && !loading) {
            float dy = ev.getY() - downY;
            View content = content();
            // For example, with a slop of 24 px a 30 px downward move at the content's top is
            // taken.
            if (dy > touchSlop && headerView != null && (content == null || !content.canScrollVertically(-1))) {
                return true;
            }
            return dy < -touchSlop && footerView != null && (content == null || !content.canScrollVertically(1));
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the y recorded at the down press, whether the intercept or this method saw
        // it.
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pulling = true;
                // With a 180 px threshold, a 90 px pull gives 0.5 and a 200 px pull about 1.11,
                // which passes.
                progress = Math.abs(dy) / threshold;
                if (dy > 0 && headerView != null) {
                    headerView.setVisibility(VISIBLE);
                    headerHolder.onPullProgress(headerView, progress);
                } else if (dy < 0 && footerView != null) {
                    footerView.setVisibility(VISIBLE);
                    footerHolder.onPullProgress(footerView, progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release can start an action; a cancel always falls to the reset branch.
                // Direction comes from dy at the release, while progress is kept from the last
                // move.
                if (pulling && !refreshing && !loading && progress >= 1.0f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dy > 0) {
                        startRefresh();
                    } else {
                        startLoadMore();
                    }
                } else {
                    // Hides whatever the pull showed, leaving a running refresh or load as it is.
                    if (!refreshing) finishRefresh();
                    if (!loading) finishLoadMore();
                }
                pulling = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startRefresh() {
        if (headerView == null) return;
        refreshing = true;
        headerView.setVisibility(VISIBLE);
        headerHolder.onStartLoading(headerView);
        // The listener must call finishRefresh later, or no new pull is taken.
        if (listener != null) listener.onRefresh(this);
    }

    private void startLoadMore() {
        if (footerView == null) return;
        loading = true;
        footerView.setVisibility(VISIBLE);
        footerHolder.onStartLoading(footerView);
        if (listener != null) listener.onLoadMore(this);
    }

    /**
     * Also runs after each pull that starts nothing, so it is called while idle as well as to end
     * a refresh.
     */
    public void finishRefresh() {
        refreshing = false;
        if (headerView != null) {
            headerHolder.onReset(headerView);
            headerView.setVisibility(GONE);
        }
    }

    public void finishLoadMore() {
        loading = false;
        if (footerView != null) {
            footerHolder.onReset(footerView);
            footerView.setVisibility(GONE);
        }
    }
}
