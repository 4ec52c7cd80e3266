package cn.dradavo.mapzone.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.callback.DrawModeSelector;
import cn.dradavo.mapzone.callback.SelectionPanel;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.pointquery.PointQueryTool;
import cn.dradavo.mapzone.fragment.AdjunctFragment;
import cn.dradavo.mapzone.fragment.AnalyzeFragment;
import cn.dradavo.mapzone.fragment.AnalyzeHistoryFragment;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import cn.dradavo.mapzone.datacheck.CopyAttributesBiz;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.fragment.SidebarFormFragment;
import cn.dradavo.mapzone.mainpage.FragmentSwitcher;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.AnalyzeTemplateStore;
import cn.dradavo.mapzone.project.ProjectOpener;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.wiget.ToolButton;
import cn.dradavo.mapzone.wiget.menu.ToolMenu;
import cn.dradavo.mapzone.wiget.menu.ToolMenuItem;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import androidx.fragment.app.Fragment;

import com.calvira.dradavo.base.MzTryActivity;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.widget.query.QueryResultView;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.task2.SafeClickListener;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.HashMap;
import java.util.List;

import app.geometry.crs.CoordinateSystem;
import app.track.TrackManager;
import app.map.data.FeatureRecord;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import cn.dradavo.mapzone.wiget.basemap.LayerItem;
import cn.dradavo.mapzone.wiget.localdata.LocalDataLoader;

/**
 * The map home's base: it builds the map control from the subclass's layout, the page state
 * (MainPageStateBiz) and the project opener, binds the shared location service, and receives the
 * broadcasts other screens send to the home (open a project, start an offline download).
 */
public abstract class BaseMainActivity extends MzTryActivity
        implements GpsListener, MainPageStateBiz.StateListener, GeoMapListener {

    /** Action of the broadcasts the home receives; intentFlag 101 opens a project, 108 an offline download. */
    public static final String ACTION_MAIN_NAME = "cn.dradavo.mapzone.action.MAIN_PAGE";
    public static String actionName = ACTION_MAIN_NAME;

    /** The bottom tool page, and the page over the map (rolling shutter). */
    public static FragmentSwitcher pageController;
    public static FragmentSwitcher secondaryPageController;
    /** "1" while the sidebar form shows, "2" while its child list shows. */
    public static String sidebarState = "0";
    /** Set by the first Back on the home; a second Back within three seconds leaves the app. */
    public static boolean exitPending = false;

    protected MapzoneApplication application;
    protected MapControl mapControl;
    protected MainPageStateBiz mapOperator;
    protected ProjectOpener projectLoader;
    protected SelectionPanel locationState;
    protected CoordinateTopView coordinateTopView;
    protected AdjunctFragment photoWallFragment;
    protected View trackButton;
    protected LocationService boundLocationService;
    protected Location lastLocation;

    private ServiceConnection locationConnection;
    private CopyAttributesBiz copyAttributesBiz;
    /** The tables above the form the sidebar shows, the main table first: Back walks them. */
    private final ArrayList<ParentTableBean> parentTables = new ArrayList<>();

    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("intentFlag", 0);
            RunLogger.log("BaseMainActivity receives intentFlag " + flag);
            // Only the page whose map the application shows opens the project: a page left
            // behind would take the shared map over when its own open ends last.
            if (flag == 101 && application.getMapControl() == mapControl) {
                projectLoader.openProject(BaseMainActivity.this, intent.getStringExtra("xmlPath"),
                        !intent.getBooleanExtra("isCreateProject", false));
            } else if (flag == 108) {
                initOfflineDownload();
            }
        }
    };

    protected abstract MapControl createMapControl();

    public abstract void initOfflineDownload();

    public abstract void hidePhotoWallIfSketchDeleted();

    public abstract View getCoordinateView();

    /** The image files the shortcut layer panel offers as local imagery. */
    public ArrayList<LayerItem> loadImageItems(LocalDataLoader loader, CoordinateSystem system) {
        return loader.loadImageItems(system, this);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        context = this;
        application = MapzoneApplication.getInstance();
    }

    /**
     * The map, the page state and the project opener need the subclass's views, so they are made
     * as soon as its layout is set, before the subclass looks its buttons up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mapControl = createMapControl();
        application.setMapControl(mapControl);
        projectLoader = new ProjectOpener(mapControl, this);
        try {
            projectLoader.initMapControl();
        } catch (Exception e) {
            RunLogger.log("initMapControl: " + e);
        }
        mapOperator = MainPageStateBiz.getInstance();
        mapOperator.init(this);
        mapOperator.registerListener(this);
        IntentFilter filter = new IntentFilter(ACTION_MAIN_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainReceiver, filter);
        }
        bindLocationService(true);
        projectLoader.reopenLastProject();
    }

    /**
     * The home joins the shared location session; with showTip the user is told when GNSS is off.
     */
    public void bindLocationService(boolean ifShowTip) {
        if (ifShowTip && !isGpsEnabled(this)) {
            Toast.makeText(this, "未开启定位，请打开GNSS。", Toast.LENGTH_LONG).show();
        }
        locationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LocationService locationService = ((LocationService.LocationBinder) service).getService();
                if (boundLocationService != locationService) {
                    attachLocationService(locationService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                boundLocationService = null;
            }
        };
        LocationService.setServiceConnection(locationConnection);
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
        bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The home hears every fix and provider change of the shared location session.
     */
    protected void attachLocationService(LocationService boundLocationService) {
        this.boundLocationService = boundLocationService;
        application.setLocationService(boundLocationService);
        boundLocationService.addListener(this);
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public MainPageStateBiz getMapOperator() {
        return mapOperator;
    }

    public void setMapMode(int mapOperatorState) {
        mapOperator.setState(mapOperatorState);
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
    }

    /** The map has been drawn again: the subclass refreshes what shows the scale and centre. */
    public void onResumeMain() {
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        onResumeMain();
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        unregisterReceiver(mainReceiver);
        if (mapOperator != null) {
            mapOperator.unregisterListener(this);
        }
        if (boundLocationService != null) {
            boundLocationService.removeListener(this);
        }
        if (locationConnection != null) {
            unbindService(locationConnection);
        }
    }

    /** Back goes through the page state first: an open tool or panel closes before the app asks to leave. */
    public void handleBackKey() {
        if (!mapOperator.handleBackPressed()) {
            confirmExit();
        }
    }

    /** Back twice within three seconds leaves the app. */
    public void confirmExit() {
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(getApplicationContext(), "再按一次退出" + AppConfig.appName, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> exitPending = false, 3000L);
        } else {
            application.exitApp(this);
        }
    }

    // region location
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        onLocationUpdated(location);
    }

    public void onLocationUpdated(Location location) {
        if (projectLoader != null) {
            projectLoader.onLocationChanged(location);
        }
    }

    @Override
    public void onSatelliteStatus(int inuse, int inview) {
        onStatusUpdate(inview, inuse);
    }

    public void onStatusUpdate(int satelliteNumber, int satelliteUsedInFixNumber) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public boolean isGpsEnabled(Context context) {
        return false;
    }
    // endregion

    // region track
    /** Recording starts: the track service runs and the map draws the track. */
    public void startTrackService() {
        TrackManager.getInstance().trackDataBase.setContext(this);
        if (!ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
            Intent intent = new Intent(this, TrackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        mapControl.setTrackStatus(true);
        mapControl.refreshTrackLayer();
        AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
    }

    /** Recording stops: the service ends and the open-track flag is cleared. */
    public void closeTrackService() {
        if (ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
            stopService(new Intent(this, TrackService.class));
        }
        mapControl.setTrackStatus(false);
        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
    }

    /** The phone's track left open at the last close goes on. */
    public void continuePhoneTrack() {
        startTrackService();
    }

    /** Recording keeps on while GNSS is on; with showTip the user is told when it is off. */
    public void keepTracking(boolean showTip) {
        if (isGpsEnabled(this)) {
            startTrackService();
        } else if (showTip) {
            Toast.makeText(this, "需要打开GNSS定位", Toast.LENGTH_LONG).show();
        }
    }
    // endregion

    // region bottom tool bar
    /**
     * Back to the plain home: no tool page, the selection tools in the bottom bar.
     */
    public void refreshBottomUi() {
        barSelection = mapControl.getGeoMap().getSelectedFeatures();
        ViewGroup bar = findViewById(R.id.ll_bottom_tools_main_activity);
        if (bar != null) {
            bar.removeAllViews();
        }
    }

    /**
     * One ToolButton a bean in the bottom bar, each clicking to the listener, keyed by its text.
     */
    public HashMap<String, ToolButton> createToolButtons(ArrayList<TextIconButtonBean> buttons, SafeClickListener listener) {
        HashMap<String, ToolButton> views = new HashMap<>();
        ViewGroup bar = findViewById(R.id.ll_bottom_tools_main_activity);
        bar.removeAllViews();
        for (TextIconButtonBean bean : buttons) {
            ToolButton button = new ToolButton(this, null);
            button.setTextAndIcon(bean.text, bean.imageId);
            button.setOnClickListener(listener);
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            views.put(bean.text, button);
        }
        return views;
    }

    public boolean hasSelection(List<FeatureRecord> selectedFeatures) {
        return selectedFeatures != null && !selectedFeatures.isEmpty();
    }

    public SelectToolFragment createSelectToolFragment() {
        return new SelectToolFragment();
    }

    public void onSelectModeChanged(int mode, boolean append) {
    }

    /**
     * The collect tools below the edit layer selector, each handled by DrawModeSelector.
     */
    public HashMap<String, ToolButton> buildToolbarButtons() {
        ArrayList<TextIconButtonBean> buttons = new ArrayList<>();
        if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
            buttons.add(new TextIconButtonBean("点缓冲", R.drawable.ic_geometry_point));
            buttons.add(new TextIconButtonBean("线缓冲", R.drawable.ic_geometry_polyline));
        }
        if (APPConfiguration.SketchTool.isShowFreeHandPoint) {
            buttons.add(new TextIconButtonBean("手绘", R.drawable.ic_sketch_freehand));
        }
        if (APPConfiguration.SketchTool.isShowGnssStreamPoint) {
            buttons.add(new TextIconButtonBean("轨迹", R.drawable.ic_sketch_gnss_track));
        }
        if (APPConfiguration.SketchTool.isShowFile) {
            buttons.add(new TextIconButtonBean("文件", R.drawable.ic_tool_copy_geometry_pressed));
        }
        if (APPConfiguration.SketchTool.isShowCenterPoint) {
            buttons.add(new TextIconButtonBean("中心\n落点", R.drawable.btn_dxm));
        }
        return createToolButtons(buttons, new DrawModeSelector().getClickListener());
    }

    /**
     * Leaving a state that showed a tool page, the edit layer bar or hid the right tool bar: the
     * home's plain bars come back.
     */
    public void restoreHomeBars() {
        pageController.hide(this);
        findViewById(R.id.editlayer_detail_layout).setVisibility(View.GONE);
        findViewById(R.id.right_tool_bar_main_activity).setVisibility(View.VISIBLE);
    }

    /** The selected features go through the delete panel. */
    public void deleteSelectedFeatures() {
        mapOperator.setState(34);
    }

    public void clearEditState() {
        mapControl.clearEditState();
    }

    public void copyAttributes() {
        getCopyAttributesBiz().copyAttributes(this, mapControl);
    }

    public void pasteAttributes() {
        getCopyAttributesBiz().pasteAttributes(this, mapControl);
    }

    private CopyAttributesBiz getCopyAttributesBiz() {
        if (copyAttributesBiz == null) {
            copyAttributesBiz = new CopyAttributesBiz(this);
        }
        return copyAttributesBiz;
    }

    /** States 5 (a query result shows) and 11 (selection adds up): no create or delete meanwhile. */
    public void hideCreateAndDeleteButtons() {
        findViewById(R.id.create_feature_main_activity).setVisibility(View.GONE);
        findViewById(R.id.btn_delete_main_activity).setVisibility(View.GONE);
    }
    // endregion

    /** The signed-in user's administrative region as the map's title. */
    public void showZqTitle() {
        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null
                && !TextUtils.isEmpty(LoginSet.userLogin.getLoginInfo().getZqInfo())) {
            ((TextView) findViewById(R.id.open_project_name)).setText(LoginSet.userLogin.getLoginInfo().getZqInfo());
        }
    }

    /** Windows over the map keep below the coordinate bar in steps of this many pixels (6dp). */
    public int getOffsetUnit() {
        return (int) (6 * getResources().getDisplayMetrics().density);
    }

    /**
     * The home's menu from the coordinate bar: the project, layer, query, track and GNSS screens
     * and the further settings.
     */
    public void showMorePop(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // The screens are started by name, so the home builds whatever state they are in.
        final String[] screens = {"MapPropertyActivity", "ProjectPropertyActivity", "MapManageActivity", "LayerManagerActivity",
                "QueryActivity", "TrackRecordActivity", "GpsControlActivity", "MoreSettingsActivity"};
        String[] titles = {"工程管理", "当前工程", "工程", "图层", "查询", "轨迹", "GNSS", "更多"};
        for (int i = 0; i < titles.length; i++) {
            menu.getMenu().add(0, i, i, titles[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            startActivity(new Intent().setClassName(this, "cn.dradavo.mapzone.activity." + screens[item.getItemId()]));
            return true;
        });
        menu.show();
    }

    // region sidebar
    public ArrayList<ParentTableBean> getParentTables() {
        return parentTables;
    }

    /** The first selected feature's attribute form in the sidebar. */
    public void showSidebarAttributeForm() {
        List<FeatureRecord> selected = mapControl.getGeoMap().getSelectedFeatures();
        if (!hasSelection(selected)) {
            Toast.makeText(this, "请先选择一个要素", Toast.LENGTH_SHORT).show();
            return;
        }
        CheckErrorRecord record = selected.get(0).getRecord();
        showSidebarForm(record.getTableName(), record.getPrimaryKey(), "2");
    }

    /**
     * The statistics of the selected feature's layer by the analysis saved for that layer
     * (table*conditions;fields;show total;name), on the full-screen analysis page; a layer without one
     * has it set first (AnalyzeFragment, whose 分析 keeps it and shows the page).
     */
    public void showOverlayAnalysis() {
        List<FeatureRecord> selected = mapControl.getGeoMap().getSelectedFeatures();
        if (!hasSelection(selected)) {
            Toast.makeText(this, "请先选择一个要素", Toast.LENGTH_SHORT).show();
            return;
        }
        String tableName = ((CheckErrorRecord) selected.get(0).getRecord()).getTableName();
        TemplateAnalyzeBean bean = AnalyzeTemplateStore.getInstance().findByTable(tableName);
        if (bean == null) {
            Toast.makeText(this, "该图层没有设置分析条件", Toast.LENGTH_SHORT).show();
            // The sidebar shows the analysis history (历史分析条件) with the layer's new analysis under it, to be set.
            removeSidebarFragments();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_layout_sidebar_form, new AnalyzeHistoryFragment(this)).commitNow();
            bean = new TemplateAnalyzeBean();
            bean.setTargetTable(tableName);
            getSupportFragmentManager().beginTransaction().replace(R.id.analyze_fragment_content_fl, new AnalyzeFragment(this, bean)).commitNow();
            return;
        }
        String filter = bean.getTargetTable() + "*" + TextUtils.join(",", bean.getAnalyzeConditions()) + ";"
                + TextUtils.join(",", bean.getAnalyzeFields()) + ";" + bean.getIsShowTotal() + ";" + bean.getAnalyzeName();
        startActivity(new Intent().setClassName(this, "cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity")
                .putExtra("ANALYZE_FILTER", filter));
    }

    /** A record's attribute form in the sidebar; state is the sidebar state it opens with. */
    public void showSidebarForm(String tableName, String objectId, String state) {
        removeSidebarFragments();
        sidebarState = state;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_layout_sidebar_form, SidebarFormFragment.newInstance(tableName, objectId, R.id.fl_layout_sidebar_form))
                .commitAllowingStateLoss();
    }

    /**
     * A record's attributes: in the sidebar when the attribute panel is on, else on the table's
     * details screen.
     */
    public void showAttributeView(String tableName, String objectId, String state) {
        if (AppFlags.isEnabled()) {
            showSidebarForm(tableName, objectId, state);
            return;
        }
        Intent intent = new Intent(this, APPConfiguration.DetailSettings.getActivityClass(tableName));
        intent.putExtra("tableName", tableName);
        intent.putExtra("PRIMARY_KEY", objectId);
        startActivityForResult(intent, 117);
    }

    /** The form of the sidebar goes, and with it the tables it was opened through. */
    public void removeSidebarForm() {
        removeSidebarFragment(R.id.fl_layout_sidebar_form);
        parentTables.clear();
        sidebarState = "0";
    }

    /** Every page of the sidebar goes: the form, a child list and a third level. */
    public void removeSidebarFragments() {
        removeSidebarFragment(R.id.fl_layout_sidebar_form_third);
        removeSidebarFragment(R.id.fl_layout_sidebar_form_child);
        removeSidebarForm();
    }

    private void removeSidebarFragment(int containerId) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
    // endregion

    // region point query
    private PointQueryTool pointQueryTool;

    /** Point query on: a tap on the map asks the point-query server for what lies there. */
    public void initIdentify(CoordinateTopView coordinateView) {
        pointQueryTool = new PointQueryTool(this);
        mapControl.addTouchListener(pointQueryTool);
    }

    public boolean isIdentifyMode() {
        return pointQueryTool != null;
    }

    public void clearIdentify() {
        if (pointQueryTool != null) {
            mapControl.removeTouchListener(pointQueryTool);
            pointQueryTool = null;
        }
    }

    /** Back to the home's default page and its selection tools. */
    public void restoreDefaultTools() {
        if (!mapOperator.setState(0)) {
            refreshBottomUi();
        }
    }
    // endregion

    /** A check error's record is shown only when its table is in the project and the record has an id. */
    public boolean canQueryRecord(String path, String fid) {
        return !TextUtils.isEmpty(fid) && ConfigManager.getInstance().getTable(path) != null;
    }

    /** The items a tool menu adds for the coordinate system; the home adds none of its own. */
    public ArrayList<ToolMenuItem> createMenuItems(ToolMenu menu, CoordinateSystem coordinateSystem) {
        return new ArrayList<>();
    }

    public boolean onCheckErrorItemClick(ArrayList<CheckErrorRecord> checkErrorRecords, int position, QueryResultView.Callback callback) {
        return false;
    }

    /** The licence: an unlicensed app goes to the authorization screen. */
    protected void checkAuthorization(Context context) {
        if (!application.isAuthorizationFinished()) {
            startActivity(new Intent(context, AuthorizationActivity.class));
        }
    }

    /**
     * With backup on opening set, the project's database is copied to the backup folder, named by
     * the time of the copy.
     */
    public void checkAutoBackup() {
        String dataPath = ConfigManager.getInstance().getCurrentDataPath();
        if (!AppSettings.getInstance().getBoolean("autobackup_is_open_data",
                APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb) || TextUtils.isEmpty(dataPath)) {
            return;
        }
        File source = new File(dataPath);
        File backupDir = new File(AppSettings.getInstance().getBackupDir());
        if (!source.isFile() || (!backupDir.isDirectory() && !backupDir.mkdirs())) {
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        try {
            Files.copy(source.toPath(), new File(backupDir, stamp + "_" + source.getName()).toPath());
        } catch (IOException e) {
            RunLogger.log("checkAutoBackup: " + e);
        }
    }

    public void setTrackButtonVisibility(int visibility) {
        if (trackButton != null) {
            trackButton.setVisibility(visibility);
        }
    }
    // endregion

    // What the patrol home (XHMainActivity) overrides or calls on the map home.

    /** Opens the project the home shows: the last one opened. */
    public void openUserProject() {
        projectLoader.reopenLastProject();
    }

    /** The views a subclass shows while a sketch is drawn; the map home keeps its layout. */
    public void showSketchMode() {
    }

    /** The I-key quick panel, while it shows. */
    private IdentifyFragment identifyFragment;

    /**
     * With identify_is_open (the patrol home turns it on) the I-key quick panel shows the feature's
     * length, area and summary; a panel that shows already takes the new feature.
     */
    public void showIdentify(FeatureRecord record) {
        if (!AppSettings.getInstance().getBoolean("identify_is_open", false)) {
            return;
        }
        if (identifyFragment == null || !identifyFragment.isShown()) {
            identifyFragment = new IdentifyFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_identify_main_activity, identifyFragment).commitAllowingStateLoss();
        }
        identifyFragment.setIdentifyData(record);
    }

    /** The selection the bottom bar was last built for. */
    private List<FeatureRecord> barSelection = new ArrayList<>();

    /**
     * The map is drawn again, after a tap's selection too (the select tool listens for the home):
     * in the plain state the bottom bar follows a changed selection.
     */
    @Override
    public void onFinish() {
        if (mapOperator.getState() == 0 && !mapControl.getGeoMap().getSelectedFeatures().equals(barSelection)) {
            mapControl.post(this::refreshBottomUi);
        }
    }

    /** The project's map has loaded (GeoMap tells its listeners); a subclass places the view. */
    @Override
    public void onMapLoaded() {
    }

    /** A callback that waits for the home to come back to the plain map state (0). */
    public static final PendingMapState mapStateHandler = new PendingMapState();

    public static class PendingMapState {
        private java.util.function.Consumer<android.app.Activity> callback;

        public java.util.function.Consumer<android.app.Activity> getCallback() {
            return callback;
        }

        public void setCallback(java.util.function.Consumer<android.app.Activity> callback) {
            this.callback = callback;
        }

        /** Runs the waiting callback once, on the home. */
        public void invoke(android.app.Activity activity) {
            java.util.function.Consumer<android.app.Activity> c = callback;
            callback = null;
            if (c != null) {
                c.accept(activity);
            }
        }
    }
}
