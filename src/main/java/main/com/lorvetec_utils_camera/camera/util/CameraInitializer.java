package main.com.mapzone_utils_camera.camera.util;

import android.content.Context;

import main.java.com.mz_map_adjunct.photo.CameraUtil;

/**
 * Readies the photo pipeline for a form whose cells take photos: the watermark sizes of the
 * photos the form saves (savePendingPhotos) are worked out in this context.
 */
public class CameraInitializer {

    public static void init(Context context) {
        CameraUtil.getInstance().setContext(context);
    }
}
