/*
 * Rescales an Android app's display density so that the screen width in dp matches a fixed
 * reference screen, using either a phone or a tablet profile. adapt() works out the reference
 * width in dp from the profile's pixel size and diagonal, then divides the activity's pixel width
 * by that width to get a new density. It writes that density, with a matching scaledDensity and
 * densityDpi, into both the application's and the activity's DisplayMetrics. The first adapting
 * call records the original values and registers a font-scale listener. A SettingsReader keyed by
 * device model can override the phone or tablet choice and the diagonal. A text report of the
 * steps is built, optionally shown in a dialog, and saved to a file if none exists yet.
 */
package com.calvira.dradavo.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calvira.dradavo.cache.SettingsReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * 系统屏幕密度适配类 可动态设置手机屏幕大小
 */

public class ScreenAdapter {

    /**
     * Density and scaledDensity captured from the app on the first adapting call; their ratio
     * carries the user's font scale into each new scaledDensity.
     */
    private static float baseDensity;
    private static float baseScaledDensity;

    /**
     * Master switch: while false, adapt() does nothing and isAdapted() reports false.
     */
    public static boolean enabled = false;

    /**
     * Device values from before the first rewrite, served by getOriginalDensity() and
     * getEffectiveDpi().
     */
    private static float originalDensity;
    private static float originalDensityDpi;

    /**
     * Reference screens: the phone profile is 1200x1920 px on a 5.0 inch diagonal, and the tablet
     * profile has the same pixels on 8.5 inches.
     */
    public static int phoneWidthPx = 1200;
    public static int phoneHeightPx = 1920;
    public static float phoneScreenInches = 5.0f;
    public static int padWidthPx = 1200;
    public static int padHeightPx = 1920;
    public static float padScreenInches = 8.5f;
    public static int defaultDpi = 420;
    // 安卓手机最大最大尺寸 7.5
    public static float phoneMaxInches = 7.5f;

    public static boolean showDialog = false;
    /**
     * When false, adapt() leaves portrait orientation untouched.
     */
    public static boolean adaptPortrait = true;
    private static SettingsReader sizeProvider;
    /**
     * Real display metrics read once by getScreenWidthDp() and reused on every later call.
     */
    private static DisplayMetrics cachedMetrics;
    /**
     * While this is not positive, computeDpi() returns 0, and the system density is used instead
     * of a derived one.
     */
    private static float configuredDiagonal;
    /**
     * Holds the pixels-per-inch value from computeDpi(), or 0 when no diagonal is configured.
     */
    private static float diagonalInches;
    private static StringBuilder logBuilder;
    private static boolean adapted;

    public static void adapt(Activity activity) {

        if (!enabled)
            return;

        if (!adaptPortrait && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //如果不支持竖屏不适配
            return;
        }
        int sw_dp = getScreenWidthDp(activity);
        float targetDp = computeTargetDensity(activity, sw_dp);
        // A non-positive target width leaves all metrics untouched and marks the activity as not
        // adapted.
        if (targetDp <= 0.0f) {
            adapted = false;
            return;
        }
        String adpterBeforeInfo = describeRealDisplay(activity);
        adapted = true;
        final Application app = activity.getApplication();
        DisplayMetrics appDm = app.getResources().getDisplayMetrics();

        // Runs only on the first adapting call, before any metrics are rewritten, so the captured
        // base values are the system's own.
        if (0.0f >= baseDensity) {
            baseDensity = appDm.density;
            baseScaledDensity = appDm.scaledDensity;
            // 监听字体切换的事件
            app.registerComponentCallbacks(new ComponentCallbacks() {
                public void onConfigurationChanged(Configuration newConfig) {
                    if (null == newConfig || !(newConfig.fontScale > 0.0f))
                        return;
                    // Picks up the new scaledDensity after a font change so that the next adapt()
                    // keeps the user's font scale; metrics that were already rewritten are not
                    // recomputed here.
                    baseScaledDensity = app.getResources().getDisplayMetrics().scaledDensity;
                }

                public void onLowMemory() {
                }
            });
        }

        int width = getWidthPixels(activity);
        // Example: a portrait phone 1080 px wide with the 424 dp phone reference width gets
        // density 1080 / 424 ≈ 2.547, so 424 dp spans the full width, and densityDpi becomes
        // (int)(2.547 × 160) = 407.
        float value = (float) width / targetDp;
        logBuilder.append("targetDensity = ").append(width).append("/").append(targetDp).append("\n");
        logBuilder.append("targetDensity = ").append(value).append("\n");
        targetDp = value;
        // Example: with base density 2.625 and scaledDensity 3.15 (a font scale of 1.2), the new
        // scaledDensity is 1.2 × 2.547 ≈ 3.057.
        float tarScaledDensity = (baseScaledDensity / baseDensity) * value;
        int tarDensityDpi = (int) (value * 160.0f);
        // Recorded only on the first rewrite, from the app metrics before they change.
        if (originalDensity <= 0.0f) {
            originalDensity = appDm.density;
            originalDensityDpi = appDm.densityDpi;
        }
        appDm.density = targetDp;
        appDm.scaledDensity = tarScaledDensity;
        appDm.densityDpi = tarDensityDpi;

        DisplayMetrics activityDm = activity.getResources().getDisplayMetrics();
        activityDm.density = targetDp;
        activityDm.scaledDensity = tarScaledDensity;
        activityDm.densityDpi = tarDensityDpi;
        // describeDisplay() runs after the rewrite, so the second half of the report shows the
        // adapted values.
        String adapterInfo = "适配前：\n" + adpterBeforeInfo + "\nsw = " + sw_dp + "\n\n适配后:\n"
                + describeDisplay(activity) + "\n getScreenSize:" + getPhoneInches(android.os.Build.MODEL);

        logBuilder.append(adapterInfo);
        String adapterStr = logBuilder.toString();
        if (showDialog) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle("适配信息：");
            builder.setMessage(adapterStr);
            builder.setPositiveButton("确定", null);
            builder.show();
        }
        // The file is written only when it does not exist yet, so it keeps the report from the
        // first adaptation.
        String path = getAdaptLogPath();
        File file = new File(path);
        if (!file.exists()) {
            saveTextToFile(adapterStr, file);
        }

    }

    public static float getOriginalDensity() {
        return originalDensity;
    }

    public static boolean isAdapted() {
        return enabled && adapted;
    }

    /**
     * Returns the shorter real side in dp, so the result is the same in either orientation.
     * Without a configured diagonal it uses the system density: for example, 1080x2400 px at
     * density 2.625 gives (int)(1080 / 2.625) = 411.
     */
    public static int getScreenWidthDp(Context context) {
        if (cachedMetrics == null) {
            cachedMetrics = getRealMetrics(context);
            diagonalInches = computeDpi(cachedMetrics, configuredDiagonal);
        }
        DisplayMetrics displayMetrics = cachedMetrics;
        int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        DisplayMetrics displayMetrics2 = cachedMetrics;
        float delta = displayMetrics2.density;
        // When a dpi was derived, the divisor becomes the real pixel diagonal over that dpi
        // instead of the system density.
        if (diagonalInches > 0.0f) {
            delta = (float) (Math.sqrt((displayMetrics2.widthPixels * displayMetrics2.widthPixels) +
                    (displayMetrics2.heightPixels * displayMetrics2.heightPixels)) / (double) diagonalInches);
        }
        return (int) ((float) min / delta);
    }

    public static void setSizeProvider(SettingsReader valueProvider) {
        sizeProvider = valueProvider;
    }

    /**
     * Reports the context's current metrics, which carry the rewritten density after adapt(), plus
     * a diagonal in inches computed from pixels over xdpi and ydpi.
     */
    public static String describeDisplay(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double inchesWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
        double inchesHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
        double diagonal = Math.sqrt((inchesWidth * inchesWidth) + (inchesHeight * inchesHeight));
        return "x = " + displayMetrics.widthPixels + "\n y = " + displayMetrics.heightPixels
                + "\n density = " + displayMetrics.density + "\n densityDpi = " + displayMetrics.densityDpi
                + "\n xdpi = " + displayMetrics.xdpi + "\n ydpi = " + displayMetrics.ydpi + "\n size = " + diagonal;
    }

    /**
     * Example: 1080x2400 px at 400 dpi on both axes gives hypot(2.7, 6.0) ≈ 6.58 inches, which is
     * under the 7.5 inch phone limit.
     */
    public static double getScreenInches(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    /**
     * If the file cannot be opened, the error is printed and the text is dropped; the writer is
     * closed in every case.
     */
    private static void saveTextToFile(String text, File file) {
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(file);
            printWriter.print(text);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Returns pixels per inch for a diagonal of f inches, or 0 when f is not positive or metrics
     * is null. For example, 1080x2400 px over 6.5 inches gives 2631.8 / 6.5 ≈ 405.
     */
    public static float computeDpi(DisplayMetrics metrics, float f) {
        if (f > 0.0f && metrics != null)
            return (float) (Math.sqrt((metrics.widthPixels * metrics.widthPixels)
                    + (metrics.heightPixels * metrics.heightPixels)) / (double) f);
        return 0.0f;
    }

    private static int getWidthPixels(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static float computeTargetDensity(Activity mainActivity, int paramDimenObjValue) {
        // Starts a new report for this call; adapt() appends to it afterwards, so this must run
        // before those appends.
        logBuilder = new StringBuilder();
        String str = android.os.Build.MODEL;
        boolean isPortrait = mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        logBuilder.append("适配方向：isPortrait :").append(isPortrait).append("\n");
        if (isPhone(mainActivity, str)) {
            float phoneInches = getPhoneInches(str);
            logBuilder.append("适配方向尺寸:screenSize").append(phoneInches).append("\n");
            // With the phone defaults, hypot(1200, 1920) / 5.0 ≈ 452.8 dpi and density ≈ 2.83,
            // which gives 1200 / 2.83 ≈ 424 dp in portrait and 1920 / 2.83 ≈ 678 dp in landscape.
            double dpi1 = Math.sqrt(
                    phoneWidthPx * phoneWidthPx
                            + phoneHeightPx * phoneHeightPx)
                    / (double) phoneInches;
            logBuilder.append("SCREEN_WIDTH=").append(phoneWidthPx).append("\n")
                    .append("SCREEN_HEIGHT=").append(phoneHeightPx).append("\n")
                    .append("DPI =").append(dpi1).append("\n");
            float mDensity = (float) (dpi1 / 160);
            logBuilder.append("density=").append(mDensity).append("\n");
            float WidthDp = (isPortrait ? phoneWidthPx : phoneHeightPx) / mDensity;//根据屏幕方向动态缩放屏幕的dp值参考高度
            logBuilder.append("WidthDp = ").append(isPortrait ? phoneWidthPx : phoneHeightPx).append("/").append(mDensity).append("\n");
            logBuilder.append("WidthDp = ").append(WidthDp).append("\n");
            return WidthDp;
        } else {
            logBuilder.append("适配平板尺寸").append("\n");
            float screenSize = getPadInches(str);
            logBuilder.append("适配方向尺寸:screenSize").append(screenSize).append("\n");
            // With the tablet defaults, hypot(1200, 1920) / 8.5 ≈ 266.4 dpi and density ≈ 1.665,
            // which gives ≈ 721 dp in portrait.
            double dpi1 = Math.sqrt(padWidthPx * padWidthPx + padHeightPx * padHeightPx) / (double) screenSize;
            logBuilder.append("SCREEN_WIDTH=").append(padWidthPx).append("\n")
                    .append("SCREEN_HEIGHT=").append(padHeightPx).append("\n")
                    .append("DPI =").append(dpi1).append("\n");
            float mDensity = (float) (dpi1 / 160);
            logBuilder.append("density=").append(mDensity).append("\n");
            float WidthDp = (isPortrait ? padWidthPx : padHeightPx) / mDensity;//根据屏幕方向动态缩放屏幕的dp值参考高度
            logBuilder.append("WidthDp = ").append(isPortrait ? padWidthPx : padHeightPx).append("/").append(mDensity).append("\n");
            logBuilder.append("WidthDp = ").append(WidthDp).append("\n");
            return WidthDp;
        }
    }

    /**
     * A screen under phoneMaxInches counts as a phone; a SettingsReader entry for the model, read
     * as a boolean, overrides that guess. The inch lookups read the same key as a float.
     */
    private static boolean isPhone(Activity mainActivity, String str) {
        boolean isSmall = getScreenInches(mainActivity) < phoneMaxInches;
        if (sizeProvider != null)
            isSmall = sizeProvider.getBoolean(str, isSmall);
        return isSmall;
    }

    /**
     * Returns the derived dpi when a diagonal is configured. Otherwise it returns the densityDpi
     * saved before adapting, which stays 0 until adapt() has rewritten the metrics.
     */
    public static float getEffectiveDpi() {
        if (diagonalInches > 0.0f)
            return diagonalInches;
        return originalDensityDpi;
    }

    private static float getPadInches(String str) {
        float f = padScreenInches;
        if (sizeProvider != null)
            f = sizeProvider.getFloat(str, f);
        return f;
    }

    /**
     * Uses the model-keyed override from the SettingsReader when one is set, else the profile
     * default; getPadInches() works the same way with padScreenInches.
     */
    private static float getPhoneInches(String str) {
        float f = phoneScreenInches;
        if (sizeProvider != null)
            f = sizeProvider.getFloat(str, f);
        return f;
    }

    /**
     * Takes density and dpi from getMetrics() but the full display size in pixels, which on API 17
     * and up comes from getRealSize() and includes the system bars; older versions use the
     * app-usable size.
     */
    private static DisplayMetrics getRealMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else
            display.getSize(point);
        metrics.widthPixels = point.x;
        metrics.heightPixels = point.y;
        return metrics;
    }

    /**
     * Reads the values from the display itself, so they do not reflect any density that adapt()
     * wrote into resources.
     */
    public static String describeRealDisplay(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        DisplayMetrics realMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
            display.getRealMetrics(realMetrics);
        } else {
            display.getSize(point);
            display.getMetrics(realMetrics);
        }

        double inchesWidth = point.x / realMetrics.xdpi;
        double inchesHeigth = point.y / realMetrics.ydpi;

        double diagonal = Math.sqrt((inchesWidth * inchesWidth) + (inchesHeigth * inchesHeigth));
        return "x = " + point.x + "\n y = " + point.y
                + "\n density = " + realMetrics.density + "\n densityDpi = " + realMetrics.densityDpi
                + "\n xdpi = " + realMetrics.xdpi + "\n ydpi = " + realMetrics.ydpi + "\n size = " + diagonal;
    }

    /**
     * Fixed report path under the app base directory.
     */
    public static String getAdaptLogPath() {
        return AppSettings.getInstance().getBaseDir() + File.separator + "适配信息" + ".txt";
    }


}
