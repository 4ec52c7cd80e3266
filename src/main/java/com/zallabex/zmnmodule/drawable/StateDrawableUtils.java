package com.zallabex.zmnmodule.drawable;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class StateDrawableUtils {

    /**
     * Creates selector
     *
     * @param normalColor  Color in normal mode
     * @param pressedColor Color in pressed mode
     * @return selector
     */
    public static Drawable createPressedSelector(String normalColor, String pressedColor) {
        // Both entries require the enabled state, so a disabled view matches neither of them and
        // draws nothing.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                createShapeDrawable(normalColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                createShapeDrawable(pressedColor));
        return stateListDrawable;
    }

    /**
     * Creates shape drawable
     *
     * @param color Color to fill in
     * @return shape drawable
     */
    private static GradientDrawable createShapeDrawable(String color) {
        // The oval is built before the color is parsed, so a bad color string logs the error and
        // returns an oval with no fill set.
        GradientDrawable shape = null;
        try {
            shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setUseLevel(false);
            shape.setColor(Color.parseColor(color));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return shape;
    }

    /**
     * Creates disabled selector
     *
     * @param normalColor Color in disabled mode
     * @return disabled selector
     */
    public static Drawable createDisabledSelector(String normalColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // This matches only the disabled state; enabled views get no drawable.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                createShapeDrawable(normalColor));
        return stateListDrawable;
    }
}
