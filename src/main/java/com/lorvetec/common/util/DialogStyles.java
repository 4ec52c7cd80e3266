package com.lorvetec.common.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * The message dialogs' style name, and the plain form of a number value for display.
 */
public class DialogStyles {
    public static final String STYLE_DEFAULT = "default";

    public static String getStyle(Context context) {
        return STYLE_DEFAULT;
    }

    /**
     * Drops a trailing ".0" and trailing decimal zeros: "12.50" gives "12.5", "3.0" gives "3".
     * Text that is not a number is returned unchanged.
     */
    public static String format(String value) {
        if (TextUtils.isEmpty(value) || !value.contains(".")) {
            return value == null ? "" : value;
        }
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return value;
        }
        String back = value.replaceAll("0+$", "");
        return back.endsWith(".") ? back.substring(0, back.length() - 1) : back;
    }
}
