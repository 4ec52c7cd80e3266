package com.lorvetec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of the filter bar's record list, filled by FilterBarListener.bindRecordView.
 */
public class ListItemDecorator extends LinearLayout {

    public ListItemDecorator(Context context) {
        this(context, null);
    }

    public ListItemDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
