/*
 * Reads the pixel width and height of the activity's default display once, at construction. The
 * getters then return those stored values, even if the display later changes.
 */
package com.zallabex.zmnmodule.activity.k2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * @description 用以获取屏幕的高度宽度信息
 */
class ScreenSize {
    private int width;
    private int height;

    public ScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        // widthPixels and heightPixels are in physical pixels, not density-independent units.
        wm.getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "Screen{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
