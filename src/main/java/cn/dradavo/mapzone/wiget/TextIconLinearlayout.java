package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A layout of an icon and a text (its children from the layout file) that shows a selected and a
 * normal state: the normal icon and text colour when not selected, the highlight colour and the
 * pressed look (when its press mode is set) when selected.
 */
public class TextIconLinearlayout extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFF1976D2;
    private int pressMode;
    private int displayMode;
    private int normalId;
    private int normalColor = 0xFF202020;

    public TextIconLinearlayout(Context context) {
        super(context);
    }

    public TextIconLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayMode(int pressMode, int displayMode) {
        this.pressMode = pressMode;
        this.displayMode = displayMode;
    }

    public void setNormalID(int normalId) {
        this.normalId = normalId;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setSelectState(boolean selected) {
        setSelected(selected);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView && normalId != 0) {
                ((ImageView) child).setImageResource(normalId);
                child.setAlpha(selected && pressMode == 1 ? 0.6f : 1f);
            } else if (child instanceof TextView && displayMode != 0) {
                ((TextView) child).setTextColor(selected ? SELECTED_COLOR : normalColor);
            }
        }
    }
}
