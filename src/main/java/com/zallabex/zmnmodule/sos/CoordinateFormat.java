/*
 * Rounds and formats latitude and longitude values. The two rounding helpers format with a
 * US-locale DecimalFormat and parse the text back to a double, so the decimal mark is always a dot
 * whatever the device locale. formatDegrees chooses degree-minute, degree-minute-second or
 * three-decimal output by type. It splits the double's default string form at its decimal point.
 */
package com.zallabex.zmnmodule.sos;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 经纬度格式化
 */
public class CoordinateFormat {
    /**
     * 保留6位小数
     */
    public static double roundSixDecimals(double dobValue) {
        String result = "";
        // The leading '#' allows no integer digit, so 0.5 formats as .500000, which
        // Double.parseDouble still accepts. DecimalFormat rounds HALF_EVEN by default.
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        result = df.format(dobValue);
        return Double.parseDouble(result);
    }

    /**
     * 保留3位小数
     */
    public static double roundThreeDecimals(double dobValue) {
        String result = "";
        DecimalFormat df = new DecimalFormat("#.000", new DecimalFormatSymbols(Locale.US));
        result = df.format(dobValue);
        return Double.parseDouble(result);
    }

    /**
     * 根据不同类型格式化坐标
     *
     * @param type 2：度分（分保留四位小数），3：度分秒，其他：保留三位小数
     */
    public static String formatDegrees(double var, int type) {
        if (type == 2) { // 度分
            // This formatter uses the default locale, unlike the rounding helpers, and keeps up to
            // four decimals of the minutes.
            DecimalFormat df = new DecimalFormat(".####");
            String a = var + "";
            // 先取整数
            String degree = a.split("\\.")[0];
            // 在取小数分钟
            Double dframa = Double.parseDouble("0." + (var + "").split("\\.")[1]);
            // Example: 116.5 splits into "116" and 0.5, which gives 30 minutes and prints as
            // 116°30′.
            Double min = 60 * dframa;
            return degree + "°" + df.format(min) + "′";
        } else if (type == 3) { // 度分秒
            // 先取整数
            String degree = (var + "").split("\\.")[0];
            // 在取小数分钟
            Double tenMin = Double.parseDouble("0." + (var + "").split("\\.")[1]);
            Double afterdian = 60 * tenMin;
            String min = afterdian + "";
            // 获取到秒
            Double miao = Double.parseDouble("0." + min.split("\\.")[1]);
            // Seconds come from the fractional part of the minutes, rounded to a whole number. For
            // 116.51, 0.51 of a degree is about 30.6 minutes, which gives 30′ and about 36″.
            String sec = Math.round(60 * miao) + "";
            return degree + "°" + min.split("\\.")[0] + "′" + sec + "″";
        }
        // Any other type rounds to three decimals and returns Double's own toString, so trailing
        // zeros drop: 12.3456 gives 12.346 and 12.5 gives 12.5.
        return Double.parseDouble(new DecimalFormat("#.000", new DecimalFormatSymbols(Locale.US)).format(var)) + "";
    }
}
