/*
 * Lets a list be pulled past its ends. onInterceptTouchEvent takes over a gesture only when a move
 * goes toward an edge the list already shows and a layer exists for that side. After that,
 * onTouchEvent keeps a signed pull distance, moves the content by it and shows the matching layer.
 * On release it calls the callback when the distance reaches the threshold. attach must supply the
 * config and the list before any pull can start, and setLayer decides which directions are
 * allowed.
 */
package com.lorvetec.common.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvetec.common.listview.bottom.BottomBounceLayer;
import com.lorvetec.common.listview.top.TopBounceLayer;

/**
 * Holds a list. Pulled down while the list shows its first row, the list follows the finger at
 * half speed with the top layer shown above it; let go beyond 64 dp it asks for a refresh. Pulled
 * up at the last row the same goes for the bottom layer and loading more.
 */
public class BounceLayout extends FrameLayout {
    private TopBounceLayer topLayer;
    private View topView;
    private BottomBounceLayer bottomLayer;
    private View bottomView;
    private EventForwardingHelper forwardingHelper;
    private BounceRecyclerConfig config;
    private View content;
    private BounceCallback callback;
    private float lastX;
    private float lastY;
    /** Positive while pulled down, negative while pulled up. */
    private float pulled;
    /**
     * 64 dp in pixels, fixed when the layout is built; at density 3 it is 192 px.
     */
    private final int threshold;

    public BounceLayout(Context context) {
        this(context, null);
    }

    public BounceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Puts the layer's view into the parent, in place of the previous top layer; null removes it.
     */
    public void setLayer(TopBounceLayer layer, ViewGroup parent) {
        removeLayerView(topView);
        topLayer = layer;
        // With a null parent the layer is still kept, so pulling and the callback still work for
        // this side, but no view is shown and onPull is not called.
        topView = layer == null || parent == null ? null : addLayerView(layer.createView(parent), parent);
    }

    public void setLayer(BottomBounceLayer layer, ViewGroup parent) {
        removeLayerView(bottomView);
        bottomLayer = layer;
        bottomView = layer == null || parent == null ? null : addLayerView(layer.createView(parent), parent);
    }

    private static View addLayerView(View view, ViewGroup parent) {
        view.setVisibility(GONE);
        // Index 0 puts the layer first among the parent's children, so it is drawn under the views
        // added after it; it stays GONE until a pull toward its side.
        parent.addView(view, 0);
        return view;
    }

    private static void removeLayerView(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setEventForwardingHelper(EventForwardingHelper helper) {
        this.forwardingHelper = helper;
    }

    public void attach(BounceRecyclerConfig config, View content) {
        this.config = config;
        this.content = content;
    }

    public void setBounceCallBack(BounceCallback callback) {
        this.callback = callback;
    }

    private boolean canPull(float dy) {
        if (content == null || config == null) {
            return false;
        }
        // A positive dy is a finger moving down, which may pull only when the list can't scroll
        // further up; a negative dy likewise needs the list at its bottom.
        return (dy > 0 && topLayer != null && config.isAtTop(content))
                || (dy < 0 && bottomLayer != null && config.isAtBottom(content));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                pulled = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - lastX;
                float dy = ev.getY() - lastY;
                // Returning true hands the rest of the gesture to onTouchEvent. lastX and lastY
                // are left at the previous point, so the move that started the pull is counted in
                // the first delta there.
                if (canPull(dy) && (forwardingHelper == null || forwardingHelper.intercept(ev.getX(), ev.getY(), dx, dy))) {
                    return true;
                }
                // Moves that stay with the list still advance the reference point, so dy is the
                // step since the last event rather than since the touch began.
                lastX = ev.getX();
                lastY = ev.getY();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                pulled = 0;
                // Returning true on a down that no child took keeps the following moves coming to
                // this layout.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The list follows at half the finger's speed: a 300 px drag moves it 150 px.
                float next = pulled + (ev.getY() - lastY) / 2;
                lastX = ev.getX();
                lastY = ev.getY();
                // a pull keeps its direction until it is let go
                pulled = pulled > 0 ? Math.max(0, next) : pulled < 0 ? Math.min(0, next) : next;
                showPull();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float distance = pulled;
                pulled = 0;
                showPull();
                // A cancel springs the list back without calling the callback; only lifting the
                // finger counts.
                if (callback != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // With a threshold of 128 px, a release at pulled 150 asks for a refresh, and
                    // one at -100 does nothing.
                    if (distance >= threshold && topLayer != null) {
                        callback.onRefresh();
                    } else if (distance <= -threshold && bottomLayer != null) {
                        callback.onLoadMore();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void showPull() {
        if (content != null) {
            content.setTranslationY(pulled);
        }
        // Both layers get the same unsigned distance, and only the one on the pulled side is
        // visible. A layer view is non-null only when setLayer stored a layer, so onPull always
        // has a target.
        int distance = (int) Math.abs(pulled);
        if (topView != null) {
            topView.setVisibility(pulled > 0 ? VISIBLE : GONE);
            topLayer.onPull(distance, distance >= threshold);
        }
        if (bottomView != null) {
            bottomView.setVisibility(pulled < 0 ? VISIBLE : GONE);
            bottomLayer.onPull(distance, distance >= threshold);
        }
    }
}
