package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A menu button: an icon over its label. Selected, the icon and label take the highlight colour
 * (a colour filter on the icon). The mode (button or tab, ToolbarItem) is the item's; the look is
 * the same for both.
 */
public class TextIconFilterColorButton extends TextView {
    private static final int SELECTED_COLOR = 0xFF1976D2;
    private static final int NORMAL_COLOR = 0xFF202020;
    public TextIconFilterColorButton(Context context) {
        this(context, null);
    }

    public TextIconFilterColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setData(boolean showIcon, int mode, int img, String name) {
        setText(name);
        Drawable icon = showIcon && img != 0 ? getResources().getDrawable(img, null).mutate() : null;
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        setSelectState(false);
    }

    public void setSelectState(boolean selected) {
        setSelected(selected);
        setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            if (selected) {
                icon.setColorFilter(SELECTED_COLOR, PorterDuff.Mode.SRC_IN);
            } else {
                icon.clearColorFilter();
            }
        }
    }
}
