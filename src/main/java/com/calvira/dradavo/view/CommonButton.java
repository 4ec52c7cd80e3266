package com.calvira.dradavo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.calvira.R;

/**
 * The app's plain option button: a text button that shows when it is selected.
 */
public class CommonButton extends Button {

    public CommonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.base_option_background);
    }

    public CommonButton(Context context, String title) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.base_option_background);
    }
}
