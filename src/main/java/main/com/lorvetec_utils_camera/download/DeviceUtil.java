package main.com.mapzone_utils_camera.download;

import android.widget.PopupWindow;

/**
 * How the camera screens lay out on this device: the browsers' grid column count (the first one
 * set stays), whether names are shown under the thumbnails, and the size of a popup.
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

    public static void setPopupSize(PopupWindow popup, int width, int height) {
        popup.setWidth(width);
        popup.setHeight(height);
    }
}
