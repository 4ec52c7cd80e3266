/*
 * Drives the main map screen: it builds the toolbar buttons, handles their clicks, and turns each
 * page state passed to onStateChanged into the fragments and button visibilities of the bottom
 * tool area and the rolling shutter area. onInitialize sets the layout and then runs the compass,
 * view, coordinate bar and observer setup, followed by the two track recovery checks, so later
 * steps can use fields set by earlier ones. Track recording runs in TrackService. The AppSettings
 * flag TRACKISOPEN marks an open track across restarts, and a yyyyMMddHHmmss creation time is used
 * to close tracks left over from an earlier day. Location, provider and satellite callbacks go to
 * the coordinate bar, and map extent changes go to the scale bar and the photo wall.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.QueryData;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.callback.SelectionPanel;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.CreateToolFragment;
import cn.dradavo.mapzone.fragment.AdjunctFragment;
import cn.dradavo.mapzone.fragment.EditToolFragment;
import cn.dradavo.mapzone.fragment.FuzzySearchBottomFragment;
import cn.dradavo.mapzone.fragment.FuzzySearchFragment;
import cn.dradavo.mapzone.fragment.QueryItemFragment;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.mainpage.FragmentSwitcher;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.view.CompassViewSmall;
import cn.dradavo.mapzone.view.CompassWindow;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.view.DebugView;
import cn.dradavo.mapzone.view.ShortcutLayerMenu;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.EditLayerSelector;
import cn.dradavo.mapzone.wiget.ScaleView;
import cn.dradavo.mapzone.wiget.ToolButton;
import cn.dradavo.mapzone.wiget.menu.ToolMenu;
import cn.dradavo.mapzone.wiget.menu.ToolMenuItem;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.util.AppFlags;
import com.draderio.mapzone.widget.query.QueryResultView;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.ClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.geometry.crs.CoordinateSystem;
import app.map.data.FeatureRecord;
import app.gps.GpsHelper;
import app.track.TrackDataBase;
import app.track.TrackManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.GPSLocationView;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;

/**
 * Main map screen. It wires the map control, the compass, the coordinate bar, the bottom and right
 * toolbars and the track recording flow, and it switches UI panels as the page state changes in
 * onStateChanged.
 */
public class MainActivity extends BaseMainActivity {

    /**
     * These bottom toolbar views are looked up once in initViews. Their visibility is then reset
     * by refreshBottomUi, showCreateToolFragment, showEditToolFragment and the state 5 and 11
     * handlers, so the page state decides which of them shows.
     */
    protected View deleteButton;
    protected View createFeatureButton;
    protected View editLayerDetailView;
    /**
     * Point query toggle. Its tag holds "开" or "关", and togglePointQuery and the create button
     * branch read it to tell whether point query is active. It is null when the layout has no such
     * view; getQueryButtonVisibility and setQueryButtonVisibility guard for that case.
     */
    private ImageButton queryByPointButton;
    /**
     * Assigned by createMapControl from the layout view. Most map calls in this class, including
     * zoom, selection, track status and scale, go through this field.
     */
    public MapControl mapControl2;

    /**
     * The small compass pointer in the layout. initCompass links it to the shared compass window
     * when that window exists, and hideCompassIfNoSensor may hide it.
     */
    private CompassViewSmall compassSmall;
    /**
     * Shared instance from CompassWindow.getInstance, possibly null. onSafePause dismisses it, and
     * back presses hide it while it is on top of the application stack.
     */
    private CompassWindow compassWindow;
    private TextView projectNameView;
    /**
     * These are static, so each new MainActivity overwrites them with its own zoom buttons in
     * initViews.
     */
    public static View zoomInButton;
    public static View zoomOutButton;
    /**
     * Filled lazily by getScaleView. refreshScaleView calls that method first, so the field is set
     * before it is used.
     */
    private ScaleView scaleView;

    /**
     * Non-null only while a shortcut layer menu is open. initUpdateCheckTime creates a new menu on
     * each click, its dismiss listener sets the field back to null, and onSafeResume refreshes the
     * menu only if it is still present.
     */
    public ShortcutLayerMenu quickLayerPopup;
    /**
     * Holds the dialog whose button was last clicked in the continue-track and cross-day dialogs.
     * It is set before the delayed action for that button runs.
     */
    public DialogInterface activeDialog;
    /**
     * Created in onInitialize before resetLastTimeTrack, whose delayed continue action may show
     * it. The track button reads isTrackRunning on it to decide between starting a track and
     * reporting one already running.
     */
    private TrackInfoWindow trackDialog;

    /**
     * initSnapHelper sets this to true when track_pattern is 1. startTrackCardService passes it to
     * TrackService as the isContinue extra.
     */
    public boolean needContinueCard = false;

    public void endTrack(boolean isSync) {
    }

    public void refreshTileLayers() {

    }

    public void deleteEmptyTempDirs() {
    }

    public void closeOtherActivities() {

    }

    public void initOfflineDownload() {
    }

    @Override
    public void hidePhotoWallIfSketchDeleted() {

    }

    /**
     * Registers the small compass's sensors and links it to the compass window when one exists. It
     * also caches the project name view that onResumeMain fills. It must run before
     * hideCompassIfNoSensor, which reads compassSmall.
     */
    private void initCompass() {
        compassWindow = CompassWindow.getInstance();
        compassSmall = (CompassViewSmall) findViewById(R.id.compass_pointer);
        compassSmall.registerSensors();
        if (null != compassWindow) {
            compassWindow.setContext(this);
            compassSmall.setCompassWindow(compassWindow);
        }
        projectNameView = (TextView) findViewById(R.id.open_project_name);
    }

    @Override
    public View getCoordinateView() {
        // Stays null until findCoordinateTopView has run, which onInitialize does right after
        // initViews.
        return coordinateTopView;
    }

    /**
     * Creates the fragment switchers for the bottom tool area and the rolling shutter area, routes
     * the listed buttons to buttonClickListener, and applies the configured visibility flags. It
     * ends with refreshBottomUi, which reads the button fields assigned here, so the lookups must
     * stay above that call.
     */
    private void initViews() {
        pageController = new FragmentSwitcher(R.id.main_bottom_uni_tool_fragment);
        secondaryPageController = new FragmentSwitcher(R.id.main_rollingshutter_fragment);
        // Each id here is routed to onClick_try. An id that has no matching branch there does
        // nothing when clicked.
        int[] buttonId = new int[]{
                R.id.main_to_location, R.id.kuaijietuceng, R.id.create_feature_main_activity,
                R.id.zoom_in_main_activity, R.id.zoom_out_main_activity, R.id.btn_delete_main_activity,
                R.id.fuzzy_search_bt, R.id.track_main_activity, R.id.import_wurenji, R.id.btn_edit_tool_main_activity};
        setClickListenerForIds(buttonClickListener, buttonId);
        // The undo and redo buttons of the edit tools page (state 6), opened from here
        findViewById(R.id.btn_edit_tool_main_activity).setVisibility(APPConfiguration.MainPager.isShowUnDoButton
                || APPConfiguration.MainPager.isShowReDoButton ? View.VISIBLE : View.GONE);

        deleteButton = findViewById(R.id.btn_delete_main_activity);
        createFeatureButton = findViewById(R.id.create_feature_main_activity);
        editLayerDetailView = findViewById(R.id.editlayer_detail_layout);
        trackButton = findViewById(R.id.track_main_activity);
        zoomInButton = findViewById(R.id.zoom_in_main_activity);
        zoomOutButton = findViewById(R.id.zoom_out_main_activity);
        // The lookup and the listener setup are wrapped so that a missing point query view does
        // not stop initialisation. In that case the field stays null.
        try {
            queryByPointButton = (ImageButton) findViewById(R.id.querybypoint_main);
            queryByPointButton.setOnClickListener(buttonClickListener);
        } catch (Exception err) {

        }

        // Hidden buttons get INVISIBLE here, which keeps their layout space. The refreshBottomUi
        // call at the end then applies GONE to a hidden create or delete button, so for those two
        // buttons the later setting wins.
        boolean DeleteButtonShow = APPConfiguration.MainPager.isShowDeleteButton;
        if (DeleteButtonShow) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
        boolean CreateButtonShow = APPConfiguration.MainPager.isShowCreateButton;
        if (CreateButtonShow) {
            createFeatureButton.setVisibility(View.VISIBLE);
        } else {
            createFeatureButton.setVisibility(View.INVISIBLE);
        }
        boolean TrackButtonShow = APPConfiguration.MainPager.isShowTrackButton;
        if (TrackButtonShow) {
            trackButton.setVisibility(View.VISIBLE);
        } else {
            trackButton.setVisibility(View.INVISIBLE);
        }
        refreshBottomUi();
    }


    /**
     * 初始化各种点击事件
     */
    private SafeClickListener buttonClickListener = new SafeClickListener() {

        // Dispatches on the clicked view id. Most map actions are first logged through
        // setActionInfo. Create and edit clicks do not build their UI directly: they call
        // mapOperator.setState, and onStateChanged then picks the fragment.
        @Override
        public void onClick_try(View v) {
            int viewId = v.getId();
            if (viewId == R.id.main_to_location) {
                setActionInfo("GNSS开启");
                // Re-centres the map by passing the last received location to
                // projectLoader.onLocationChanged.
                projectLoader.onLocationChanged(lastLocation);
            } else if (viewId == R.id.kuaijietuceng) {
                // Opens the shortcut layer menu. Despite its name, initUpdateCheckTime only builds
                // and shows that menu.
                initUpdateCheckTime();

            } else if (viewId == R.id.zoom_out_main_activity) {

                setActionInfo("点击缩小");

                mapControl2.zoomOut();
            } else if (viewId == R.id.zoom_in_main_activity) {

                setActionInfo("点击放大");

                mapControl2.zoomIn();
            } else if (viewId == R.id.create_feature_main_activity) {

                // Creating a feature is refused while point query is active, which is when the
                // toggle's tag is "开". The user gets a toast, and the state stays unchanged.
                if (queryByPointButton != null) {
                    if (((String) queryByPointButton.getTag()).equalsIgnoreCase("开")) {
                        Toast.makeText(MainActivity.this, "请先关闭点查功能", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                setActionInfo("点击创建图层");

                // State 2 reaches showCreateToolFragment through onStateChanged, which shows
                // the edit layer selector.
                mapOperator.setState(2);
            } else if (viewId == R.id.btn_delete_main_activity) {


                deleteSelectedFeatures();
            } else if (viewId == R.id.fuzzy_search_bt) {
                // Fuzzy search needs loaded data and a non-empty fuzzy search table setting in the
                // project config. With layout mode 2 the fragment goes into the right panel; in
                // any other mode it goes into the bottom panel. Each click replaces whatever
                // fragment is already in that container.
                if (ConfigManager.getInstance().isDataLoaded()) {
                    if (!TextUtils.isEmpty(ConfigManager.getInstance().getProjectConfig().getFuzzySearchTables())) {
                        setActionInfo("点击模糊查询的表");

                        if (AppFlags.getLayoutMode() == 2) {
                            FuzzySearchFragment fuzzySearchFragment = new FuzzySearchFragment();
                            FragmentTransaction fuzzyFm = getSupportFragmentManager().beginTransaction();
                            fuzzyFm.replace(R.id.main_rigjt_fuzzy_search_fl, fuzzySearchFragment);
                            fuzzyFm.commit();
                        } else {
                            FuzzySearchBottomFragment fuzzySearchFragmentBottom = new FuzzySearchBottomFragment();
                            FragmentTransaction fuzzyFmbottom = getSupportFragmentManager().beginTransaction();
                            fuzzyFmbottom.replace(R.id.main_rigjt_fuzzy_search_fl_bottom, fuzzySearchFragmentBottom);
                            fuzzyFmbottom.commit();
                        }



                    } else {
                        DialogHelper.getInstance();
                        DialogHelper.showMessage(MainActivity.this, "请到高级配置文件中配置可以模糊查询的表");
                    }
                } else {
                    Toast.makeText(MainActivity.this, "没有加载数据", Toast.LENGTH_SHORT).show();
                }


            } else if (viewId == R.id.track_main_activity) {
                // GNSS is checked before anything else, so with location off the user only sees
                // the message and no confirmation dialog.
                if (!isGpsEnabled(MainActivity.this.context)) {

                    DialogHelper.getInstance();
                    DialogHelper.showMessage(MainActivity.this.context, "未开启定位，请打开GNSS。");

                    return;
                }

                // The confirmation is offered only when the info window reports no running track.
                // Confirming marks the window as tracking, shows it if it is hidden, and hides the
                // track button.
                if (!trackDialog.isTrackRunning()) {

                    DialogHelper.SafeClickListener tempSafeButtonClickListener1 = new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v, Dialog dlg) {


                            // Any button other than dialog_sure only dismisses the dialog.
                            if (v.getId() == R.id.dialog_sure) {
                                setActionInfo("开始记录轨迹");
                                trackDialog.setTrack(true);
                                if (!trackDialog.isShowing()) {
                                    trackDialog.show();
                                }
                                setTrackButtonVisibility(View.INVISIBLE);
                            }

                            dlg.dismiss();
                        }
                    };
                    DialogHelper.getInstance();
                    DialogHelper.showCancelableMessage(MainActivity.this.context, AppSettings.getInstance().getCurrentProject(),
                            "是否开始记录轨迹？", false, tempSafeButtonClickListener1);
                } else {

                    DialogHelper.getInstance();
                    DialogHelper.showMessage(MainActivity.this.context, "已经在记录轨迹");
                }

            } else if (viewId == R.id.btn_edit_tool_main_activity) {
                // State 6 leads to showEditToolFragment through onStateChanged. The button is only
                // visible when undo or redo is enabled.
                mapOperator.setState(6);
            } else if (viewId == R.id.querybypoint_main) {

                // Flips point query on or off, based on the tag of the toggle.
                togglePointQuery();
            }


        }
    };


    /**
     * 点查按钮的可见性，按钮不存在时返回 View.VISIBLE
     */
    public int getQueryButtonVisibility() {
        if (queryByPointButton != null) {
            return queryByPointButton.getVisibility();
        }
        return View.VISIBLE;
    }

    /**
     * 获取比例尺控件，首次调用时初始化
     */
    public ScaleView getScaleView() {


        if (scaleView == null) {
            scaleView = (ScaleView) findViewById(R.id.main_scale);
            // On the first lookup, clicks on the scale text are routed to the scale view's own
            // click listener. This wiring happens only once, because later calls return the cached
            // field.
            TextView txview = (TextView) findViewById(R.id.main_scale_click);
            txview.setOnClickListener(scaleView.getOnClickListener());

            return scaleView;
        } else {
            return scaleView;
        }
    }


    public void findCoordinateTopView() {

        // Looks the bar up only once. Most callbacks in this class dereference coordinateTopView
        // without a null check, so they depend on this having run during onInitialize.
        if (coordinateTopView == null) {
            coordinateTopView = (CoordinateTopView) findViewById(R.id.coordinate_top_view_main_activity);
        }
    }

    /**
     * 显示快捷图层菜单
     */
    protected void initUpdateCheckTime() {
        reportMessage("点击快捷图层");

        // A new menu is built on every click. The dismiss listener below clears the field, so
        // quickLayerPopup never points at a closed menu.
        quickLayerPopup = new ShortcutLayerMenu(this, mapControl2);
        quickLayerPopup.show4();
        quickLayerPopup.setDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                quickLayerPopup = null;
            }
        });
    }


    /**
     * Opens the photo wall fragment full screen in main_photo_wall_fragment and hides the create
     * button. With PHOTOWALLTYPE "ONLY" it opens only when exactly one feature is selected. In any
     * other mode it opens only when the current scale is below the "照片墙显示比例" setting, which
     * defaults to 50000. In both modes PHOTOWALLISOPEN is set true even when the wall does not
     * open.
     */
    public void showPhotoWall() {
        String strPhotoWallType = AppSettings.getInstance().getPreference("PHOTOWALLTYPE", "");
        if (strPhotoWallType.equalsIgnoreCase("ONLY")) {
            AppSettings.getInstance().setBoolean("PHOTOWALLISOPEN", true);
            FrameLayout framelayout = (FrameLayout) findViewById(R.id.main_photo_wall_fragment);
            if (mapControl2.getGeoMap().getSelectedFeatures().size() == 1) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                framelayout.setLayoutParams(lp);
                photoWallFragment = new AdjunctFragment(this);
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.replace(R.id.main_photo_wall_fragment, photoWallFragment);
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state, but the change is then lost if that state is restored.
                fm.commitAllowingStateLoss();
                if (createFeatureButton.getVisibility() == View.VISIBLE) {

                    createFeatureButton.setVisibility(View.INVISIBLE);

                }
            }
        } else {
            FrameLayout framelayout = (FrameLayout) findViewById(R.id.main_photo_wall_fragment);
            AppSettings.getInstance().setBoolean("PHOTOWALLISOPEN", true);
            int nCurrentScale = (int) MapzoneApplication.getInstance().getMapControl().getMapTransform().getScale();
            // The setting is stored as text. Integer.parseInt throws NumberFormatException if it
            // is not a whole number. The scale is cast to int, which truncates it: 49999.7 becomes
            // 49999, which is below 50000, so the wall opens.
            int nScaleSetting = Integer.parseInt(AppSettings.getInstance().getPreference("照片墙显示比例", "50000"));
            if (nCurrentScale < nScaleSetting) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                framelayout.setLayoutParams(lp);
                photoWallFragment = new AdjunctFragment(this);
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.replace(R.id.main_photo_wall_fragment, photoWallFragment);
                fm.commitAllowingStateLoss();
                if (createFeatureButton.getVisibility() == View.VISIBLE) {

                    createFeatureButton.setVisibility(View.INVISIBLE);

                }
            }
        }
    }

    /**
     * 点查的逻辑处理
     *
     */
    protected void togglePointQuery() {
        reportMessage("点击点查开关");

        // The tag is the toggle state. "开" means point query is on, so this branch clears identify
        // results, swaps the icon, sets the tag to "关" and restores the default tools. The other
        // branch starts identify on the coordinate bar, sets the tag to "开" and hides the bottom
        // fragment.
        if (((String) queryByPointButton.getTag()).equalsIgnoreCase("开")) {
            clearIdentify();
            queryByPointButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dianchakaiguan_guan));
            queryByPointButton.setTag("关");
            restoreDefaultTools();
        } else {
            // initIdentify receives coordinateTopView, so findCoordinateTopView must have run first.
            initIdentify(coordinateTopView);
            queryByPointButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dianchakaiguan_kai));
            queryByPointButton.setTag("开");
            pageController.hide(this);
        }
    }


    @Override
    public MapControl getMapControl() {
        return mapControl2;
    }

    @Override
    public MainPageStateBiz getMapOperator() {
        return this.mapOperator;
    }


    /**
     * Provider changes go to the base class first and are then forwarded to the coordinate bar.
     */
    @Override
    public void onProviderDisabled(String provider) {
        super.onProviderDisabled(provider);
        coordinateTopView.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Mirrors onProviderDisabled: the base class runs first, and the coordinate bar is
        // notified afterwards.
        super.onProviderEnabled(provider);
        coordinateTopView.onProviderEnabled(provider);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected MapControl createMapControl() {
        // Returning the layout's map view also assigns mapControl2, which the rest of this class
        // reads. Code here cannot use mapControl2 until this method has run.
        mapControl2 = (MapControl) findViewById(R.id.localOSMMapView);
        return mapControl2;
    }

    @Override
    public void refreshBottomUi() {
        // Resets the bottom area to the idle state and runs for state 0 and at the end of
        // initViews. It hides the edit layer detail, shows create and delete according to config
        // (using GONE when hidden), turns map editing on, and rebuilds the selection tool buttons.
        super.refreshBottomUi();

        // 底部工具条上的按钮控制
        editLayerDetailView.setVisibility(View.GONE);
        boolean showCreateButton = APPConfiguration.MainPager.isShowCreateButton;
        if (showCreateButton) {
            createFeatureButton.setVisibility(View.VISIBLE);
        } else {
            createFeatureButton.setVisibility(View.GONE);
        }
        boolean showDelButton = APPConfiguration.MainPager.isShowDeleteButton;
        if (showDelButton) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        mapControl2.setInEditing(true);

        // The button order follows these checks: frame select, append, clear. Each button is added
        // only when its flag is set, so the list may be empty.
        ArrayList<TextIconButtonBean> toolButtonDates = new ArrayList<TextIconButtonBean>();

        boolean showSelectActionRegion = APPConfiguration.MainPager.isShowSelectActionRegion;
        if (showSelectActionRegion) {
            toolButtonDates.add(new TextIconButtonBean("框选", R.drawable.ic_select_frame));
        }
        boolean showSelectActionAdd = APPConfiguration.MainPager.isShowSelectActionAdd;
        if (showSelectActionAdd) {
            toolButtonDates.add(new TextIconButtonBean("追加", R.drawable.ic_sketch_selectadd));
        }
        boolean showSelectActionClear = APPConfiguration.MainPager.isShowSelectActionClear;
        if (showSelectActionClear) {
            toolButtonDates.add(new TextIconButtonBean("清空", R.drawable.ic_select_clear));
        }

        // A new SelectionPanel is created on every call and stored in locationState. Its click
        // listener drives the tool buttons made here, and the buttons are then handed back to it.
        this.locationState = new SelectionPanel(this);
        HashMap<String, ToolButton> toolVies = createToolButtons(toolButtonDates, locationState.getClickListener());
        this.locationState.setToolButtons(toolVies);

        ArrayList<FeatureRecord> selectedFeatures = (ArrayList) mapControl2.getGeoMap().getSelectedFeatures();
        // When features are selected, a select tool fragment lists them and only the first feature
        // is identified. With no selection, the bottom fragment is hidden.
        if (hasSelection(selectedFeatures)) {
            SelectToolFragment selectToolFragment = createSelectToolFragment();
            pageController.show(selectToolFragment, this);
            ((SelectToolFragment) pageController.getCurrentFragment()).updateSelection(selectedFeatures);
            showIdentify(selectedFeatures.get(0));
        } else {
            pageController.hide(this);
        }
    }

    /**
     * Handles state 2. It shows the edit layer detail and hides delete, then opens an
     * EditLayerSelector that preselects the default layer and uses the buttons from
     * buildToolbarButtons, and finally shows the collect toolbar.
     */
    public void showCreateToolFragment() {
        editLayerDetailView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        EditLayerSelector editLayerSelector = new EditLayerSelector(this, mapOperator);
        editLayerSelector.selectDefaultLayer();
        editLayerSelector.setToolButtons(buildToolbarButtons());
        editLayerSelector.setLayerVisibility(View.VISIBLE);
        // The collect toolbar (GNSS, centre, input, undo, finish, abandon) works on the collect tool.
        CreateToolFragment createToolFragment = new CreateToolFragment();
        createToolFragment.setSketchController(mapOperator.getCollectTool());
        pageController.show(createToolFragment, this);
    }

    /**
     * Handles state 6. It hides the detail view, the create and delete buttons and the whole right
     * toolbar, then shows the edit tool fragment. No method in this class makes
     * right_tool_bar_main_activity visible again.
     */
    public void showEditToolFragment() {
        editLayerDetailView.setVisibility(View.GONE);
        createFeatureButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        findViewById(R.id.right_tool_bar_main_activity).setVisibility(View.GONE);
        EditToolFragment editToolFragment = new EditToolFragment();
        pageController.show(editToolFragment, this);
    }

    @Override
    protected void onSafeResume() throws Exception {
        // After the base resume, this refreshes the GNSS status on the coordinate bar, starts the
        // debug view and refreshes a shortcut menu that is still open.
        super.onSafeResume();

        coordinateTopView.onGpsStatusChanged();

        DebugView debugView = (DebugView) this.findViewById(R.id.debugview);
        debugView.start();

        if (null != quickLayerPopup) {
            quickLayerPopup.refreshShortcutViews();
        }
        String queryUrl = APPConfiguration.ProjectConfig.interfaceForQueryPoint;
        String getDetails = APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails;
        // The point query button is shown only when both query interfaces are configured. Nothing
        // here hides it, so once it is shown it stays visible unless setQueryButtonVisibility
        // changes it.
        if (!TextUtils.isEmpty(queryUrl) && !TextUtils.isEmpty(getDetails)) {
            queryByPointButton.setVisibility(View.VISIBLE);
        }


    }

    @Override
    protected void onSafeStop() throws Exception {
        super.onSafeStop();
        // Turns map editing off while the screen is stopped. refreshBottomUi is where editing is
        // turned back on.
        mapControl2.setInEditing(false);
    }

    public void initSnapHelper() {
        // Continuation check for card tracks. It only proceeds when track_pattern is 1; the
        // default is 3. It sets needContinueCard, then compares the first 8 characters of
        // TRACKCREATETIMECARD, which are its yyyyMMdd day, with today.
        int trackPattern = AppSettings.getInstance().getInt("track_pattern", 3);
        RunLogger.log("巡护状态获取：" + trackPattern);
        if (trackPattern != 1) {
            return;
        }
        needContinueCard = true;
        String cardsTime = AppSettings.getInstance().getPreference("TRACKCREATETIMECARD", "");
        // A value from another day goes to showCrossDayPatrolDialog(false) instead. A value from
        // the same day, or one that is not 14 characters long, falls through to the
        // continue-or-end dialog.
        if (cardsTime.length() == 14) {

            String cardsDate = cardsTime.substring(0, 8);
            // Long.valueOf boxes the current millis, and SimpleDateFormat.format accepts a Number
            // as a time value.
            String format = new SimpleDateFormat("yyyyMMdd").format(Long.valueOf(new Date().getTime()));

            if (!cardsDate.equals(format)) {
                //不是同天
                showCrossDayPatrolDialog(false);
                return;
            }
        }
        DialogHelper.getInstance()
                .showConfirmDialog(context, getString(R.string.app_name), "程序上次关闭时有未结束的轨迹，是否继续记录轨迹？",
                        "继续", new ClickListener() {
                            @Override
                            public void onDialogClick(DialogInterface dialog, int which) throws Exception {

                                ((MainActivity) MainActivity.this.context).activeDialog = dialog;
                                // Each button stores its dialog in activeDialog, waits 200 ms on a
                                // new thread, and then runs its action on the UI thread through
                                // runOnUiThread.
                                new Thread(new ContextTask(MainActivity.this.context) {
                                    @Override
                                    public void run_try(Context context) throws InterruptedException {
                                        Thread.sleep(200);

                                        runOnUiThread(new ContextTask(MainActivity.this) {
                                            @Override
                                            public void run_try(Context context) {

                                                refreshTileLayers();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, "结束", new ClickListener() {
                            @Override
                            public void onDialogClick(DialogInterface dialog, int which) throws Exception {

                                ((MainActivity) MainActivity.this.context).activeDialog = dialog;

                                new Thread(new ContextTask(MainActivity.this.context) {
                                    @Override
                                    public void run_try(Context context) throws InterruptedException {
                                        Thread.sleep(200);

                                        runOnUiThread(new ContextTask(MainActivity.this) {
                                            @Override
                                            public void run_try(Context context) {

                                                deleteEmptyTempDirs();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, false);

    }

    public void startTrackCardService() {
        // The track database gets this activity as its context before any service start.
        TrackManager.getInstance().trackDataBase.setContext(this);
        // Starts TrackService for card tracks with the isStartTrackCardsService and isContinue
        // extras, using startForegroundService on Android O and later. If the service is already
        // running, no intent is sent and the track layer is not refreshed. TRACKISOPEN is set true
        // in both branches.
        if (!ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
            Intent intentStartTrack = new Intent(this, TrackService.class);
            intentStartTrack.putExtra("isStartTrackCardsService", true);
            intentStartTrack.putExtra("isContinue", needContinueCard);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentStartTrack);
            } else {
                startService(intentStartTrack);
            }

            mapControl2.setTrackStatus(true);
            mapControl2.refreshTrackLayer();

            AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
        } else {

            mapControl2.setTrackStatus(true);

            AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
        }
    }

    protected void startTrackWithGnssCheck() {


        // Works like startTrackCardService but sends no extras and only acts when GNSS is on. With
        // GNSS off it just shows a message; the database context has already been set above.
        TrackManager.getInstance().trackDataBase.setContext(MainActivity.this);
        if (isGpsEnabled(context)) {


            if (!ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
                Intent intentStartTrack = new Intent(this, TrackService.class);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentStartTrack);

                } else {
                    startService(intentStartTrack);

                }

                mapControl2.setTrackStatus(true);
                mapControl2.refreshTrackLayer();

                AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
            } else {

                mapControl2.setTrackStatus(true);

                AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
            }
        } else {

            DialogHelper.getInstance();
            DialogHelper.showMessage(context, "需要打开GNSS定位");
        }


    }

    private void showRollingShutterFragment() {
        RollingShutterFragment rollingShutterFragment = new RollingShutterFragment();
        // The rolling shutter fragment goes into the secondary container, which is separate from
        // the bottom tool area, so both can show at once.
        secondaryPageController.show(rollingShutterFragment, this);
    }

    @Override
    public boolean isGpsEnabled(Context context) {
        // Delegates to AppFlags. The track button and the delayed continue action call this to
        // gate track recording.
        return AppFlags.isGpsEnabled(context);
    }


    public void resetLastTimeTrack() {
        // Recovery for tracks that are not card tracks. It only proceeds when
        // track_setting_pattern is 0. A track left open at the last shutdown is marked by
        // TRACKISOPEN, and its start is stored in TRACKCREATETIME as yyyyMMddHHmmss.
        int trackSettingOrcard = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern", 0));
        RunLogger.log("resetLastTimeTrack:" + trackSettingOrcard);

        if (trackSettingOrcard != 0) {
            //以下的策略是针对非卡类型的轨迹，不适合卡类型的轨迹
            return;
        }


        //如果有正在记录的轨迹，把轨迹建立的时间取出来跟当前时间比较
        //如不是同一天就将原先轨迹结束时间使用当天的最后时间代替
        boolean isTrackRunning1 = AppSettings.getInstance().getBoolean("TRACKISOPEN", false);
        if (isTrackRunning1) {
            String trackcreatetime = AppSettings.getInstance().getPreference("TRACKCREATETIME", "");
            Log.e("resetLastTimeTrack", "trackcreatetime: " + trackcreatetime);

            // A track from an earlier day is closed without asking, but only when the stored time
            // has 14 characters and the track database exists. Otherwise control reaches the
            // continue-or-end dialog below.
            if (trackcreatetime.length() == 14) {

                TrackDataBase trackDataBase = TrackManager.getInstance().trackDataBase;
                if (trackDataBase != null) {


                    String trackCreateDate = trackcreatetime.substring(0, 8);
                    Log.e("resetLastTimeTrack", "substring: " + trackCreateDate);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String TimeStrCurrent = dateFormat.format(Long.valueOf(new Date().getTime()));

                    if (TimeStrCurrent.length() == 14) {
                        String substringCurrent = TimeStrCurrent.substring(0, 8);
                        Log.e("resetLastTimeTrack", "substringCurrent: " + substringCurrent);

                        if (!trackCreateDate.equals(substringCurrent)) {
                            //不是同天
                            //把当前正在记录的轨迹终止，不弹框
                            ContentValues updateContentValues = new ContentValues();

                            // The end is set to the last second of the track's own day. For
                            // example, a track created at 093000 gets that day with 235959, and
                            // xh_time_sum becomes 23:59:59 − 09:30:00 = 14 h 29 m 59 s = 52199 s.
                            String trackEndTime = trackCreateDate + "235959";
                            updateContentValues.put("endTime", trackEndTime);

                            try {
                                Date track1endTime = dateFormat.parse(trackEndTime);
                                Date track1CreateTime = dateFormat.parse(trackcreatetime);
                                // The millisecond difference divided by 1000 gives whole seconds.
                                // If parsing fails, only xh_time_sum is skipped; endTime has
                                // already been put and is still written.
                                long difference2 = (track1endTime.getTime() - track1CreateTime.getTime()) / 1000;
                                updateContentValues.put("xh_time_sum", difference2);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            // Only the row whose track_create_time equals the stored string
                            // exactly is updated.
                            trackDataBase.updateTable("track", updateContentValues, " track_create_time = ?", new String[]{trackcreatetime});

                            AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
                            if (ServiceUtils.isServiceRunning(MainActivity.this, TrackService.class.getName())) {
                                Intent intent = new Intent(MainActivity.this, TrackService.class);
                                stopService(intent);
                            }
                            TrackManager.getInstance().resetTrack();

                            // Returning here skips the continue dialog, because this track has
                            // just been closed.
                            return;
                        }


                    }

                } else {
                    Log.e("resetLastTimeTrack", "trackDataBase == null:");
                }
            }


        }


        // Reached when an open track is from today, when its stored time is not 14 characters
        // long, or when the track database is null.
        if (isTrackRunning1) {

            //弹框说有未结束的轨迹，是否结束
            DialogHelper.SafeClickListener tempSafeButtonClickListener1 = new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog dlg) {

                    // The dialog is dismissed before either branch runs.
                    dlg.dismiss();
                    //点继续记录轨迹
                    if (v.getId() == R.id.dialog_sure) {

                        // Waits 1 s on a new thread, then works on the UI thread. If GNSS is on,
                        // it starts TrackService when it is not running, refreshes the track layer
                        // and calls initOfflineDownload; it then reopens the info window unless
                        // that window already reports a running track. The window only opens when
                        // the track button is configured to show.
                        new Thread(new ContextTask(MainActivity.this.context) {
                            @Override
                            public void run_try(Context context) {
                                try {

                                    Thread.sleep(1000);

                                    runOnUiThread(new ContextTask(MainActivity.this) {
                                        @Override
                                        public void run_try(Context context) {
                                            if (isGpsEnabled(context)) {
                                                if (!ServiceUtils.isServiceRunning(MainActivity.this, TrackService.class.getName())) {
                                                    Intent intentStartTrack = new Intent(MainActivity.this, TrackService.class);


                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        startForegroundService(intentStartTrack);

                                                    } else {
                                                        startService(intentStartTrack);

                                                    }

                                                    mapControl2.setTrackStatus(true);
                                                    mapControl2.refreshTrackLayer();
                                                    initOfflineDownload();
                                                } else {
                                                    mapControl2.setTrackStatus(true);
                                                }
                                                if (!trackDialog.isTrackRunning()) {

                                                    if (APPConfiguration.MainPager.isShowTrackButton) {


                                                        trackDialog.setTrack(true);
                                                        trackDialog.show();
                                                        setTrackButtonVisibility(View.INVISIBLE);
                                                    }

                                                }
                                            } else {
                                                DialogHelper.getInstance();
                                                DialogHelper.showMessage(context, "GNSS没有打开无法继续记录程序上次关闭时未结束的轨迹。");
                                            }


                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                            }
                        }).start();


                    } else {


                        // Any button other than dialog_sure ends the track. TRACKISOPEN is cleared
                        // and a running service is stopped, but no database row is updated here.
                        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
                        if (ServiceUtils.isServiceRunning(MainActivity.this, TrackService.class.getName())) {
                            Intent intent = new Intent(MainActivity.this, TrackService.class);
                            stopService(intent);
                        }
                        closeOtherActivities();
                    }

                }
            };
            DialogHelper.getInstance();
            DialogHelper.showMessageWithButtons(context, getString(R.string.app_name), "程序上次关闭时有未结束的轨迹，是否继续记录轨迹？", "结束", "继续", tempSafeButtonClickListener1);
        }


    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Order matters here. The layout is set before any findViewById call. initCompass runs
        // before hideCompassIfNoSensor, which reads compassSmall. findCoordinateTopView runs
        // before the observers that notify the bar are registered. trackDialog is created before
        // the recovery checks, which may use it.
        super.onInitialize(savedInstanceState);


        setContentView(R.layout.activity_main_layout);


        RunLogger.log("MainActivity，MainActivity界面入口");

        reportMessage("MainActivity程序主界面初始化");
        initCompass();

        hideCompassIfNoSensor();

        initViews();
        findCoordinateTopView();
        checkAutoBackup();
        registerLocationObservers();

        //轨迹信息显示
        trackDialog = new TrackInfoWindow(this);
        // resetLastTimeTrack runs before initSnapHelper. Each one returns early unless its own
        // track setting matches.
        resetLastTimeTrack();

        initSnapHelper();

        // The authorization check runs only when the project function flag enables it.
        if (APPConfiguration.projectFunction.isVerifyAuthorization) {
            checkAuthorization(context);
        }

    }

    /**
     * Watches the secure setting location_providers_allowed on the main looper. The coordinate bar
     * is told the fix is lost when GPS is off and isNetworkConnected is false. That is the case
     * when network location is disabled, or when it is enabled but no mobile or Wi-Fi link is up.
     */
    private final android.database.ContentObserver locationProviderObserver = new android.database.ContentObserver(new android.os.Handler(android.os.Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (!isGpsProviderEnabled() && !isNetworkConnected()) {
                MainActivity.this.coordinateTopView.onGpsLost();
            }
        }
    };
    /**
     * Applies the same lost-fix test as locationProviderObserver, triggered by connectivity
     * broadcasts instead of setting changes.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isGpsProviderEnabled() && !isNetworkConnected()) {
                MainActivity.this.coordinateTopView.onGpsLost();
            }
        }
    };

    private boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
        // Reports false when no LocationManager is available.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 只有开启网络定位时才检查移动网络或WiFi是否已连接
     */
    private boolean isNetworkConnected() {
        boolean isAvailable = AppSettings.getInstance().getBoolean("startlocationbynetwork");
        if (isAvailable) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo MobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isMobNet = false;
            boolean isWifiNet = false;
            if (null != MobNetInfo) {
                isMobNet = MobNetInfo.isConnected();
            }
            if (null != wifiNetInfo) {
                isWifiNet = wifiNetInfo.isConnected();
            }
            // Either link counts as connected. A missing NetworkInfo for a link counts as not
            // connected.
            return isMobNet || isWifiNet;
        }
        return false;
    }

    private void registerLocationObservers() {
        // The observer and the receiver registered here are both removed in onSafeDestroy.
        getContentResolver().registerContentObserver(android.provider.Settings.Secure.getUriFor("location_providers_allowed"), false, this.locationProviderObserver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        // Central dispatcher. State 0 resets the bottom UI, 2 shows the create tools, 6 the edit
        // tools, 5 and 11 hide create and delete, 7 hides all bars, 18 turns the rolling shutter
        // on, 24 opens the photo wall, and the cut and change states show the collect toolbar.
        // States 1, 4, 8, 9 and 10, and any unlisted state, leave the UI as it is.
        RunLogger.log("MainActivity，执行onStateChange  状态oldStae：" + oldState + "   newState: " + newState);
        switch (newState) {
            case 0:
                refreshBottomUi();
                break;
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
                break;
            case 2:
                showCreateToolFragment();
                break;
            case 5:
                hideCreateAndDeleteButtons();
                break;
            case 6:
                showEditToolFragment();
                break;
            case 7:
                setBarsVisibility(View.GONE);
                break;
            case 11:
                hideCreateAndDeleteButtons();
                break;
            case 18:
                mapControl2.getGeoMap().setRollingShutterEnabled(true);
                mapControl2.getGeoMap().refreshMap();
                showRollingShutterFragment();
                // When coming from state 0, the state is set back to 0 through
                // MainPageStateBiz.getInstance(). The rolling shutter flag set above is left on.
                if (oldState == 0) {
                    MainPageStateBiz.getInstance().setState(oldState);
                }
                break;
            case 24:
                try {
                    // The bottom fragment is hidden first. A failure while opening the photo wall
                    // is printed and otherwise ignored, so the state change still completes.
                    pageController.hide(this);

                    showPhotoWall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MainPageStateBiz.STATE_CUT:
            case MainPageStateBiz.STATE_CHANGE:
                // The return value of buildToolbarButtons is not used here. The collect toolbar
                // below then works on the collect tool.
                buildToolbarButtons();
                // the trim or split line is drawn and finished with the collect toolbar
                CreateToolFragment splitToolbar = new CreateToolFragment();
                splitToolbar.setSketchController(mapOperator.getCollectTool());
                pageController.show(splitToolbar, this);
                break;
            default:
                break;
        }

    }


    public void setQueryButtonVisibility(int visibility) {
        // Does nothing when the point query view is missing.
        if (queryByPointButton != null) {
            queryByPointButton.setVisibility(visibility);
        }
    }

    public void showCrossDayPatrolDialog(boolean isSketchDelete) {

        // Offers to end a track left open from an earlier day. The two buttons call endTrack(true)
        // or endTrack(false) after a 200 ms delay.
        RunLogger.log("跨天继续巡护弹窗：" + isSketchDelete);
        // Unless isSketchDelete is true, this returns once TrackManager's fixed end time flag is
        // set. The flag is set below before the dialog is shown, so repeated calls with false show
        // the dialog only once.
        if (!isSketchDelete) {
            if (TrackManager.getInstance().useFixedEndTime) {
                return;
            }
        }
        TrackManager.getInstance().setFixedEndTime(true);
        // The dialog is posted through runOnUiThread, so this method can be called from a non-UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DialogHelper.getInstance()
                        .showConfirmDialog(MainActivity.this.context, getString(R.string.app_name), "检测到您昨日有未结束的轨迹，您可以选择结束并同步", "结束并同步",

                                new ClickListener() {
                                    @Override
                                    public void onDialogClick(DialogInterface dialog, int which) throws Exception {

                                        ((MainActivity) MainActivity.this.context).activeDialog = dialog;

                                        new Thread(new ContextTask(MainActivity.this.context) {
                                            @Override
                                            public void run_try(Context context) throws InterruptedException {
                                                Thread.sleep(200);
                                                runOnUiThread(new ContextTask(MainActivity.this) {
                                                    @Override
                                                    public void run_try(Context context) {
                                                        //点结束并同步
                                                        endTrack(true);
                                                    }
                                                });
                                            }
                                        }).start();


                                    }
                                }, "强制结束",
                                new ClickListener() {
                                    @Override
                                    public void onDialogClick(DialogInterface dialog, int which) throws Exception {

                                        ((MainActivity) MainActivity.this.context).activeDialog = dialog;

                                        new Thread(new ContextTask(MainActivity.this.context) {
                                            @Override
                                            public void run_try(Context context) throws InterruptedException {
                                                Thread.sleep(200);
                                                runOnUiThread(new ContextTask(MainActivity.this) {
                                                    @Override
                                                    public void run_try(Context context) {
                                                        //点强制结束
                                                        endTrack(false);
                                                    }
                                                });
                                            }
                                        }).start();

                                    }
                                }, false);

            }
        });


    }

    @Override
    public void setMapMode(int mapOperatorState) {
        // Sets the page state through mapOperator, the same way the toolbar buttons do.
        mapOperator.setState(mapOperatorState);
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        // Reverses registerLocationObservers and unregisters mapOperator from the default
        // EventBus.
        super.onSafeDestroy();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        getContentResolver().unregisterContentObserver(locationProviderObserver);
        EventBus.getDefault().unregister(mapOperator);
    }

    @Override
    protected boolean isBackIntercepted() {
        // When a compass window is at the top of the application stack, back hides it and is
        // consumed. Otherwise the base class decides.
        Object top = application.getStackItem(0);
        if (top instanceof CompassWindow) {
            ((CompassWindow) top).setVisibility(View.GONE);
            return true;
        }
        return super.isBackIntercepted();
    }

    @Override
    protected void onSafePause() throws Exception {
        super.onSafePause();
        // Dismisses the compass window on pause when it exists.
        if (null != compassWindow) {
            compassWindow.dismiss();
        }
    }

    private void hideCompassIfNoSensor() {
        // Hides the small compass when there is no sensor service or no orientation sensor.
        // INVISIBLE keeps its layout space.
        Object systemService = getSystemService(SENSOR_SERVICE);
        if (systemService == null) {
            if (compassSmall != null) {
                compassSmall.setVisibility(View.INVISIBLE);
            }
            return;
        }

        SensorManager sensorManager = (SensorManager) systemService;
        Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (defaultSensor == null) {
            if (compassSmall != null) {
                compassSmall.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public ArrayList<ToolMenuItem> createMenuItems(ToolMenu menu, CoordinateSystem coordinateSystem) {
        return super.createMenuItems(menu, coordinateSystem);
    }

    public void showQueryResult(QueryData data) {
        // Shows the query result in the bottom area and then moves to state 5, which hides create
        // and delete.
        QueryItemFragment newInstance = QueryItemFragment.newInstance(0, this, data);
        pageController.show(newInstance, this);
        mapOperator.setState(5);
    }

    @Override
    public boolean onCheckErrorItemClick(ArrayList<CheckErrorRecord> checkErrorRecords, int position, QueryResultView.Callback callback) {
        // Opens the query view for the clicked record only when canQueryRecord accepts its path
        // and fid. The method returns false whether or not the view opened.
        CheckErrorRecord record = checkErrorRecords.get(position);
        String path = record.getPath();
        String fid = record.getFid();
        boolean isIdentifying = canQueryRecord(path, fid);
        if (isIdentifying) {
            showQueryResult(new QueryData(checkErrorRecords, position, callback));
        }
        return false;
    }

    public void createFeatureButtonVisibility() {
        // This method only shows the button. It never hides the button when the flag is off.
        boolean showCreateButton = APPConfiguration.MainPager.isShowCreateButton;
        if (showCreateButton) {
            createFeatureButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);
        coordinateTopView.onLocationChanged(location);
    }

    @Override
    public void onStatusUpdate(int contentLine1, int contentLine2) {

        // Forwards satellite counts to the coordinate bar. The one dropped case is network
        // location enabled, the network available and contentLine2 equal to 0.
        boolean isAvailable = AppSettings.getInstance().getBoolean("startlocationbynetwork");
        if (isAvailable) {

            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
            if (isNetworkAvailable) {
                if (contentLine2 != 0) {
                    coordinateTopView.onSatellitesUpdated(contentLine1, contentLine2);
                }
            } else {
                coordinateTopView.onSatellitesUpdated(contentLine1, contentLine2);
            }
        } else {
            coordinateTopView.onSatellitesUpdated(contentLine1, contentLine2);

        }
    }

    public void setBarsVisibility(int visibility) {
        // Applies one visibility to the bottom, right, left, top and menu bars. State 7 uses it
        // with GONE. context must be an Activity for the cast to succeed.
        Activity activity = (Activity) context;
        activity.findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(visibility);
        activity.findViewById(R.id.rl_right_bar_main_activity).setVisibility(visibility);
        activity.findViewById(R.id.rl_left_bar_main_activity).setVisibility(visibility);
        activity.findViewById(R.id.rl_top_area_main_content).setVisibility(visibility);
        activity.findViewById(R.id.fl_menu_main_activity).setVisibility(visibility);
    }

    @Override
    public void onResumeMain() {
        // After the base resume, this refreshes the scale bar and the centre text, and shows the
        // map key from AppSettings as the project name.
        super.onResumeMain();
        refreshScaleView();
        coordinateTopView.refreshCenterText();

        projectNameView.setText(AppSettings.getInstance().getMapKey());


        String strPhotoWallType = AppSettings.getInstance().getPreference("PHOTOWALLTYPE", "");
        // In "ALL" mode with the wall open, it closes above the scale setting and reopens at or
        // below it. At exactly the setting, showPhotoWall does not open it, because it requires
        // a smaller scale.
        if (strPhotoWallType.equalsIgnoreCase("ALL")) {
            boolean isPhotoWallOpen = AppSettings.getInstance().getBoolean("PHOTOWALLISOPEN", false);
            if (isPhotoWallOpen) {
                int nCurrentScale = (int) MapzoneApplication.getInstance().getMapControl().getMapTransform().getScale();
                int nScaleSetting = Integer.parseInt(AppSettings.getInstance().getPreference("照片墙显示比例", "50000"));

                if (nCurrentScale > nScaleSetting) {

                    // Closing keeps PHOTOWALLISOPEN true and sets photolayer_is_open, so a later
                    // resume can reopen the wall. For example, with a setting of 50000, a scale of
                    // 80000 closes the wall, and a later resume at 30000 reopens it.
                    if (photoWallFragment != null) {
                        photoWallFragment.close();
                        AppSettings.getInstance().setBoolean("PHOTOWALLISOPEN", true);
                        AppSettings.getInstance().setBoolean("photolayer_is_open", true);

                    }
                    photoWallFragment = null;

                } else {

                    if (photoWallFragment == null) {
                        showPhotoWall();

                    }
                }
            }

        }


    }

    public void refreshScaleView() {
        // Called only for its lookup, so scaleView is set before updateScale reads it.
        getScaleView();
        scaleView.updateScale(mapControl2.getMapScale(), mapControl2.getGeoMap().getExtent());
    }

    /** The map's scale or extent changed (the map tells the home, its listener): the scale bar follows. */
    @Override
    public void onExtentChanged() {
        refreshScaleView();
    }

    @Override
    protected void attachLocationService(LocationService boundLocationService) {
        // After the base call, the locator is read from this.boundLocationService rather than from
        // the argument. It feeds the map location view and the small compass, and the coordinate
        // bar receives the service itself when the bar exists.
        super.attachLocationService(boundLocationService);
        GPSLocationView locationView = (GPSLocationView) this.findViewById(R.id.v_location_map_control);
        GpsHelper gpsHelper = this.boundLocationService.getLocator();
        locationView.setmMyLocationProvider(gpsHelper);
        locationView.setMapControl(mapControl2);
        if (null != compassSmall) {
            compassSmall.setmMyLocationProvider(gpsHelper);
        }
        if (null != coordinateTopView) {
            coordinateTopView.setLocationService(boundLocationService);
        }
    }
}
