/*
 * Wraps one FormView in a vertical ScrollView, full width and as tall as its content, so a long
 * form scrolls; callers reach the form through getFormView.
 */
package com.draderio.mapzone.mzform.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A FormView that scrolls.
 */
public class ScrollFormView extends ScrollView {
    private final FormView formView;

    public ScrollFormView(Context context) {
        this(context, null);
    }

    public ScrollFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        formView = new FormView(context);
        addView(formView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FormView getFormView() {
        return formView;
    }
}
