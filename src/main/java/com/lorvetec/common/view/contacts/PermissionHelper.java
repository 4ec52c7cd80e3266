package com.lorvetec.common.view.contacts;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Runtime permissions: a missing one is asked for, and a refusal is told to the user.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 1000;

    /**
     * @return whether the permission is granted; when not, it is asked for under the request code
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * Tells the user which asked-for permissions were refused.
     */
    public static void onResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder refused = new StringBuilder();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.append(refused.length() == 0 ? "" : "、").append(permissions[i]);
            }
        }
        if (refused.length() > 0) {
            Toast.makeText(activity, "未获得权限：" + refused, Toast.LENGTH_SHORT).show();
        }
    }
}
