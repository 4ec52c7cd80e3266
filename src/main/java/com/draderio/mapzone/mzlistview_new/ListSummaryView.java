package com.draderio.mapzone.mzlistview_new;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The summary row under a titled list, as wide as the list's content.
 */
public class ListSummaryView extends LinearLayout {

    public ListSummaryView(Context context) {
        super(context);
    }

    public void setContentWidth(int width) {
        setLayoutParams(new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
