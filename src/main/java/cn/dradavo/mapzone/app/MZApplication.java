/*
 * Application class that adds back-key handling over the app's own stack of activities and
 * fragments. It stops LocationService on shutdown and pins the font scale to the default. onCreate
 * sets the main and start activities, screen adapter sizes, and fixed feature flags. It also
 * answers the SettingsReader queries getBoolean and getFloat, which change the given default only
 * for two listed model strings.
 */
package cn.dradavo.mapzone.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.CollectCoordinateFragment;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.service.LocationService;

import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.cache.SettingsReader;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ScreenAdapter;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhLoginActivity;
import com.zallabex.zmnmodule.manager.listener.UpdateListener;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;

public class MZApplication extends MapzoneApplication implements SettingsReader {

    @Override
    public boolean onKeyBack(FragmentActivity activity, KeyEvent event) {
        // With fewer than two items on the stack, nothing is removed and true is returned.
        if (this.getStackSize() >= 2) {
            // Index 0 is treated as the top of the stack.
            Object TopItem = this.getStackItem(0);
            if (TopItem instanceof Activity) {
                int stackIndex = 1;
                while (stackIndex < this.getStackSize()) {
                    // The first Activity below the top decides the outcome. An UpdateListener
                    // activity is notified and Back is consumed. An MzTryActivity is removed from
                    // the stack, and any other activity simply returns false.
                    if (this.getStackItem(stackIndex) instanceof Activity) {
                        if (activity instanceof UpdateListener) {
                            UpdateListener updateActivity = (UpdateListener) activity;
                            updateActivity.onUpdate(); // call notify
                            return true;
                        } else if (activity instanceof MzTryActivity) {
                            removeFromStack(activity);
                        }
                        return false; // dont intercept to next activity
                    }
                    stackIndex++;
                }
            } else if (TopItem instanceof Fragment) {


                // This fragment is only removed from the stack. It gets no fragment transaction.
                if (getStackItem(0) instanceof CollectCoordinateFragment) {
                    removeStackAt(0);
                    return true;
                }

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove((Fragment) getStackItem(0));
                // commitAllowingStateLoss lets the removal proceed even after the activity has
                // saved its state.
                fragmentTransaction.commitAllowingStateLoss();
                // getStackItem(0) still returns the same fragment, because the transaction does
                // not change the stack.
                removeFromStack(getStackItem(0));
            }
        }
        // Reached with a short stack, with no Activity below an Activity top, or after a fragment
        // is removed.
        return true; // intercept to parent activity
    }

    @Override
    public void shutdownApp() {
        openAuthorizationPage();
        super.shutdownApp();
    }

    private void openAuthorizationPage() {
        // The service is stopped, and the stop logged, only if it is currently running.
        if (ServiceUtils.isServiceRunning(this, LocationService.class.getName())) {
            stopService(new Intent(this, LocationService.class));
            RunLogger.log("通知: 关闭LocationService");
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Any scale other than 1.0 is reset with a default Configuration, whose fontScale is 1.0.
        // For example, a system scale of 1.3 is reset, and the next call sees 1.0 and skips the
        // update.
        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0f) {
            // Calls the override above so the scale is reset before the superclass handles the
            // change.
            this.getResources(); // to adjustFontScale
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // Reads the debuggable flag from the app's manifest info.
        boolean debuggableFlag = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Log.d("MZApplication", "Current run mode  = " + (debuggableFlag ? "Debug" : "Release"));
        // StrictMode only in debug mode.
        if (debuggableFlag) {
            StrictMode
                    .setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        // The StrictMode policies are set first so they already cover the superclass start-up.
        super.onCreate();
        /// 重置字体大小为默认值
        Resources res = super.getResources();
        // The default font configuration is applied once, unconditionally, at start-up.
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults(); // 设置默认字体
        res.updateConfiguration(newConfig, res.getDisplayMetrics());

        ScreenAdapter.enabled = true; // Enable screen adapter

        APPConfiguration.MainPager.setMainActivity(XHMainActivity.class);
        setLastActivityClass(XHMainActivity.class);
        AppConfig.activityClasses.put("START_MAINACTIVITY", XhLoginActivity.class); // the start signs in, then opens the main page

        ScreenAdapter.phoneScreenInches = 4.0f;
        ScreenAdapter.padScreenInches = 7.5f;
        ScreenAdapter.setSizeProvider(this);

        PhotoFileLoader.initExtensions();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // This policy comes from a fresh builder and replaces the VM policy set at the top of
        // onCreate, including in debug builds.
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        // These values are fixed at every start and override whatever was stored before.
        APPConfiguration.projectFunction.isVerifyAuthorization = false;
        APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb = false;
        AppSettings.getInstance().setBoolean("autobackup_is_close_data", false);
        AppSettings.getInstance().setBoolean("autobackup_is_open_data", false);
        ServerUrls.configVersion = 1;
        //转场动画是否有效
        ActivityTransition.enabled = true;

    }

    /**
     * The default is returned unchanged except for the two listed models, matched
     * case-insensitively, which always give true. For example, ("V1813BA", false) returns true.
     */
    @Override
    public boolean getBoolean(String model, boolean defaultValue) {
        Log.e("isMobile", "defaultValue: " + defaultValue);
        RunLogger.log("isMobile mobile->" + model + "  defaultValue->" + defaultValue);
        boolean isMobile = defaultValue;
        if (model.equalsIgnoreCase("23013RK75C") || model.equalsIgnoreCase("V1813BA")) {
            isMobile = true;
        }
        return isMobile;
    }

    @Override
    public float getFloat(String model, float defaultV) {
        Log.e("getScreenSize", "v: " + defaultV);
        RunLogger.log("getScreenSize mobile->" + model + "  defaultV->" + defaultV);
        float v = defaultV;
        if (model.equalsIgnoreCase("23013RK75C") || model.equalsIgnoreCase("V1813BA")) {
            v += 0.5f;
        }
        return v;
    }
}
