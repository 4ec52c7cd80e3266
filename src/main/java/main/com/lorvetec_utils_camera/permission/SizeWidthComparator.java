/*
 * Orders camera sizes by width alone, in ascending order. Sizes with the same width compare as
 * equal, so height never affects the order.
 */
package main.com.mapzone_utils_camera.permission;

import android.hardware.Camera;

import java.util.Comparator;

public class SizeWidthComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size size, Camera.Size t1) {
        if (size.width == t1.width) {
            return 0;
        } else if (size.width > t1.width) {
            return 1;
        } else {
            return -1;
        }
    }
}
