/*
 * Reads the app label and builds a multi-line text of the app version and the device's brand,
 * model and Android release for crash logs; both methods are static and keep no state.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The app's name and the device and version lines written into crash logs.
 */
public class AppInfo {

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /**
     * A null context or a failed package lookup drops only the version line; the brand, model and
     * release lines are always written, each ending in a newline, with the version code and SDK
     * level in parentheses.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("应用版本：").append(pi.versionName).append("(").append(pi.versionCode).append(")\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sb.append("设备品牌：").append(Build.BRAND).append("\n");
        sb.append("设备型号：").append(Build.MODEL).append("\n");
        sb.append("系统版本：").append(Build.VERSION.RELEASE).append("(").append(Build.VERSION.SDK_INT).append(")\n");
        return sb.toString();
    }
}
