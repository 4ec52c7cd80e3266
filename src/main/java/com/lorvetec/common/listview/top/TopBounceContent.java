/*
 * A text row that serves as its own top layer: placed at the head of a FrameLayout parent, it
 * grows to the pulled distance and switches its text once letting go would refresh.
 */
package com.lorvetec.common.listview.top;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * "下拉刷新" above the list, "释放立即刷新" once letting go refreshes.
 */
public class TopBounceContent extends TextView implements TopBounceLayer {

    public TopBounceContent(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    @Override
    public View createView(ViewGroup parent) {
        // FrameLayout params with TOP gravity expect the parent given to setLayer to be a
        // FrameLayout; the parent argument itself is not used.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return this;
    }

    @Override
    public void onPull(int distance, boolean ready) {
        setText(ready ? "释放立即刷新" : "下拉刷新");
        // setHeight takes pixels, so the row fills the gap opened above the list.
        setHeight(distance);
    }
}
