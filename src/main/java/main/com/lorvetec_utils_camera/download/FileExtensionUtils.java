package main.com.mapzone_utils_camera.download;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * File name and number text helpers of the camera screens.
 */
public class FileExtensionUtils {

    /** The file name's extension from its last dot on (".jpg"), empty when it has none. */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The value rounded half up to the digits; keepZeros false drops trailing zeros (2.0 gives "2"). */
    public static String formatDecimal(double value, int digits, boolean keepZeros) {
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP);
        if (!keepZeros) {
            rounded = rounded.stripTrailingZeros();
        }
        return rounded.toPlainString();
    }
}
