package main.com.mapzone_utils_camera.download;

/**
 * How the attachment browsers lay out on this device: the grid's column count (the first one set
 * stays) and whether names are shown under the thumbnails.
 */
public class DeviceUtil {

    private static int columnCount = -1;
    private static boolean showNameText = true;

    public static int getColumnCount() {
        return columnCount;
    }

    public static void setColumnCount(int count) {
        columnCount = count;
    }

    public static boolean isShowNameText() {
        return showNameText;
    }
}
