/*
 * Application singleton that sets up global services when the process starts and keeps one shared
 * stack of the app's activities and fragments, where index 0 is always the entry added most
 * recently. That stack drives back-key handling, fragment cleanup and the exit sequence, and each
 * change to it is written to the run log as a comma-joined list of class names. Authorization
 * results arrive through two callbacks that post message 4 (failure) or 5 (success) to a handler,
 * which then opens the authorization page or shows an expiry notice on the activity last seen in
 * onResume. Exiting runs project-switch preparation in a LoadingTask, shows any errors, and then
 * shutdownApp releases resources and ends the process. getInstance() returns null until onCreate
 * has run.
 */
package cn.dradavo.mapzone.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import app.transfer.DownloadDialog;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AuthorizationActivity;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.callback.ActivityClassProvider;
import cn.dradavo.mapzone.callback.ItemLoader;
import cn.dradavo.mapzone.callback.LocationCallback;
import cn.dradavo.mapzone.callback.MapToolCallback;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.datacheck.FieldValidator;
import cn.dradavo.mapzone.datacheck.TemplateDataSource;
import cn.dradavo.mapzone.event.FormEventHandler;
import cn.dradavo.mapzone.fragment.CollectCoordinateFragment;
import cn.dradavo.mapzone.fragment.SidebarChildListFragment;
import cn.dradavo.mapzone.manager.ShutdownManager;
import cn.dradavo.mapzone.project.CrashHandler;
import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.ProjectOpener;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ProjectSettings;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.project.SettingsHelper;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.ApiInitializer;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.form.setup.FormSetup;
import com.draderio.core.check.CheckManager;
import permission.PermissionChecker;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.sys.SysTables;
import com.draderio.core.project.ProjectOpenHelper;
import com.calvira.dradavo.app.AppCallbacks;
import com.calvira.dradavo.gps.RequestPool;
import com.calvira.dradavo.common.ActivityRouter;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ScreenAdapter;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.AuthCallback;
import com.mzauthorization.AuthorizationData;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.AuthorizeCallback;
import com.tornelor.utils.NotificationHelper;
import com.tornelor.utils.ReplicaHelper;

import app.map.data.CheckResult;
import app.core.GeoMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Implements AppCallbacks, so other code can reach this app's stack handling, back-key routing,
 * exit, app-switch handling and request pool through those methods.
 */
public class MapzoneApplication extends Application implements AppCallbacks {
    /**
     * Assigned in onCreate after AppSettings and the lifecycle callbacks are set up, and before
     * prepareData and the helpers are built.
     */
    private static MapzoneApplication instance;
    /**
     * Holds both Activity and Fragment objects. Because addToStack inserts at index 0, index 0 is
     * the top and the last index is the oldest entry. Push and pop are not used.
     */
    private Stack<Object> activityStack = new Stack<>();
    /**
     * Starts at -1. showBackgroundNotification sets it to 0 when the app is not in the foreground,
     * and onAppSwitched moves it from 0 to 1 once the app is back in front.
     */
    public int appState = -1;
    private MapControl mapControl;
    private Class<?> lastActivityClass;
    private LocationService locationService;
    private SidebarChildListFragment.SidebarFilter fragmentHolder;
    /**
     * addListener skips callbacks already in the list, so each LocationCallback appears at most
     * once.
     */
    private List<LocationCallback> listeners = new ArrayList<>();
    /**
     * Updated on every onActivityResumed and null until the first resume. The authorization page
     * and the expiry dialog are shown on this activity.
     */
    private Activity currentActivity;
    private MapToolCallback taskManager;
    private ActivityClassProvider dataHandler;
    private ItemLoader appConfig;
    private FieldValidator.FieldFlagsProvider dataStore;
    /**
     * Set to true by the first authorization message of either kind. Nothing in this class sets it
     * back to false.
     */
    private boolean authorizationFinished = false;
    protected boolean enabled = true;

    public NotificationHelper notifier;
    /**
     * A result code of -1 clears the stored encrypted login JSON and the in-memory login info,
     * then reports the failure through ServiceUtils. Every other code is ignored.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int i, String s) {
            if (-1 == i) {
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                ServiceUtils.onLoginFailed(MapzoneApplication.getInstance());
            }
        }

    };


    public LoginResultListener getLoginResultListener() {
        return loginListener;
    }

    public FieldValidator.FieldFlagsProvider getDataStore() {
        return dataStore;
    }

    public SidebarChildListFragment.SidebarFilter getFragmentHolder() {
        return fragmentHolder;
    }

    public MapToolCallback getTaskManager() {
        return taskManager;
    }


    private SettingsHelper settingsHelper;

    public SettingsHelper getSettingsHelper() {
        return settingsHelper;
    }

    private DataSyncManager helper;

    public DataSyncManager getHelper() {
        return helper;
    }

    public ProjectSettings appSettings;

    public ProjectSettings getAppSettings() {
        return appSettings;
    }

    /**
     * Delegates to mapControl, so it throws a NullPointerException until setMapControl has been
     * given a non-null control.
     */
    public GeoMap getGeoMap() {
        return mapControl.getGeoMap();
    }


    public boolean isEnabled() {
        return enabled;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded before any startup
        // code touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Log.i("MZLog", "MapzoneApplication.onCreate()");

        // These screen settings are set before super.onCreate. phoneScreenInches is overwritten
        // again later in this method, so 6.8 holds only for the steps in between.
        ScreenAdapter.enabled = true;
        ScreenAdapter.defaultDpi = 399;
        ScreenAdapter.phoneScreenInches = 6.8f;
        // The database engine is chosen before any table access, including SysTables.init in
        // prepareData.
        ConfigManager.getInstance().setDBEngine(ConfigManager.DBEngineType.DBEngineNative);

        super.onCreate();
        // The crash handler is installed before the remaining startup steps run.
        CrashHandler.getInstance().init(this);

        //初始化系统路径
        AppSettings.initInstance(this);
        // The replica state key is emptied on every launch, so no value carries over from an
        // earlier run.
        AppSettings.getInstance().setString(ReplicaHelper.STATE_KEY, "");
        // From here on, resumes update currentActivity and stops may post the background
        // notification.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Setting the singleton before the following steps lets code they call obtain this app
        // through getInstance().
        instance = this;
        prepareData();
        ApiInitializer.init();

        dataHandler = new ActivityClassProvider();
        CheckManager.getInstance().register(dataHandler);

        // Both callback kinds forward to the same authHandler messages, so either source leads to
        // the same handling.
        AuthorizationManager.getInstance().addAuthorizeCallback(authorizeCallback);
        AuthorizationManager.getInstance().addAuthCallback(authCallback);
        // This has to follow AppSettings initialisation, because it reads and writes saved
        // settings.
        adjustCoordinateParameters();
        helper = createHelper();
        // The photo-wall flag is reset to false on each start.
        AppSettings.getInstance().setBoolean("PHOTOWALLISOPEN", false);

        ActivityRouter.getInstance().init(this);
        // Maps the login module's activity key to the app's login activity class.
        ActivityRouter.getInstance().registerActivity(LoginCAS.LOGIN_ACTIVITY, ModuleLoginAcitvity.class);
        // 适配当前APP字体大小
        ScreenAdapter.phoneScreenInches = 4.5f;
        FormSetup.init(this);
        // Tags network traffic from the current thread for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(10000);
        // Registers TemplateDataSource as the form provider used when no other provider is given.
        FormProviderRegistry.getInstance().setDefaultFormProvider(new TemplateDataSource());
    }


    /**
     * 将已保存的坐标转换参数的平移量取反（54、80、2000之间的参数除外）
     */
    private void adjustCoordinateParameters() {
        // Runs once: the GNSSISMODIFICATION flag is set before the pass, so later launches skip
        // it.
        boolean isAbleTo = AppSettings.getInstance().getBoolean("GNSSISMODIFICATION");
        if (isAbleTo) {
            return;
        }
        AppSettings.getInstance().setBoolean("GNSSISMODIFICATION", true);
        String[] canshuNames = CoordinateParameterActivity.loadSavedNames();
        // If the saved-names list is null or empty, there is nothing to convert and only the flag
        // is stored.
        if (canshuNames != null && canshuNames.length > 0) {
            for (String string : canshuNames) {
                // An empty name ends the whole pass (return, not continue). Because the flag is
                // already stored, the remaining names are not visited on later launches either.
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                String proJsonString = AppSettings.getInstance().getPreference(string, "");
                // A name with no stored JSON is skipped and left alone.
                if (TextUtils.isEmpty(proJsonString)) {
                    continue;
                }
                // Saved names have the form "from到to,…": only the part before the first comma is
                // used, and a name with no "到" makes systemNames[1] throw.
                String nameString = string.split(",")[0];
                String[] systemNames = nameString.split("到");
                String from = systemNames[0];
                String to = systemNames[1];
                // Only these three from→to pairs are excluded, and the order matters. For example,
                // "80参数到54参数" is not in the list, so its shifts would be negated.
                if ("54参数".equals(from) && "80参数".equals(to)) {
                    continue;
                } else if ("54参数".equals(from) && "2000参数".equals(to)) {
                    continue;
                } else if ("80参数".equals(from) && "2000参数".equals(to)) {
                    continue;
                }
                GPSCoordinateParameterBean gpsCoordinateParameterBean = new GPSCoordinateParameterBean(proJsonString);
                // Each shift is negated. For example, dx 12.5, dy -3.0, dz 0 become -12.5, 3.0 and
                // 0.0.
                double dx = 0 - gpsCoordinateParameterBean.getDx();
                double dy = 0 - gpsCoordinateParameterBean.getDy();
                double dz = 0 - gpsCoordinateParameterBean.getDz();
                gpsCoordinateParameterBean.setDx(dx);
                gpsCoordinateParameterBean.setDy(dy);
                gpsCoordinateParameterBean.setDz(dz);
                // The canshu array is rebuilt from the negated values so it matches the individual
                // dx, dy and dz fields.
                double[] canshu = {dx, dy, dz};
                gpsCoordinateParameterBean.setCanshu(canshu);
                // The bean is written back as its string form under the key that getFieldName()
                // returns.
                AppSettings.getInstance().setString(gpsCoordinateParameterBean.getFieldName(), gpsCoordinateParameterBean.toString());
            }

        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public LocationService getLocationService() {
        return locationService;
    }

    public Class<?> getLastActivityClass() {
        return lastActivityClass;
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public String getAppName() {
        // Reads the string resource on each call; the name is not cached here.
        return this.getResources().getString(R.string.app_name);
    }


    public ItemLoader getAppConfig() {
        return appConfig;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Stack<Object> getActivityStack() {
        return activityStack;
    }

    public List<LocationCallback> getListeners() {
        return listeners;
    }

    /**
     * Returns an empty string if the package manager cannot find this package. Otherwise it
     * returns the manifest versionName.
     */
    public String getVersionName() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return info.versionName;
    }

    public boolean isAuthorizationFinished() {
        return authorizationFinished;
    }

    /**
     * Counts activities and fragments together.
     */
    public int getStackSize() {
        return activityStack.size();
    }

    /**
     * Returns true only when a running process has exactly the package name and
     * IMPORTANCE_FOREGROUND. A process whose name adds a suffix to the package does not match.
     */
    public boolean isAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);
        String mPackageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procs = mActivityManager.getRunningAppProcesses();
        // The system may return null for the running processes; this counts as not in the
        // foreground.
        if (procs == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : procs) {
            if (info.processName.equals(mPackageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the stack from the oldest entry to the top and finishes every Activity except
     * BaseMainActivity instances. Fragments are left alone, and no entries are removed here, so
     * the logged track shows whatever the stack still holds.
     */
    public void returnHomePage() {
        String track = "";
        RunLogger.log("");
        for (int i = activityStack.size() - 1; i > -1; i--) {
            Object obj = activityStack.get(i);
            if (obj != null && obj instanceof Activity && !(obj instanceof BaseMainActivity)) {
                ((Activity) obj).finish();
            }
        }
        for (int i = 0; i < activityStack.size(); i++) {
            track += "," + activityStack.get(i).getClass().getName();
        }
        RunLogger.log("returnHomePage " + track);
    }

    @Override
    public void removeFromStack(Object object) {
        for (int i = 0; i < activityStack.size(); i++) {
            if (activityStack.get(i).getClass().equals(object.getClass())) {
                activityStack.remove(i);
                break;
            }
        }
        // Builds the log track. For example, a stack of [FragA, MainActivity] gives ",<FragA class
        // name>,<MainActivity class name>".
        String track = "";
        for (int i = 0; i < activityStack.size(); i++) {
            track += "," + activityStack.get(i).getClass().getName();
        }
        RunLogger.log("remove " + track);
    }

    /**
     * Removes every Fragment from the stack. Fragments still attached to an activity are also
     * removed from that activity's fragment manager. Activities stay in the stack.
     */
    public void clearFragments() {
        String track = "";
        RunLogger.log("");
        // Iterating from the last index down means removing an entry does not shift the indices
        // that are still to be visited.
        for (int i = activityStack.size() - 1; i > -1; i--) {
            Object obj = activityStack.get(i);
            if (obj != null && obj instanceof Fragment) {
                Fragment compatFragment = (Fragment) obj;
                FragmentActivity activity = compatFragment.getActivity();
                if (activity != null) {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(compatFragment);
                    // commitAllowingStateLoss lets the removal go ahead even after the activity's
                    // state has been saved, which can be the case during shutdown.
                    transaction.commitAllowingStateLoss();
                }
                activityStack.remove(obj);
            }
        }
        for (int i = 0; i < activityStack.size(); i++) {
            track += "," + activityStack.get(i).getClass().getName();
        }
        RunLogger.log("clearFragment " + track);
    }

    /**
     * 退出程序
     */
    public void killApp() {
        // 关闭软件页面
        for (Object obj : activityStack) {
            // Only Activity entries can be finished. Fragments in the stack are skipped here.
            if (obj instanceof Activity) {
                ((Activity) obj).finish();
            }
        }
        // 关闭进程
        System.exit(1);
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses("com.lorvetec.zmn:xg_vip_service");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns null when no handler is stored under layerId in the cached map.
     */
    public FormEventHandler getCachedLayer(String layerId) {
        return cached.get(layerId);
    }

    private HashMap<String, FormEventHandler> cached = new HashMap<String, FormEventHandler>();

    @Override
    public void exitApp(final Context context) {
        RunLogger.log("MapzoneApplication，退出程序中");
        new LoadingTask(context, "退出程序中……", new TaskCallback() {
            @Override
            public Object compute() {
                // Collects the problems found while letting go of the current project. An empty
                // list means the exit can go ahead without showing a dialog.
                List<CheckResult> errList = new ArrayList<>();
                try {
                    errList.addAll(ProjectOpener2.prepareSwitch(context, getMapControl()));
                    if (errList.size() == 0) {
                        String projPath = AppSettings.getInstance().getCurrentProject();
                        if (!TextUtils.isEmpty(projPath)) {
                            // CHECKDATA maps a project path to true once that project was released
                            // without errors. commit() writes synchronously, so the value is on
                            // disk before the process is killed.
                            SharedPreferences sp = context.getSharedPreferences("CHECKDATA", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean(projPath, true);
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception is turned into one CheckResult with code -200, so onResult
                    // shows it in the error dialog instead of the exception ending the task.
                    CheckResult checkResult = new CheckResult("退出程序出错", "错误信息: " + e.toString(), -200);
                    errList.add(checkResult);
                    RunLogger.log("退出程序出错，错误信息: " + e.toString());
                }
                return errList;
            }

            @Override
            public boolean onResult(Context context, Object obj) {
                // With errors, the dialog's only action still calls shutdownApp, so the app exits
                // on either path. Both branches return false.
                List<CheckResult> errorList = (List<CheckResult>) obj;
                if (errorList != null && errorList.size() > 0) {
                    showExitErrors(context, errorList);
                    return false;
                }
                shutdownApp();
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }).execute();
    }


    /**
     * The order matters: resources are released, tracking is stopped, notifications and fragments
     * are cleared, and the run logger is stopped. killApp comes last because it ends the process.
     */
    public void shutdownApp() {
        ShutdownManager.getInstance().release(getBaseContext());
        // The map's track status is switched off before the track service is stopped.
        if (mapControl != null && mapControl.getTrackStatus()) {
            mapControl.setTrackStatus(false);
        }
        stopTrackService();
        NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll also removes the background-running notification posted by
        // showBackgroundNotification.
        notifyMgr.cancelAll();
        clearFragments();
        // Stopped after clearFragments, so that method's log line is still written.
        RunLogger.stop();
        killApp();
    }


    public void stopTrackService() {
        // stopService is called only when ServiceUtils reports the track service as running.
        if (ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
            Intent intent = new Intent(this, TrackService.class);
            stopService(intent);
        }
    }


    /**
     * When the stack is not empty, index must lie within it, or the remove throws. On an empty
     * stack nothing is removed and only the log line is written.
     */
    public void removeStackAt(int index) {
        if (!activityStack.isEmpty()) {
            activityStack.remove(index);
        }
        String track = "";
        for (int i = 0; i < activityStack.size(); i++) {
            track += "," + activityStack.get(i).getClass().getName();
        }
        RunLogger.log("removeStack " + track);
    }

    @Override
    public RequestPool getRequestPool() {

        return locationService;
    }


    /**
     * Joins the messages one per line, each followed by a newline, and logs each one. The dialog
     * is titled with the current project.
     */
    private void showExitErrors(Context context, List<CheckResult> errorList) {
        String curProjName = AppSettings.getInstance().getCurrentProject();
        StringBuilder str = new StringBuilder();
        for (CheckResult result : errorList) {
            str.append(result.getMessage());
            str.append("\n");
            RunLogger.log(result.getMessage());
        }
        DialogHelper.getInstance().showOptionalMessage(context, curProjName, str.toString(), "退出程序", false, new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dlg) {
                dlg.dismiss();
                shutdownApp();
            }
        });
    }

    /**
     * Only the step from 0 (in background) to 1, seen while in the foreground, cancels the
     * notifier. ProjectOpenHelper is told of every switch.
     */
    @Override
    public void onAppSwitched() {
        if (isAppInForeground()) {
            // 当前是前台，并且进入后台标识
            if (appState == 0) {
                appState = 1;
                if (notifier != null) {
                    notifier.cancel();
                }
            }
        }
        ProjectOpenHelper.onAppSwitched(this);
    }

    /**
     * Both branches insert at the front, because adding to an empty list is the same as inserting
     * at 0. For example, adding A and then B gives [B, A]. There is no duplicate check, so the
     * same object added twice appears twice.
     */
    @Override
    public void addToStack(Object object) {
        if (activityStack.size() < 1) {
            activityStack.add(object);
        } else {
            activityStack.add(0, object);
        }

        String track = "";
        for (int i = 0; i < activityStack.size(); i++) {
            track += "," + activityStack.get(i).getClass().getName();
        }
        RunLogger.log("add " + track);
    }

    public void setLastActivityClass(Class<?> lastActivityClass) {
        this.lastActivityClass = lastActivityClass;
    }

    /**
     * Returns false when the listener is not registered. Otherwise it returns the result of the
     * removal.
     */
    public boolean removeListener(LocationCallback listener) {
        if (listeners.contains(listener)) {
            return listeners.remove(listener);
        }
        return false;
    }

    // 返回键：栈顶为页面时交给主页面处理，栈顶为碎片时移除该碎片
    @Override
    public boolean onKeyBack(FragmentActivity activity, KeyEvent event) {
        if (getStackSize() >= 2) {
            Object top = getStackItem(0);
            if (top instanceof Activity) {
                if (top instanceof BaseMainActivity) {
                    ((BaseMainActivity) activity).handleBackKey();
                    return true;
                }
                return false;
            }
            if (top instanceof Fragment) {
                // A CollectCoordinateFragment on top is only popped from the stack; no fragment
                // transaction is run for it here.
                if (getStackItem(0) instanceof CollectCoordinateFragment) {
                    removeStackAt(0);
                    return true;
                }
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove((Fragment) getStackItem(0));
                // Uses plain commit() here, unlike the state-loss-tolerant commit in
                // clearFragments.
                transaction.commit();
                // removeFromStack scans from index 0 by class, so it removes this top entry
                // itself.
                removeFromStack(getStackItem(0));
            }
            // Reached for a top entry that is neither an Activity nor a Fragment, and after a
            // fragment is removed. Both report the key as consumed.
            return true;
        }
        ((BaseMainActivity) activity).handleBackKey();
        return true;
    }

    /**
     * Returns null on an empty stack. Otherwise index must be in range.
     */
    public Object getStackItem(int index) {
        return activityStack.isEmpty() ? null : activityStack.get(index);
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    /**
     * Only the resume and stop callbacks do any work; the other callbacks are empty.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            // Keeps DownloadDialog pointed at the most recently resumed activity.
            DownloadDialog.getInstance().setActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Called on every activity stop. When the user moves between this app's own screens,
            // the process usually stays in the foreground, so no notification is posted.
            showBackgroundNotification(activity.getClass());
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    public static MapzoneApplication getInstance() {

        return instance;
    }

    /**
     * Sets the app name as the current project and base folder name and resets the query status to
     * 0. The beMurderedFile check is only logged. SysTables.init runs last, after onCreate has
     * chosen the database engine.
     */
    private void prepareData() {
        AppConfig.appName = getResources().getString(R.string.app_name);
        AppSettings as = AppSettings.initInstance(this);
        as.setCurrentProject(AppConfig.appName);
        as.setBaseFolderName(getAppName());
        as.setInt("query status", 0);

        File file = new File(AppSettings.getInstance().getBaseDir() + "/beMurderedFile");
        RunLogger.log("initData: Check MAPZONE_WAS_KILL_BY_CRASHHANDLER = " +
                file.exists() + "\n\r" + "beMurderedFile = " + file.getAbsolutePath()
                + "\n\r" + "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        SysTables.init();
    }

    /**
     * Needs currentActivity to be non-null, which means at least one resume has happened. If the
     * authorization screen is already showing, it is refreshed instead of being started again.
     */
    private void openAuthorizationPage() {
        if (!(currentActivity instanceof AuthorizationActivity)) {
            Intent authorizationActivity = new Intent(currentActivity, AuthorizationActivity.class);
            currentActivity.startActivity(authorizationActivity);
        } else {
            ((AuthorizationActivity) currentActivity).refreshAuthorizationStatus();
        }
    }

    /**
     * Converts the current time to a yyyyMMdd number and counts the days until expiry. Each day
     * band shows its dialog at most once. For example, 15 days falls in the 11–20 band (level 2):
     * if the stored level is already 2, nothing is shown; otherwise level 2 is stored and the
     * dialog appears.
     */
    private void showAuthorizationExpiryToast() {
        SimpleDateFormat simpleDateFormats = new SimpleDateFormat("yyyyMMdd");
        try {
            long sysdate = Long.parseLong(simpleDateFormats.format(new Date(AuthorizationManager.getInstance().getAuthorizationInfo().getCurrentTime())));
            long expireDate = Long.parseLong(AuthorizationManager.getInstance().getAuthorizationInfo().getExpireDate());
            long calculations = ServiceUtils.daysBetween(sysdate + "", expireDate + "");
            // The last band shown is kept in settings, with -1 meaning none yet, so restarting
            // within the same band does not repeat the dialog.
            int authorizationToastTime = AppSettings.getInstance().getInt("authorizationToastTime", -1);

            // The bands are: 21–30 days → 1, 11–20 → 2, 6–10 → 3, 3–5 → 4, 2 → 5, 1 → 6, 0 → 7.
            // More than 30 days, or a negative count, sets no level.
            boolean isToatl = false;
            if (calculations <= 30 && calculations > 20) {//30天内
                if (authorizationToastTime != 1) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 1);
                    isToatl = true;
                }
            } else if (calculations <= 20 && calculations > 10) {//第20天以内
                if (authorizationToastTime != 2) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 2);
                    isToatl = true;
                }
            } else if (calculations <= 10 && calculations > 5) {//第10天以内
                if (authorizationToastTime != 3) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 3);
                    isToatl = true;
                }
            } else if (calculations <= 5 && calculations > 2) {//第5天以内
                if (authorizationToastTime != 4) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 4);
                    isToatl = true;
                }
            } else if (calculations == 2) {//倒数第2天提示
                if (authorizationToastTime != 5) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 5);
                    isToatl = true;
                }
            } else if (calculations == 1) {//倒数第1天提示
                if (authorizationToastTime != 6) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 6);
                    isToatl = true;
                }
            } else if (calculations == 0) {//当天提示
                if (authorizationToastTime != 7) {
                    AppSettings.getInstance().setInt("authorizationToastTime", 7);
                    isToatl = true;
                }
            }

            if (isToatl) {
                Date whiteListDate0 = simpleDateFormats.parse(AuthorizationManager.getInstance().getAuthorizationInfo().getStartDate());
                Date whiteListDate2 = simpleDateFormats.parse(AuthorizationManager.getInstance().getAuthorizationInfo().getExpireDate());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                String expireString = "";
                // Zero days gets the "expires today" wording. Any other count states the number of
                // days left, followed by the start-to-end validity range.
                if (calculations == 0) {
                    expireString = "授权将于本日到期 \n有效期:" + simpleDateFormat.format(whiteListDate0) + "到" + simpleDateFormat.format(whiteListDate2);
                } else {
                    expireString = "授权剩余时间" + calculations + "天 \n有效期:" + simpleDateFormat.format(whiteListDate0) + "到" + simpleDateFormat.format(whiteListDate2);
                }

                // The button closes the AuthorizationActivity if that is the current screen, then
                // dismisses the dialog.
                DialogHelper.getInstance().showCancelableMessage(currentActivity, AppConfig.appName, expireString,
                        true, new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog d) {
                                if (currentActivity instanceof AuthorizationActivity) {
                                    currentActivity.finish();
                                }
                                d.dismiss();
                            }

                        });

            } else {
                // With no dialog to show, an open authorization screen is closed straight away.
                if (currentActivity instanceof AuthorizationActivity) {
                    currentActivity.finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notifier is created once and reused. Each call re-points its content at the stopped
     * activity's class, so tapping the notification returns there. appState 0 marks the app as in
     * the background for onAppSwitched.
     */
    public void showBackgroundNotification(Class<? extends Activity> activityClass) {
        // 不在前台时显示后台运行通知
        if (!isAppInForeground()) {
            appState = 0;
            if (notifier == null) {
                String appName = this.getResources().getString(R.string.app_name);
                AppConfig.appName = appName;
                String subject = appName + "进入后台运行";
                String briefMessage = appName + "正在后台运行";
                String message = appName + "正在后台，点击进入程序";
                notifier = new NotificationHelper(this, subject, briefMessage, message, null);
            }
            notifier.setContentActivity(getBaseContext(), activityClass);
            notifier.silence();
            // Always posts with the same id.
            notifier.show(5231);
        }
    }

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    /**
     * Adds the listener only if it is not already registered.
     */
    public void addListener(LocationCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Every message marks authorization as finished, whatever its code. Code 4 is failure and code
     * 5 is success; any other code only sets that flag.
     */
    private SafeHandler authHandler = new SafeHandler(null) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            bindContext(getBaseContext());
            authorizationFinished = true;

            switch (msg.what) {
                case 4:
                    RunLogger.log("授权结束 失败");
                    openAuthorizationPage();
                    break;
                case 5:
                    RunLogger.log("授权结束 成功");
                    showAuthorizationExpiryToast();
                    ServiceUtils.onAuthorized(currentActivity);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The failure reset timestamp and the authorization data are not used; only the outcome is
     * passed on.
     */
    private AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onFailed(AuthorizationData data, long resetTimestamp) {
            authHandler.sendEmptyMessage(4);
        }

        @Override
        public void onSucceeded(AuthorizationData data) {
            authHandler.sendEmptyMessage(5);
        }
    };
    /**
     * Behaves the same as authCallback, so both registration paths lead to the same handler
     * messages.
     */
    private AuthorizeCallback authorizeCallback = new AuthorizeCallback() {
        @Override
        public void onFailed(AuthorizationData data, long resetTimestamp) {
            authHandler.sendEmptyMessage(4);
        }

        @Override
        public void onSucceeded(AuthorizationData data) {
            authHandler.sendEmptyMessage(5);
        }
    };

    public void setBaseUrl(String arg0) {
    }

    public void setKeepAlive(boolean arg0) {
    }

    /**
     * Called once from onCreate. A subclass that overrides it supplies the DataSyncManager
     * returned by getHelper().
     */
    protected DataSyncManager createHelper() {
        return new DataSyncManager(this);
    }

    /**
     * Tells the project listeners that the project in projectDir has changed: opened, or, when
     * closed is true, let go of for a switch.
     */
    public void notifyProjectOpen(Context context, String projectDir, List<CheckResult> results, boolean closed) {
        // Does nothing when no ProjectOpener instance exists.
        ProjectOpener opener = ProjectOpener.getInstance();
        if (opener == null) {
            return;
        }
        for (ProjectOpener.ProjectListener listener : opener.getListeners()) {
            if (closed) {
                listener.onProjectChanged(projectDir);
            } else {
                listener.onProjectOpened(projectDir);
            }
        }
    }

    /**
     * Brings a fragment that shows again to the top of the stack, so the back key closes it first.
     */
    public void activateFragment(Fragment fragment) {
        // Removing and then adding moves the entry to index 0. Because removal matches by class,
        // the entry removed may be a different instance of the same fragment class.
        removeFromStack(fragment);
        addToStack(fragment);
    }

    private PermissionChecker permissionChecker;

    /**
     * Who decides whether records may be added to a table; none (all allowed) unless set.
     */
    public PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    /** The mode of the list screen that is showing (0: browsing); set back to 0 when it closes. */
    private int pageMode;

    /**
     * Stores the given mode as is, with no range check.
     */
    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }
}
