package com.lorvetec.common.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

/**
 * Screen density conversions and the number and JSON formatting the form cells share.
 */
public class DensityUtils {
    public static final String TAG = "MzForm";

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    /**
     * Rounds half up to the given number of decimals, keeping trailing zeros: 1.25 with 1 gives "1.3".
     */
    public static String format(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Double.toString(value)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A coordinate as the form stores it: eight decimals, as the GPS panel shows it.
     */
    public static String formatCoordinate(double value) {
        return format(value, 8);
    }

    /**
     * The number in the text, or 0 when the text holds none.
     */
    public static double parseNumber(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Values of a record as the forms read them: every value a string, null as "".
     */
    public static JSONObject normalizeJson(JSONObject json) {
        JSONObject back = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            try {
                if (value == null || value == JSONObject.NULL) {
                    back.put(key, "");
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    back.put(key, value);
                } else {
                    back.put(key, String.valueOf(value));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return back;
    }
}
