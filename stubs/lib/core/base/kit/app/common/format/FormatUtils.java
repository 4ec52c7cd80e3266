// Stand-in for the map engine's formatting helpers: dates by a style number, rounded numbers.
package lib.core.base.kit.app.common.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    /** Date styles: 1 year ... 4 minutes, 5 seconds without separators (the track times), 6 seconds with them. */
    private static final String[] PATTERNS = {"yyyy", "yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH:mm",
            "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};

    private static String pattern(int style) {
        return PATTERNS[style >= 0 && style < PATTERNS.length ? style : 5];
    }

    public static String formatTime(int style, long millis) {
        return new SimpleDateFormat(pattern(style), Locale.US).format(new Date(millis));
    }

    public static String formatDateTime(int style, long millis) {
        return formatTime(style, millis);
    }

    public static String getCurrentTime(int style) {
        return formatTime(style, System.currentTimeMillis());
    }

    /** Rounded half up to two decimals. */
    public static double roundValue(double value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A longitude or latitude rounded half up to eight decimals (about a millimetre). */
    public static double roundCoordinate(double value) {
        return new BigDecimal(value).setScale(8, RoundingMode.HALF_UP).doubleValue();
    }

    /** length random letters and digits. */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.util.Random random = new java.util.Random();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(random.nextInt(chars.length())));
        }
        return out.toString();
    }

    /** digits decimals; grouping adds thousands separators. */
    public static String formatDouble(double value, int digits, boolean grouping) {
        java.text.NumberFormat f = java.text.NumberFormat.getInstance(Locale.US);
        f.setGroupingUsed(grouping);
        f.setMaximumFractionDigits(digits);
        f.setMinimumFractionDigits(digits);
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(value);
    }
}
