/*
 * Static helpers that report screen width, model, brand and Android release, plus vendor OS
 * details. The vendor checks use reflection. getPlatformVersion reads a vendor system property
 * through the hidden SystemProperties.get. isHarmonyOs asks a vendor build class for its OS brand
 * and compares the result with a fixed name. Both return a fallback instead of throwing when the
 * class or method is missing.
 */
package com.zallabex.zmnmodule.sos;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceInfoUtil {

    public static int getScreenWidth(Context mContext) {
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Width comes from the default display through WindowManager, so the context must be able
        // to supply WINDOW_SERVICE.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static String getPlatformVersion() {
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand")
                    .invoke(buildExClass);
            // Any reflection failure, including a null brand that makes toString throw, lands in
            // the Throwable catch and gives false.
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    private static String getSystemProperty(String propName, String defaultValue){
        String value = defaultValue;
        try{
            Class<?> clz = Class.forName("android.os.SystemProperties");
            value = (String)clz.getDeclaredMethod("get", new Class[]{String.class})
                    .invoke(clz, new Object[]{propName});
            // A null or empty property falls back to the default, as does a thrown lookup, so
            // getPlatformVersion returns "" rather than null.
            if(TextUtils.isEmpty(value)){
                value = defaultValue;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return value;
    }
}
