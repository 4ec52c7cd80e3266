/*
 * Converts a decimal degree value to a degrees-minutes-seconds string with seconds to two
 * decimals.
 */
package com.zallabex.zmnmodule.sos;

public class DegreeFormatter {

    /**
     * 转换单位 角分秒
     */
    public static String toDms(double degree) {
        int dup = (int) degree;
        double minTemp = (degree - dup) * 60;
        int min = (int) Math.abs(minTemp);
        double sec = ((Math.abs(minTemp) - Math.abs(min)) * 60);
        String keepTwoDecimal = String.format("%.2f", sec); // 四舍五入小数点后两位
        // Minutes and seconds are absolute, and the sign rides on the degree part. A "-" is added
        // by hand when the integer degree is 0, so -0.5 gives -0°30'0.00".
        return (degree < 0 && dup == 0 ? "-" : "") + dup + "°" + Math.abs(min) + "'" + keepTwoDecimal + "\"";
    }

}
