/*
 * Activity base that wraps each lifecycle callback in a final override: super first, then an
 * overridable hook, with any exception printed and sent to CrashReporter instead of failing the
 * callback. onCreate sets the orientation from AppSettings and adapts screen density. It then adds
 * the activity to the app's stack through AppCallbacks, if the Application implements it, and
 * calls onInitialize; onDestroy takes the activity off that stack. The class also routes back
 * presses, offers screen-size helpers and lets one stored click listener be shared across views.
 */
package com.calvira.dradavo.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvira.R;
import com.calvira.dradavo.app.AppCallbacks;
import com.calvira.dradavo.gps.RequestPool;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ScreenAdapter;
import com.calvira.dradavo.error.CrashReporter;

import java.lang.reflect.Method;

public abstract class MzTryActivity extends FragmentActivity {
    /**
     * Set to this at the start of onCreate; null before that.
     */
    public Context context;
    private boolean isResuming = false;
    /**
     * Created in onCreate and set to null at the end of onDestroy.
     */
    private CrashReporter.ErrorRecord errorReport;
    /**
     * The rotation setting seen by the last lockInitScreenOrientation call; refreshOrientation
     * compares against it.
     */
    private boolean lastRotateOpen = true;
    /**
     * Stored by setClickListenerForIds and attached by later findClickableView calls.
     */
    private View.OnClickListener clickListener;

    public MzTryActivity() {
    }

    /**
     * Does nothing when the Application does not implement AppCallbacks.
     */
    private void registerWithApp() {
        AppCallbacks callbacks = this.getAppCallbacks();
        if (callbacks != null) {
            callbacks.addToStack(this);
        }

    }

    private int getRealScreenHeight() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Stays 0 if the reflective lookup or call throws.
        int result = 0;

        try {
            // Display.getRealMetrics is looked up by reflection
            Class<?> displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", new Class[]{DisplayMetrics.class});
            method.invoke(display, new Object[]{displayMetrics});
            result = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(this.context, cls);
        this.startActivity(intent);
    }

    public void reportMessage(String message) {
        this.errorReport.setAction(message);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press is handled here; repeats and the up event go
        // straight to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            boolean intercepted = false;
            // When back is intercepted, the press is consumed without asking AppCallbacks.
            // Otherwise onKeyBack decides, and false, or no AppCallbacks, lets super do normal
            // back handling.
            if (!this.isBackIntercepted()) {
                AppCallbacks callbacks = this.getAppCallbacks();
                if (callbacks != null) {
                    intercepted = callbacks.onKeyBack(this, event);
                }
            } else {
                intercepted = true;
            }

            return intercepted ? true : super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected AppCallbacks getAppCallbacks() {
        Application application = this.getApplication();
        // null when the Application is not an AppCallbacks; every caller in this class checks for
        // that.
        return application instanceof AppCallbacks ? (AppCallbacks) application : null;
    }

    public RequestPool getRequestPool() {
        AppCallbacks callbacks = this.getAppCallbacks();
        return callbacks != null ? callbacks.getRequestPool() : null;
    }

    public boolean canRetry() {
        return true;
    }

    protected boolean isBackIntercepted() {
        return false;
    }

    protected void retry() {
        // By default retry just closes the activity.
        this.finish();
    }

    public void lockInitScreenOrientation() {
        // Defaults are rotation off and landscape. Any stored orientation other than
        // ORIENTATION_LANDSCAPE, such as ORIENTATION_PORTRAIT, falls to the portrait branches.
        this.lastRotateOpen = AppSettings.getInstance().getBoolean("screen_rotate_is_open", false);
        int orientation = AppSettings.getInstance().getInt("AppScreenOrientation", Configuration.ORIENTATION_LANDSCAPE);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With rotation on, the sensor variant is chosen, which lets the screen flip 180
            // degrees within the same orientation.
            if (this.lastRotateOpen) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (this.lastRotateOpen) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    public int getNavigationBarHeight() {
        // Real height minus usable height: for example, 2340 real and 2208 usable gives 132. If
        // the real height cannot be read it is 0, and the result is negative.
        return this.getRealScreenHeight() - this.getDisplayHeight();
    }

    public int getDisplayHeight() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // If the platform has no such dimension, the id is 0 and the result stays 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
            if (ScreenAdapter.isAdapted()) {
                float density = this.getResources().getDisplayMetrics().density;
                // Rescales from the original density to the adapted one: 72 px at original density
                // 3.0 with current density 2.0 gives 72 / 3.0 * 2.0 = 48.
                result = Math.round((float) result / ScreenAdapter.getOriginalDensity() * density);
            }
        }

        return result;
    }

    @Override
    @Deprecated
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            this.onResultReceived(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onCreate(Bundle savedInstanceState) {
        // Both are set before the try, so the hooks and the catch can use them even if
        // super.onCreate throws.
        this.context = this;
        this.errorReport = new CrashReporter.ErrorRecord();
        Log.e("", "路径*******MzTryActivity********" + this.getLocalClassName());

        try {
            super.onCreate(savedInstanceState);
            // Orientation and density adaptation happen before onInitialize, so the views it
            // builds use them.
            this.lockInitScreenOrientation();
            this.initDisplayHelper();
            this.registerWithApp();
            this.onInitialize(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onDestroy() {
        try {
            // The activity leaves the app stack before the destroy hook runs.
            AppCallbacks callbacks = this.getAppCallbacks();
            if (callbacks != null) {
                callbacks.removeFromStack(this);
            }

            // The finally makes super.onDestroy run even when onSafeDestroy throws; the throw
            // still reaches the outer catch and is reported.
            try {
                this.onSafeDestroy();
            } finally {
                super.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

        if (this.errorReport != null) {
            this.errorReport = null;
        }

    }

    @Override
    @Deprecated
    protected final void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            this.onNewIntentReceived(intent);
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onPause() {
        try {
            super.onPause();
            this.onSafePause();
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onRestart() {
        try {
            super.onRestart();
            this.onSafeRestart();
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onResume() {
        // skips re-entrant resume calls
        if (!this.isResuming) {
            // Set before super.onResume so that a nested onResume returns at once. The finally
            // clears it, even after a throw, so the next resume runs.
            this.isResuming = true;

            try {
                super.onResume();
                AppCallbacks callbacks = this.getAppCallbacks();
                if (callbacks != null) {
                    // AppCallbacks hears of the switch before the subclass hook runs.
                    callbacks.onAppSwitched();
                }

                this.onSafeResume();
            } catch (Exception e) {
                e.printStackTrace();
                this.errorReport.setException(e);
                CrashReporter.report(this.errorReport, this);
            } finally {
                this.isResuming = false;
            }
        }

    }

    @Override
    @Deprecated
    protected final void onStart() {
        try {
            super.onStart();
            this.onSafeStart();
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    @Override
    @Deprecated
    protected final void onStop() {
        try {
            super.onStop();
            this.onSafeStop();
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this);
        }

    }

    public void applyTranslucentStatusBar() {
        // Only from Lollipop on, where setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Content is laid out behind the status bar, and the colour 0 (fully transparent) lets
            // it show through.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
            // The spacer view in the current layout is sized to the status bar height, so the
            // content below it is not covered. The view must already be in the layout.
            TextView topTitle = (TextView) this.findViewById(R.id.tv_translucent_head_title);
            topTitle.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = topTitle.getLayoutParams();
            layoutParams.height = this.getStatusBarHeight();
            topTitle.setLayoutParams(layoutParams);
        }
    }

    /**
     * The hooks below are called by the final callbacks above, after super; anything they throw is
     * reported.
     */
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
    }

    protected void onNewIntentReceived(Intent intent) throws Exception {
    }

    /**
     * Declared without throws, so only unchecked exceptions reach onCreate's catch.
     */
    protected void onInitialize(Bundle savedInstanceState) {
    }

    protected void onSafeDestroy() throws Exception {
    }

    protected void onSafePause() throws Exception {
    }

    protected void onSafeRestart() throws Exception {
    }

    protected void onSafeResume() throws Exception {
    }

    protected void onSafeStart() throws Exception {
    }

    protected void onSafeStop() throws Exception {
    }

    public void refreshOrientation() {
        // Re-locks only when the rotation setting has changed since the last lock; a changed
        // orientation setting alone does not trigger it.
        boolean rotate = AppSettings.getInstance().getBoolean("screen_rotate_is_open", false);
        if (this.lastRotateOpen != rotate) {
            this.lockInitScreenOrientation();
        }

    }

    public void initDisplayHelper() {
        ScreenAdapter.adapt(this);
    }

    /**
     * Ids missing from the current layout are skipped; the listener is kept for later
     * findClickableView calls.
     */
    public void setClickListenerForIds(View.OnClickListener listener, int[] ids) {
        this.clickListener = listener;
        for (int id : ids) {
            View view = this.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public View findClickableView(int id) {
        View view = this.findViewById(id);
        // With no stored listener, the view is returned unchanged.
        if (view != null && this.clickListener != null) {
            view.setOnClickListener(this.clickListener);
        }

        return view;
    }
}
