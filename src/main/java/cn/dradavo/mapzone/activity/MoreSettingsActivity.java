/*
 * Builds the "我的" screen: a header with the login state, a grid of tool entries, a list of
 * per-service login states, and buttons for settings, upgrade, authorization and about.
 * onInitialize sets the layout, adjusts the status-bar area, finds views, wires clicks and applies
 * the APPConfiguration.MoreSettings visibility flags; onSafeStart and onSafeResume then refresh
 * the update marker, login labels, orientation and login list. Tool entries are ToolbarItem labels
 * produced by extraOptions.init, and a tap in the grid sends the label back to
 * extraOptions.doOption, which dispatches on that text. The scan entry starts a capture screen
 * with request code 0; onResultReceived hands the scanned text to ServiceUtils.handleScanResult
 * together with this activity, and onComplete opens the resulting project file.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.adapter.LoginStateAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.callback.LoginStateListener;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.wiget.ToolbarItem;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.LoginUserState;

import com.draderio.base.util.AppFlags;
import com.draderio.core.settings.CheckSettings;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.SubModuleRecord;
import com.tornelor.MessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yangxixi.zxinglib.CaptureActivity;

/**
 * 系统更多设置
 */
public class MoreSettingsActivity extends MzTryActivity implements MessageListener {
    /**
     * Last rotate flag applied through setScreenRotate; it starts false, so refreshOrientation
     * makes no orientation request while the stored preference is also false.
     */
    private boolean screenRotate; // 是否允许屏幕旋转的标识
    private LinearLayout loginLayout;
    private ImageButton userInfoButton;
    private TextView userNameView;
    private TextView userTypeView;

    /**
     * Items shown in the tool grid, taken from loadToolOptions in initToolBox; doOption renames
     * the entry at index 9 when GNSS correction is applied or cleared.
     */
    private List<ToolbarItem> toolOptions;
    private LinearLayout toolTitleLayout;
    private GridView gridView;
    private ToolBoxAdapter toolBoxAdapter;
    private ScrollView toolContentView;

    private RecyclerView loginRecyclerView;
    private ImageView updateStateView;
    /**
     * Listener whose onLoginState ignores every call, for places that need a LoginStateListener
     * but no reaction.
     */
    public static LoginStateListener emptyCallback = new LoginStateListener() {
        @Override
        public void onLoginState(LoginStateAdapter loginStateAdapter, int position, LoginUserState loginUserState) {

        }
    };

    /**
     * Chooses the requested orientation from the app-wide orientation mode and the rotate flag. In
     * landscape mode, true gives SENSOR_LANDSCAPE, where the sensor may flip between the two
     * landscape sides, and false pins plain LANDSCAPE. Any other mode gives the portrait
     * counterparts. The flag is stored first so refreshOrientation can compare against it.
     */
    public void setScreenRotate(boolean screenRotate) {
        this.screenRotate = screenRotate;
        if (AppFlags.getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenRotate) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (screenRotate) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Reads the "screen_rotate_is_open" setting, false when absent, and calls setScreenRotate only
     * when it differs from the current flag, so an unchanged setting causes no new orientation
     * request on each resume.
     */
    @Override
    public void refreshOrientation() {
        boolean is_open = AppSettings.getInstance().getBoolean(
                "screen_rotate_is_open", false);
        if (screenRotate == is_open) {
            return;
        } else {
            setScreenRotate(is_open);
        }
    }

    /**
     * Tool entries and their actions, both keyed by the display label: init decides which labels
     * exist and in what order, and doOption maps a tapped label to its action. Changing a label
     * string in one method but not the other sends that entry to the default branch.
     */
    private ExtraOptions extraOptions = new ExtraOptions() {

        // The order of the calls sets the grid order: flagged built-in tools first, then any
        // entries from toolBoxExtraOptions, then rolling shutter and tree height, then the photo
        // wall only when the application reports isEnabled. Feedback is added unconditionally and
        // so always comes last.
        @Override
        public void init() {
            // 判断是否应该显示某个模块：
            // 如果显示某个模块，就应该：将该模块作为列表项( 名称和图片）加入中
            if (APPConfiguration.MoreSettings.isShowPhotoGraph) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_photograph, "拍照"));
            }
            if (APPConfiguration.MoreSettings.isShowPhoto) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_photo, "照片"));
            }
            if (APPConfiguration.MoreSettings.isShowTrackRecord) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_trackrecord, "轨迹"));
            }
            if (APPConfiguration.MoreSettings.isShowNavigation) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_navigation, "导航"));
            }
            if (APPConfiguration.MoreSettings.isShowMeasurement) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_measurement, "测量"));
            }
            if (APPConfiguration.MoreSettings.isShowGNSS) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_gnss, "GNSS"));
            }
            if (APPConfiguration.MoreSettings.isShowGNSSParam) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_gnss_param, "GNSS参数"));
            }
            if (APPConfiguration.MoreSettings.isShowQRCode) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_qr_code, "扫一扫"));
            }
            if (APPConfiguration.MoreSettings.isShowLocation) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_location, "坐标定位"));
            }
            if (APPConfiguration.MoreSettings.isShowOfflineMap) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_gnss_param, "离线地图管理"));
            }

            if (APPConfiguration.MoreSettings.isShowMapCache) {
                addExtraOption(new ToolbarItem(R.drawable.ic_clear_mapcache, "清除地图缓存"));
            }

            // External entries are inserted in the middle of the list, before the rolling shutter
            // item; their actions are reached through the default branch of doOption.
            if (APPConfiguration.MoreSettings.toolBoxExtraOptions != null) {
                addExtraOptions(APPConfiguration.MoreSettings.toolBoxExtraOptions.getExtraOptions());
            }

            if (APPConfiguration.MoreSettings.isShowRollingShutter) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_rollingshutter, "卷帘"));
            }
            if (APPConfiguration.MoreSettings.isShowTreeMeasuring) {
                addExtraOption(new ToolbarItem(R.drawable.ic_my_tree_height, "树高测量"));
            }
            if (MapzoneApplication.getInstance().isEnabled()) {
                addExtraOption(new ToolbarItem(R.drawable.photo_wall, "照片墙"));
            }
            addExtraOption(new ToolbarItem(R.drawable.feedback, "问题反馈"));
        }

        // Runs the action for a tapped label. A label matched by no case is forwarded to
        // toolBoxExtraOptions when that is set; otherwise the tap does nothing.
        @Override
        public void doOption(Context context, String name, View view) {
            switch (name) {
                case "拍照":
                    MediaUtils.takePhoto(MoreSettingsActivity.this, null, null, null);
                    break;
                case "照片":
                    // The photo location is the parent of the configured photo directory; an empty
                    // or null result opens nothing.
                    String path = getPhotoDirectory();
                    if (!TextUtils.isEmpty(path)) {
                        MediaUtils.openPhotos(context, path);
                    }
                    break;
                case "一键透明":
                    // The map is redrawn right after toggling so the new transparency shows at
                    // once.
                    MediaUtils.toggleMapTransparent(context);
                    MapzoneApplication.getInstance().getGeoMap().refreshMap();
                    break;
                case "轨迹":
                    startActivity(new Intent(getApplicationContext(), TrackRecordActivity.class));
                    break;
                case "导航":
                    MediaUtils.startNavigation(context);
                    break;
                case "测量":
                    MediaUtils.startMeasurement(context);
                    break;
                case "GNSS":
                    MediaUtils.openGnss(context);
                    break;
                case "GNSS参数":
                    MediaUtils.openGnssParams(context);
                    break;
                case "字典管理":
                    MediaUtils.openDictionaryManager(context);
                    break;
                case "扫一扫":
                    //这里检查程序是否有权限
                    if (ServiceUtils.hasCameraPermission(MoreSettingsActivity.this)) {
                        //当有权限时跳转至扫一扫页面
                        Intent startQrCodeScanning = new Intent(MoreSettingsActivity.this, CaptureActivity.class);
                        // Request code 0 is the one handled as a scan result in onResultReceived.
                        // When the camera permission is missing, the scanner is not started on
                        // this tap and only the permission request with code 112 is made.
                        startActivityForResult(startQrCodeScanning, 0);
                    } else {
                        //如果没有权限则向用户请求权限
                        ActivityCompat.requestPermissions(MoreSettingsActivity.this, MediaUtils.CAMERA_PERMISSIONS, 112);
                    }
                    break;
                case "蓄积计算":
                    MediaUtils.openStockCalculation(context);
                    break;
                case "坐标定位":
                    MediaUtils.openCoordinateLocation(context);
                    break;
                case "GNSS修正":
                    if (MediaUtils.applyGnssCorrection(context)) {
                        // Relabels the tenth grid entry (index 9) so the same cell toggles between
                        // applying and clearing. notifyDataSetChanged redraws the grid with the
                        // new text. The label changes only when the call reports success.
                        toolOptions.get(9).setName("清除修正");
                        toolBoxAdapter.notifyDataSetChanged();
                    }
                    break;
                case "清除修正":
                    if (MediaUtils.clearGnssCorrection(context)) {
                        toolOptions.get(9).setName("GNSS修正");
                        toolBoxAdapter.notifyDataSetChanged();
                    }
                    break;
                case "离线地图管理":
                    MediaUtils.openOfflineMapManager(context);
                    break;
                case "清除地图缓存":
                    MediaUtils.clearMapCache(context);
                    break;
                case "卷帘":
                    MediaUtils.openRollingShutter(context);
                    break;
                case "树高测量":
                    openActivity(SGMeasureActivity.class);
                    break;
                case "问题反馈":
                    openActivity(XhFeedBackActivity.class);
                    break;
                case "照片墙":
                    // A stored "PHOTOWALLISOPEN" flag means the wall is already showing, so only a
                    // message is given.
                    if (AppSettings.getInstance().getBoolean("PHOTOWALLISOPEN", false)) {
                        DialogHelper.showMessage(context, "照片墙已经打开。");
                    } else {
                        // The wall opens directly when the current map scale is below the
                        // threshold stored under "照片墙显示比例", default "50000". Scale 30000 opens it;
                        // scale 80000 shows the explanation dialog instead. The stored value must
                        // parse as an integer, otherwise Integer.parseInt throws
                        // NumberFormatException.
                        int scale = (int) MapzoneApplication.getInstance().getMapControl().getMapTransform().getScale();
                        String scaleStr = AppSettings.getInstance().getPreference("照片墙显示比例", "50000");
                        if (scale < Integer.parseInt(scaleStr)) {
                            // Closes this screen, marks the wall type as "ALL", then opens the
                            // photo wall.
                            finish();
                            AppSettings.getInstance().setString("PHOTOWALLTYPE", "ALL");
                            MediaUtils.openPhotoWall(context);
                        } else {
                            DialogHelper.showCancelableMessage(context, getResources().getString(R.string.app_name), "提示：当前地图比例为" + scale + ",照片墙在地图比例尺大于" + scaleStr + "时隐藏，当地图比例尺小于" + scaleStr + "时自动显示。", false, new DialogHelper.SafeClickListener() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) throws Exception {
                                    // The dialog is dismissed for any button; only the confirm
                                    // button (dialog_sure) goes on to open the wall anyway.
                                    dialog.dismiss();
                                    int id = view.getId();
                                    if (id == R.id.dialog_sure) {
                                        finish();
                                        AppSettings.getInstance().setString("PHOTOWALLTYPE", "ALL");
                                        MediaUtils.openPhotoWall(context);
                                    }
                                }
                            });
                        }
                    }
                    break;

                default:
                    if (APPConfiguration.MoreSettings.toolBoxExtraOptions != null) {
                        APPConfiguration.MoreSettings.toolBoxExtraOptions.doOption(context, name, view);
                    }
                    break;
            }
        }
    };

    /**
     * Example: a photo directory of /x/y/z gives /x/y. File.getParent returns null when the path
     * has no parent part, which the caller treats as empty.
     */
    private String getPhotoDirectory() {
        String filePath = AppSettings.getInstance().getPhotoDir(null, null);
        return new File(filePath).getParent();
    }

    /**
     * 仅仅提供一个方法给子类覆盖处理工具栏的变化
     */
    public void onToolBoxChanged() {

    }

    /**
     * Returns the extraOptions entries unchanged; the authorization lookup only logs the current
     * sub-module id and does not filter the list. The manager and its record may each be null and
     * are then skipped.
     */
    private List<ToolbarItem> loadToolOptions() {
        // 获得所有记录，并记录当前授权的子模块
        List<ToolbarItem> allOptions = extraOptions.getExtraOptions();
        AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
        if (authorizationManager != null) {
            SubModuleRecord subModuleAssociationRecord = authorizationManager.getSubModuleRecord();
            if (subModuleAssociationRecord != null) {
                Log.i("subModuleId", subModuleAssociationRecord.getSubModuleId() + "");
            }
        }
        return allOptions;
    }

    /**
     * Refreshed on each resume so the header, orientation and login list reflect changes made in
     * screens opened from here.
     */
    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        refreshLoginState();
        refreshOrientation();
        initLoginInfo();
    }

    /**
     * 初始化登录信息
     **/
    private void initLoginInfo() {
        // The login list is hidden only when there are no other user states and the tile login is
        // marked invalid; in every other case the list is rebuilt.
        View loginTitleView = findViewById(R.id.logininfo_title);
        if (LoginSet.otherUserStates.size() == 0 && LoginSet.isTileLoginInvalid) {
            loginTitleView.setVisibility(View.GONE);
            loginRecyclerView.setVisibility(View.GONE);
            return;
        }
        // A new layout manager and adapter are created on every call, replacing those from the
        // previous resume.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        loginRecyclerView.setLayoutManager(linearLayoutManager);
        List<LoginUserState> loginUserStates = new ArrayList<>();
        // The tile login always takes the first row, followed by LoginSet.otherUserStates in their
        // stored order.
        LoginUserState tileloginUser = new LoginUserState("国家森林资源智慧管理平台", LoginSet.tileLogin.isLogin());
        loginUserStates.add(tileloginUser);
        for (LoginUserState item : LoginSet.otherUserStates) {
            loginUserStates.add(item);
        }
        LoginStateAdapter loginStateAdapter = new LoginStateAdapter(this, loginUserStates);
        loginRecyclerView.setAdapter(loginStateAdapter);

    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onSafeStart() throws Exception {
        super.onSafeStart();
        // 是否有更新
        if (AppSettings.getInstance().getBoolean("isUpdate")) {
            updateStateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView because it looks up the grid in the inflated layout. The
     * adapter shows toolOptions in list order, so a tap at a position resolves to the label shown
     * in that cell.
     */
    private void initToolBox() {
        gridView = (GridView) findViewById(R.id.gv_tool_box_more_activity);
        toolOptions = loadToolOptions();
        toolBoxAdapter = new ToolBoxAdapter(MoreSettingsActivity.this, toolOptions);
        gridView.setAdapter(toolBoxAdapter);
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // The label, not the position, selects the action, so entries keep working when
                // the flags change which items appear.
                ToolbarItem item = (ToolbarItem) parent.getAdapter().getItem(position);
                String itemName = item.getName();
                extraOptions.doOption(MoreSettingsActivity.this, itemName, view);
            }
        });

        // The grid gets a fixed height of 498 pixels and full width, set through
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 498);
        gridView.setLayoutParams(layoutParams);
        gridView.invalidate();
    }

    /**
     * Uses views found in onInitialize and initView (loginLayout, userInfoButton, the name and
     * type labels), so it must not run before they are assigned.
     */
    private void refreshLoginState() {
        if (LoginSet.userLogin.isLogin()) {
            userTypeView.setText("已登录");

            userNameView.setText(LoginSet.userLogin.getLoginInfo().getUserName());
            // When logged in, the info button follows AppConfig.useCustomFont rather than the
            // login flag; onToolBoxChanged is then called so subclasses can react.
            if (AppConfig.useCustomFont) {
                // 显示个人信息按钮
                if (userInfoButton != null) {
                    userInfoButton.setVisibility(View.VISIBLE);
                }
            } else {
                // 隐藏个人信息按钮
                if (userInfoButton != null) {
                    userInfoButton.setVisibility(View.GONE);
                }
            }
            onToolBoxChanged();
        } else {
            userTypeView.setText("未登录");
            userNameView.setText("你好,请登录账号");
            // When logged out, isShowLogin controls both the login area and the info button
            // together.
            if (APPConfiguration.MoreSettings.isShowLogin) {
                loginLayout.setVisibility(View.VISIBLE);
                userInfoButton.setVisibility(View.VISIBLE);
            } else {
                loginLayout.setVisibility(View.GONE);
                userInfoButton.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Shared click handler for the ids registered in initView; each id opens its own screen, and
     * the user info button starts the login flow.
     */
    SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            final int id = v.getId();
            if (id == R.id.system_setting) {
                // 系统设置
                Intent intent = new Intent(MoreSettingsActivity.this, SettingActivity.class);
                startActivity(intent);
            } else if (id == R.id.upgrade) {
                // 跳转到版本升级界面
                Intent intent = new Intent(getApplicationContext(), UpdateActivity.class);
                startActivity(intent);
            } else if (id == R.id.authorization) {
                // 点击了授权视图的处理
                Intent intent = new Intent(getApplicationContext(), AuthorizationActivity_new.class);
                startActivity(intent);
            } else if (id == R.id.about) {
                // 关于我们
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            } else if (id == R.id.user_info) {
                // 用户信息按钮
                LoginHelper.startLogin(v.getContext());
            } else if (id == R.id.ll_ib_back) {
                // The screen is closed first, and then the application returns to the home page.
                finish();
                MapzoneApplication.getInstance().returnHomePage();
            }
        }
    };

    /**
     * 透明状态栏，内容延伸到状态栏下
     */
    public void setTransparentStatusBar() {
        // From API 21 on, the code drops the translucent flag and lays the content out behind the
        // status bar with a stable layout. It then lets the window draw the bar background and
        // sets its colour to 0, which is fully transparent. Older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
        }
    }

    /**
     * 默认使用沉浸式的通知栏
     */
    @Override
    public void applyTranslucentStatusBar() {
        // Heights derive from CheckSettings.getTitleHeight: the back row is one title height and
        // the header background three. Example with a title height of 48 and a status bar of 24:
        // back row 48, header 144, and on API 21+ the second background 24 + 144 = 168.
        View v = this.findViewById(R.id.ll_ib_back);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = CheckSettings.getTitleHeight(this);
        v.setLayoutParams(layoutParams);

        // 给头部控件增加沉浸式支持
        View titleBg = this.findViewById(R.id.tv_translucent_head);
        layoutParams = titleBg.getLayoutParams();
        layoutParams.height = CheckSettings.getTitleHeight(this) * 3;
        titleBg.setLayoutParams(layoutParams);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView titleTv = findViewById(R.id.tv_translucent_head_title);
            ViewGroup.LayoutParams titleParams = titleTv.getLayoutParams();
            // The title text view is sized to the status bar height so it fills the area the
            // transparent bar overlaps.
            titleParams.height = getStatusBarHeight();
            titleTv.setLayoutParams(titleParams);
            View titleBg2 = this.findViewById(R.id.more_setting_title_bg);
            ViewGroup.LayoutParams titleBg2Layout = titleBg2.getLayoutParams();
            titleBg2Layout.height = getStatusBarHeight() + CheckSettings.getTitleHeight(this) * 3;
            titleBg2.setLayoutParams(titleBg2Layout);
            titleTv.setVisibility(View.VISIBLE);
            titleBg2.setVisibility(View.VISIBLE);
        } else {
            // Below API 21 the header uses a drawable background instead of the extra views.
            findViewById(R.id.tv_translucent_head).setBackgroundResource(R.drawable.ic_moresetting_login_bg);
        }
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        if ("4.4.4".equals(Build.VERSION.RELEASE)) {
            result = result * 3;
        }
        return result;
    }

    public int getLayoutId() {
        return R.layout.activity_more_setting;
    }

    @Override
    protected void onInitialize(Bundle savedInstatnceState) {
        // The layout must be set first, because every later step finds views in it. Status bar
        // adjustments run before initView, and the visibility flags run after it.
        setContentView(this.getLayoutId());
        setTitle("我的");
        RunLogger.log("MoreSettingsActivity，我的界面");

        setTransparentStatusBar();

        applyTranslucentStatusBar();

        initView();

        // 是否显示工具箱
        if (APPConfiguration.MoreSettings.isShowToolView) {
            toolTitleLayout.setVisibility(View.VISIBLE);
            toolContentView.setVisibility(View.VISIBLE);
        } else {
            toolTitleLayout.setVisibility(View.GONE);
            toolContentView.setVisibility(View.GONE);
        }

        // These two views are assigned only here, after initView, and refreshLoginState depends on
        // them.
        loginLayout = findViewById(R.id.layout_login);
        userInfoButton = findViewById(R.id.user_info);
        // 根据配置是否显示各种模块
        if (APPConfiguration.MoreSettings.isShowSetting) {// 设置
            findViewById(R.id.system_setting).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.system_setting).setVisibility(View.GONE);
        }
        if (APPConfiguration.MoreSettings.isShowAbout) {// 关于
            findViewById(R.id.about).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.about).setVisibility(View.GONE);
        }
        if (APPConfiguration.MoreSettings.isShowUpdate) {// 版本更新
            findViewById(R.id.upgrade).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.upgrade).setVisibility(View.GONE);
        }
        if (APPConfiguration.MoreSettings.isShowAuthorization) {// 授权管理
            findViewById(R.id.authorization).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.authorization).setVisibility(View.GONE);
        }

    }

    public void initView() {
        toolTitleLayout = findViewById(R.id.layout_tool_title);
        toolContentView = findViewById(R.id.view_tool_content);
        initToolBox();

        // Every id in this array must exist in the layout, because setClickListenerForIds calls
        // setOnClickListener on each findViewById result without a null check.
        int[] ids = {R.id.authorization, R.id.upgrade, R.id.about, R.id.system_setting, R.id.user_info, R.id.ll_ib_back};
        setClickListenerForIds(clickListener, ids);
        userNameView = findViewById(R.id.user_name);
        userTypeView = findViewById(R.id.user_type);
        updateStateView = (ImageView) findViewById(R.id.isupdatestate);

        loginRecyclerView = findViewById(R.id.logininfo_recycler);

        if (APPConfiguration.MainMoreSetting.authorizationListener != null) {
            // This is set after setClickListenerForIds, so when a configured listener exists it
            // replaces clickListener on the authorization view.
            findViewById(R.id.authorization).setOnClickListener(APPConfiguration.MainMoreSetting.authorizationListener);
        }
    }

    @Override
    public void onComplete(String filePath, Object obj) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        RunLogger.log("扫一扫后打开工程 message = " + filePath);
        ProjectOpener2.openProjectAsync(this, filePath, 0);
    }

    @Override
    public void onError(int code, String request, Object obj) {

    }

    @Override
    public void onMessage(String message, Object obj) {

    }

    @Override
    public void setClickListenerForIds(View.OnClickListener listener, int[] ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    @Override
    public void openActivity(Class<?> cls) {
        // Starts the target activity with the application context as the Intent's context.
        Intent intent = new Intent(getApplicationContext(), cls);
        startActivity(intent);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);

        // Request codes not listed here get no handling beyond the superclass call.
        switch (requestCode) {
            case 291:// 登录
                // Only result code 4657 triggers the refresh. After refreshing the header, the
                // helper's context is reset to this activity, and MediaUtils.onUserLogin runs when
                // a user is now logged in.
                if (4657 == resultCode) {// 更新了登录状态
                    // 刷新我的界面的显示状态
                    refreshLoginState();
                    MapzoneApplication.getInstance().getHelper().setContext(this);
                    if (LoginSet.userLogin.isLogin()) {
                        MediaUtils.onUserLogin(this);
                    }
                }
                break;
            case 0:// 扫一扫打开项目工程
                // The scanned text is read from the "codedContent" extra only on RESULT_OK with
                // non-null data. It is handed to ServiceUtils.handleScanResult with this activity
                // as both the second and third argument.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String text = data.getStringExtra("codedContent");
                        ServiceUtils.handleScanResult(text, this, this);
                    }
                }
                break;
        }
    }
}
