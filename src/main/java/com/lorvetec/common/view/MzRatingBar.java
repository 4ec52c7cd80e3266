/*
 * A horizontal row of five star TextViews. Each star's tag holds its 1-based rank, a tap sets the
 * value to that rank through setValue and then reports it, and setValue recolours the stars.
 * Calling setValue directly does not notify the listener.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Five stars; the first value stars show filled. Tapping the n-th star sets the value to n and
 * tells the listener.
 */
public class MzRatingBar extends LinearLayout {

    public interface OnRatingSelectListener {
        void onRatingSelect(MzRatingBar rating, int value);
    }

    private static final int STAR_COUNT = 5;
    private static final int FILLED = 0xFFFFB300;
    private static final int EMPTY = 0xFFBDBDBD;
    private int value;
    private OnRatingSelectListener listener;

    public MzRatingBar(Context context) {
        this(context, null);
    }

    public MzRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 1; i <= STAR_COUNT; i++) {
            TextView star = new TextView(context);
            star.setText("★");
            star.setTextSize(24);
            star.setGravity(Gravity.CENTER);
            // Tags run from 1 to 5; the click handler reads the tag back as the new value.
            star.setTag(i);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue((Integer) v.getTag());
                    if (listener != null) {
                        listener.onRatingSelect(MzRatingBar.this, value);
                    }
                }
            });
            addView(star);
        }
        // Starts with all stars empty; it runs after the loop because setValue recolours all five
        // children.
        setValue(0);
    }

    public void setValue(int value) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0; star i (0-based) is filled when i <
        // value, so value 3 fills the first three.
        this.value = Math.max(0, Math.min(STAR_COUNT, value));
        for (int i = 0; i < STAR_COUNT; i++) {
            ((TextView) getChildAt(i)).setTextColor(i < this.value ? FILLED : EMPTY);
        }
    }

    public void setSelectListen(OnRatingSelectListener listener) {
        this.listener = listener;
    }
}
