/*
 * Forces the app's Resources back to a font scale of 1 and, on API 23 and later, to the display's
 * initial density, so layouts ignore the user's font and display-size settings. resetFontScale
 * edits the Configuration and applies it with updateConfiguration. getSystemDensityDpi gets the
 * initial density by reflection on hidden window-manager classes and returns -1 when that fails.
 */
package com.zallabex.zmnmodule.sos;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.lang.reflect.Method;

public class DisplayUtil {

    /**
     * 重置fontScale至标准
     */
    public static Resources resetFontScale(Resources res) {
        Configuration configuration = res.getConfiguration(); // 获取设置对象
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (res.getConfiguration().fontScale != 1) {
                configuration.fontScale = 1f;
            }
            int densityDpi = getSystemDensityDpi();
            // A -1 from a failed lookup leaves densityDpi unchanged, and only the font scale is
            // reset.
            if (densityDpi > 0) {
                configuration.densityDpi = densityDpi;
            }
            // On API 23 and later this always runs, since the density may need resetting even when
            // the font scale is already 1.
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        } else {
            if (res.getConfiguration().fontScale != 1) {
                configuration.fontScale = 1f;
                // Below API 23 only the font scale is checked, and nothing is applied when it is
                // already 1.
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * 获取手机初始DPI
     * @return -1失败
     */
    public static int getSystemDensityDpi() {
        try {
            Class<?> cls = Class.forName("android.view.WindowManagerGlobal");
            Method getServiceMethod = cls.getMethod("getWindowManagerService");
            getServiceMethod.setAccessible(true);
            Object object = getServiceMethod.invoke(cls);
            Method getDensityMethod = object.getClass().getMethod("getInitialDisplayDensity",
                    int.class);
            getDensityMethod.setAccessible(true);
            // DEFAULT_DISPLAY selects the main display, and the boxed Integer result is unboxed to
            // int.
            int initialDensityDpi = (int) getDensityMethod.invoke(object, android.view.Display.DEFAULT_DISPLAY);
            return initialDensityDpi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
