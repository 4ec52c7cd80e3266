/*
 * Reports whether audio recording permission is currently granted, returning true only when
 * ContextCompat returns PERMISSION_GRANTED.
 */
package main.com.mapzone_utils_camera.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    public static boolean hasAudioPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
