/*
 * Builds a settings popup that takes focus, closes on a touch outside it, sizes itself to its
 * content and is filled from a layout resource. The popup is then dropped below an anchor view.
 * The content must be set with setContentLayout before showAt.
 */
package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The old camera screen's settings popup (its picture sizes).
 */
public class SettingPopupWindow extends PopupWindow {

    /**
     * Kept for the inflater in setContentLayout, since the popup itself offers no context.
     */
    private final Context context;

    public SettingPopupWindow(Context context) {
        super(context);
        this.context = context;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xEE333333));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The layout is inflated with no parent, so its root's layout parameters are not applied. The
     * popup's own wrap-content width and height size it instead.
     */
    public void setContentLayout(int layout) {
        setContentView(LayoutInflater.from(context).inflate(layout, null));
    }

    /** Shows it under the anchor, moved by the offsets. */
    public void showAt(View anchor, int xOff, int yOff) {
        showAsDropDown(anchor, xOff, yOff);
    }
}
