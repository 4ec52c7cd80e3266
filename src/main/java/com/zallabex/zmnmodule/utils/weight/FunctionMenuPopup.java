/*
 * A 190dp-wide popup menu whose layout is inflated when the popup is built. Callers can reach that
 * layout through getContentLayout to wire up its items. showFunctionMenu then configures the
 * window and places it so its right edge meets the anchor's left edge, level with the anchor's
 * top.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zallabex.zmnmodule.R;

public class FunctionMenuPopup extends PopupWindow {

    LinearLayout contentLayout;
    private View anchorView;
    private Context context;

    public FunctionMenuPopup(Context context, View anchor) {
        this.context = context;
        this.anchorView = anchor;
        contentLayout = (LinearLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.a_timeline_function2, null);
    }

    public View getContentLayout() {
        return contentLayout;
    }

    @SuppressLint("NewApi")
    public void showFunctionMenu() {
        this.setContentView(contentLayout);

        this.setWidth(dpToPx(context, 190));
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        this.setAnimationStyle(R.style.cricleBottomAnimation);
        // x is the anchor's screen x minus the popup width. At density 2, the width is 380px, so
        // an anchor at x=800 opens the popup at x=420.
        this.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] - this.getWidth(), location[1]);

    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 190dp at density 2.75 is
     * 522.5, giving 523.
     */
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5);
    }

}
