/*
 * Shows a toast built from a custom layout: the text view gets 50-pixel side margins, and the
 * toast sits at the given gravity, offset 120 pixels vertically.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvira.R;

public class ToastUtils {
    public static void showToast(Context context, String toastContent) {
        // Long duration, pinned to the top of the screen.
        showTopToast(context, toastContent, Toast.LENGTH_LONG, Gravity.TOP);
    }

    public static void showTopToast(Context context, String toastContent, int duration, int gravity) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_top_toast, null);
        TextView tv_content = (TextView) view.findViewById(R.id.view_toast_content);
        tv_content.setText(toastContent);
        // Replaces the text view's layout params so it wraps its content inside the inflated view.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 50;
        layoutParams.rightMargin = 50;
        tv_content.setLayoutParams(layoutParams);
        Toast nameToast = new Toast(context);
        nameToast.setView(view);
        nameToast.setDuration(duration);
        nameToast.setGravity(gravity, 0, 120);
        // 全屏显示时避免提示侧遮拦
        nameToast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        nameToast.show();
    }
}
