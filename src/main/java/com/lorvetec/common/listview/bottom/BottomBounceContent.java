/*
 * A text row that serves as its own bottom layer: placed at the foot of a FrameLayout parent, it
 * grows to the pulled distance and switches its text once letting go would load more.
 */
package com.lorvetec.common.listview.bottom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * "上拉加载更多" below the list, "释放加载更多" once letting go loads more.
 */
public class BottomBounceContent extends TextView implements BottomBounceLayer {

    public BottomBounceContent(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    @Override
    public View createView(ViewGroup parent) {
        // FrameLayout params with BOTTOM gravity expect the parent given to setLayer to be a
        // FrameLayout; the parent argument itself is not used.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return this;
    }

    @Override
    public void onPull(int distance, boolean ready) {
        setText(ready ? "释放加载更多" : "上拉加载更多");
        // setHeight takes pixels, so the row is as tall as the gap left under the list.
        setHeight(distance);
    }
}
