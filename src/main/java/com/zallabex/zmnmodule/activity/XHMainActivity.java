/*
 * Runs the main patrol page on top of MainActivity: a map with phone or patrol-card track
 * recording, a bottom tab bar, a shape editor for events, and GPS and Bluetooth status views.
 * onInitialize wires it up in a fixed order: launch mode, then views and tabs, then the project
 * listener, then helper panels built from those views. After that, EventMapHelper,
 * TrackRecordPanel, GpsStatusView, GeometryEditPanel and MapStatusPanel do most of the screen
 * work. Starting and stopping a patrol goes through the track-service overrides, which keep the
 * session TrackManager's status, pattern and tag, the AppSettings flags TRACKISOPEN and
 * TRACKCREATETIME, and the on-screen controls in step. Card patrols also depend on
 * CardBindingManager.prepareBluetooth results and PatrolCardModel, and use a touch-blocking sync
 * overlay that hideProcessHint removes; location callbacks feed LocationCache, the coordinate text
 * and a day-change check.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.QueryActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.gpsstatus.SignalLevel;
import cn.dradavo.mapzone.manager.AppActivityManager;
import cn.dradavo.mapzone.project.GpsStatusHelper;
import cn.dradavo.mapzone.project.MapCommandHelper;
import cn.dradavo.mapzone.project.ProjectErrorHandler;
import cn.dradavo.mapzone.project.ProjectOpener;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.view.ProjectFileUtils;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.ScaleView;
import cn.dradavo.mapzone.wiget.ToolButton;

import com.dradavo.update.grauscaleupdate.GrayscaleUpdateManager;
import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.init.AppInitializer;
import com.calvira.dradavo.task2.ClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.CallPhoneExplainActivity;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.popup.ExitLoginPopup;
import com.zallabex.zmnmodule.activity.fragment.AddressListFragment;
import com.zallabex.zmnmodule.activity.fragment.EmptyFragment;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;
import com.zallabex.zmnmodule.activity.fragment.MySettingFragment;
import com.zallabex.zmnmodule.activity.fragment.TaskListFragment;
import com.zallabex.zmnmodule.activity.k2.AddPopupWindow;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.ByteUtils;
import com.zallabex.zmnmodule.card.CardBindingManager;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.ModeManager;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.CoordinateFormat;
import com.zallabex.zmnmodule.common.EditConfig;
import com.zallabex.zmnmodule.sos.LogUploader;
import com.zallabex.zmnmodule.sos.SosCallHelper;
import com.zallabex.zmnmodule.sos.StatusFlags;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.sos.TrackChecker;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.common.log.LogTag;
import com.zallabex.zmnmodule.common.track.LaunchConfig;
import com.zallabex.zmnmodule.track.LocationUploader;
import com.zallabex.zmnmodule.track.MapDataDownloader;
import com.zallabex.zmnmodule.track.TeamLocationRefresher;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.drawcontrol.DrawToolController;
import com.zallabex.zmnmodule.layer.SketchHandler;
import com.zallabex.zmnmodule.layer.MeasureLayer;
import com.zallabex.zmnmodule.session.UserInfoManager;
import com.zallabex.zmnmodule.main.event.MainEventBus;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.main.track.TrackCallback;
import com.zallabex.zmnmodule.manager.session.LocationCallback;
import com.zallabex.zmnmodule.eventmap.EventMapHelper;
import com.zallabex.zmnmodule.eventmap.GeometryEditPanel;
import com.zallabex.zmnmodule.eventmap.GpsStatusView;
import com.zallabex.zmnmodule.eventmap.MapStatusPanel;
import com.zallabex.zmnmodule.eventmap.MapPageStore;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.eventmap.TrackRecordPanel;
import com.zallabex.zmnmodule.network.wget.DownloadUtil;
import com.zallabex.zmnmodule.service.LocalBinder;
import com.zallabex.zmnmodule.service.MyJobService;
import com.zallabex.zmnmodule.service.NoticeLoop;
import com.zallabex.zmnmodule.service.ZmnLocationService;
import com.zallabex.zmnmodule.utils.weight.BusinessFormHelper;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.MapPanListener;
import com.zallabex.zmnmodule.utils.weight.ShortcutToolbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.GPSLocationView;

import mapzone.gis.engine.core.api.control.listener.MapTouchListener;
import app.map.data.FeatureRecord;
import app.geometry.GeoPoint;
import mapzone.gis.engine.core.api.map.layer.GeoLayer;
import mapzone.gis.engine.core.api.map.layer.overlay.OverlayConfig;
import mapzone.gis.engine.core.api.map.sketch.base.MapTool;
import app.sketch.tool.SketchTool;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import app.track.TrackDataBase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecord;
import app.track.TrackRecorder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import yangxixi.zxinglib.CaptureActivity;

//主界面

public class XHMainActivity extends MainActivity implements TrackCallback, LocationCallback, View.OnClickListener {
    /**
     * The two-argument save hook has an empty body: it neither calls super nor writes to either
     * bundle, so nothing is saved through the persistable variant. The one-argument
     * onSaveInstanceState further down is the one that reaches super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    /**
     * Asks geometryEditPanel to prepare the current feature for editing. stopSketchPoint calls it
     * again after applying a value, so the panel is ready for the next point without a separate
     * restart.
     */
    public void startSketchPoint() {
        this.geometryEditPanel.prepareEditForFeature();
    }

    /**
     * Applies the panel's pending value only while sketchHandler is in simple-point mode; polyline
     * and polygon sketches are left alone. onMapLoaded calls it when EditConfig.mode is 0.
     * sketchHandler is assigned by setupSketchTool, so that method has to have run first.
     */
    public void finishSketchPoint() {
        if (this.sketchHandler.getSketchType() == SketchType.SketchSimplePoint) {
            this.geometryEditPanel.applyPendingValue();
        }
    }

    /**
     * In point mode the value goes to the checked entries through applyValueToChecked, not
     * applyPendingValue. In every mode editing is then re-prepared through startSketchPoint.
     */
    public void stopSketchPoint() {
        if (this.sketchHandler.getSketchType() == SketchType.SketchSimplePoint) {
            this.geometryEditPanel.applyValueToChecked();
        }
        this.startSketchPoint();
    }

    /**
     * Edit-state callback with an empty body; a change of sketch state needs no extra work on this
     * page.
     */
    public void onEditStateChanged(boolean sketchState) {
    }

    /**
     * stopTrackAndExit calls this with true just before onSafeDestroy. The body is empty, so it
     * only marks that point in the exit sequence.
     */
    public void onBeforeExit(boolean exiting) {
    }

    /**
     * Listener registered with PatrolCardModel by bindPatrolCallback. The sync overlay's timeout
     * in showProcessHint also calls its onListUpdated(null, false), so bindPatrolCallback must run
     * before any sync can start; onInitialize does this.
     */
    private BluetoothEventAdapter patrolCallback = null;

    private final SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Main-thread handler for the five-minute satellite check that startTrackService and
     * resumeTracking post. closeTrackService removes satelliteTimeoutRunnable from this handler
     * when a track closes.
     */
    private Handler mainHandler = new Handler();

    {
        // creates the shared instance early
        AppInitializer.getInstance();
    }

    /**
     * The no-satellite warning, kept in a field so the delayed dismiss runnable can close it if it
     * is still on screen.
     */
    private AlertDialog satelliteDialog;
    /**
     * Holds whichever runnable was posted last. That is the five-minute runnable that opens the
     * warning, or, once the warning is up, the 30-second runnable that closes it.
     */
    private Runnable satelliteTimeoutRunnable;

    /**
     * Single pan listener on the map control. addMapPanListener creates it only when null and
     * removeMapPanListener clears it, so at most one is registered at a time.
     */
    private MapPanListener mapPanListener;

    /**
     * Runs five minutes after tracking starts and acts only when mapStatusPanel says no patrol is
     * in progress. The phone vibrates for 1000 ms and a message offers 继续等待 or 查看帮助. A click on
     * the dialog_sure button closes it and opens CardExplainActivity with type location_notice.
     */
    @SuppressLint("MissingPermission")
    private void showSatelliteTimeoutDialog() {
        if (!this.mapStatusPanel.isPatrolling()) {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000L);
            this.satelliteDialog = DialogHelper.showMessageWithButtons(context, "提示", "长时间未能搜索到卫星信号", "继续等待", "查看帮助", new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) throws Exception {
                    if (v.getId() == R.id.dialog_sure) {
                        dialog.dismiss();
                        Intent intent = new Intent(XHMainActivity.this, CardExplainActivity.class);
                        intent.putExtra("type", "location_notice");
                        XHMainActivity.this.startActivity(intent);
                    }
                }
            });

            this.satelliteTimeoutRunnable = () -> {
                if (XHMainActivity.this.satelliteDialog != null && XHMainActivity.this.satelliteDialog.isShowing()) {
                    XHMainActivity.this.satelliteDialog.dismiss();
                }
            };
            // The dismiss runnable goes on a new Handler, not on mainHandler. 30000 ms after the
            // warning appears, it closes the warning if isShowing is still true.
            new Handler().postDelayed(this.satelliteTimeoutRunnable, 30000L);
        }
    }

    /**
     * Resets BaseMainActivity.exitPending on any message. confirmExit sends message 0 with a 3000
     * ms delay, so a second back press counts as exit only within those three seconds.
     */
    @SuppressLint("HandlerLeak")
    SafeHandler safeHandler = new SafeHandler(this) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            BaseMainActivity.exitPending = false;
        }
    };

    /**
     * Shows the waiting dialog and, unless the binding flow has finished, asks CardBindingManager
     * to schedule auto-connect. After 2000 ms it closes the dialog and reads prepareBluetooth.
     * Result 1 goes on to checkFirmwareVersion. Any other result shows a 重试/取消 list; 重试 calls this
     * method again, so each retry repeats the full two-second wait.
     */
    private void connectPatrolCard() {
        this.showWaitingDialog();
        if (!CardBindingState.getInstance().isFlowFinished()) {
            CardBindingManager.getInstance().scheduleAutoConnect(this);
        }
        new Handler().postDelayed(() -> {
            XHMainActivity.this.dismissLoading();
            // prepareBluetooth is read after the delay, so auto-connect has had two seconds to
            // work before the result decides between the firmware check and the retry list.
            final int connectResult = CardBindingManager.getInstance().prepareBluetooth(XHMainActivity.this);
            XHMainActivity.this.runOnUiThread(() -> {
                if (connectResult == 1) {
                    XHMainActivity.this.checkFirmwareVersion();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("连接巡护卡失败，您可以");
                    String[] items = {"重试", "取消"};
                    alertDialog.setItems(items, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        if (i == 0) {
                            XHMainActivity.this.connectPatrolCard();
                        }
                    });
                    AlertDialog dialogInfo = alertDialog.create();
                    dialogInfo.show();
                    WindowManager.LayoutParams params = dialogInfo.getWindow().getAttributes();
                    // The dialog is nine tenths of the screen wide. On a 1080-pixel screen that is
                    // 1080 * 9 / 10 = 972 px; multiplying before dividing keeps the integer result
                    // exact for widths that are multiples of ten.
                    params.width = (XHMainActivity.this.getScreenWidth(context)) * 9 / 10;
                    params.gravity = Gravity.CENTER;
                    dialogInfo.getWindow().setAttributes(params);
                }
            });
        }, 2000L);
    }

    /**
     * Marks the system connection as in progress and shows prepareBluetooth's result in the status
     * panel. 0 shows 正在连接 with the card's Bluetooth MAC info, -2 shows 未连接, and any other result
     * leaves the text as it was. Auto-connect is scheduled whatever the result. downloadOtaInfo
     * and the card-binding branch of onResultReceived call this.
     */
    public void updatePatrolConnectState() {
        CardBindingState.getInstance().setSystemConnecting(true);
        final int connectResult = CardBindingManager.getInstance().prepareBluetooth(context);
        if (connectResult == 0) {
            this.mapStatusPanel.setConnectState(2, "正在连接 " + CardBindingState.getInstance().getBluetoothMacInfo(context));
        } else if (connectResult == -2) {
            this.mapStatusPanel.setConnectState(2, "未连接");
        }
        CardBindingManager.getInstance().scheduleAutoConnect(context);
    }

    /**
     * Turns gpsStatusView's last event code into the level passed to SignalLevel. Codes 22 and 23
     * come back unchanged; every other code becomes 21. closeTrackService, stopPatrolTrack,
     * onStatusUpdate and refreshLocationState use it to redraw the GPS message.
     */
    private int getGpsMode() {
        if (this.gpsStatusView.getLastEventCode() == 22) {
            return 22;
        }
        if (this.gpsStatusView.getLastEventCode() == 23) {
            return 23;
        }
        return 21;
    }

    /**
     * Finds the user's project by looking for the phone number inside file names in AppSettings'
     * data directory. Returns "" when there is no user, the phone number is empty, or the
     * directory lists nothing or cannot be read. Otherwise returns the first match in listFiles
     * order, which the platform does not sort, or "" when no name matches.
     */
    private String findUserFilePath() {
        XhUser user = UserSession.getInstance().getUser();
        String path = "";
        if (user == null) {
            return "";
        }
        String phoneNumber = user.getUser_phone_num();
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        File folder = new File(AppSettings.getInstance().getDataDir());
        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return path;
        }
        for (File file : files) {
            // Matching is by substring, so any file whose name contains the number, with any
            // prefix or suffix, qualifies.
            if (file != null && file.getName().contains(phoneNumber)) {
                return file.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Turns auto-reconnect off. Only when setAutoReconnect(false) returns false does it show the
     * 开启巡护卡记录轨迹失败 choice; 重试 runs connectPatrolCard again and 取消 just closes the list.
     */
    final void showTrackStartFailDialog() {
        boolean reconnectOff = PatrolCardModel.getInstance().setAutoReconnect(false);
        if (!reconnectOff) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("开启巡护卡记录轨迹失败，您可以");
            alert.setItems(new CharSequence[] { "重试", "取消" }, (dialog, which) -> {
                dialog.dismiss();
                if (which == 0) {
                    XHMainActivity.this.connectPatrolCard();
                }
            });
            alert.create().show();
        }
    }

    /**
     * Creates a new SketchTool on every call. buildToolbarButtons calls this first, so each
     * toolbar rebuild replaces sketchTool and drops settings an earlier setupSketchTool put on the
     * old instance.
     */
    private void initSketchTool() {
        this.sketchTool = new SketchTool("SketchTool", "图形采集");
    }

    /**
     * Binder and service captured by initLocationService's ServiceConnection; zmnLocationService
     * goes back to null when the service disconnects.
     */
    private LocalBinder boundService;
    private ZmnLocationService zmnLocationService;
    /**
     * Static, so it keeps the manager from the most recent connection across instances of this
     * page.
     */
    private static LocationManager locationManager;
    /**
     * Guards initLocationService so the service is started and bound once. It is also set to true
     * when zmnLocationService is already present.
     */
    private boolean serviceStarted = false;

    /**
     * Enables the patrol card model on the UI thread, so callers on other threads can use it.
     */
    final void setPatrolEnabled() {
        this.runOnUiThread(() -> PatrolCardModel.getInstance().setEnabled(true));
    }

    /**
     * Registers a new PatrolCallback for this page with PatrolCardModel. onInitialize calls it,
     * and the card-binding result calls it again; each call replaces patrolCallback.
     */
    private void bindPatrolCallback() {
        patrolCallback = new PatrolCallback(this);
        PatrolCardModel.getInstance().addListenerWithContext(patrolCallback, context);
    }

    /**
     * Layout for the event map page: the function title shows, and SOS, the track controls and
     * both the GPS and Bluetooth status bars are hidden. onNewIntentReceived uses it when
     * eventMapHelper ends up shown.
     */
    private void showEventMapLayout() {
        this.functionTitle.setVisibility(View.VISIBLE);
        this.sosButton.setVisibility(View.GONE);
        this.stopTrackStatusLayout.setVisibility(View.GONE);
        this.stopTrackLine.setVisibility(View.GONE);
        this.startTrackImage.setVisibility(View.GONE);
        this.bluetoothLayout.setVisibility(View.GONE);
        this.gpsLayout.setVisibility(View.GONE);
    }

    /**
     * Compares the card's firmware version with the version string held by
     * CardBindingState.getCardNumber(). Each string becomes a number by taking characters 1 to 5
     * and dropping dots; for example "V1.2.3x" gives "1.2.3" and then 123. The current version
     * comes from the live callback, or else from the saved VER preference, which counts as 0 when
     * shorter than six characters. Only when both numbers are non-zero and the current one is
     * lower does an upgrade prompt appear; every other outcome disconnects the card.
     */
    private void checkFirmwareVersion() {
        int currentVersion;
        if (CardBindingState.getInstance().getCallback() != null && !TextUtils.isEmpty(CardBindingState.getInstance().getCallback().getVersion())) {
            currentVersion = Integer.valueOf(CardBindingState.getInstance().getCallback().getVersion().substring(1, 6).replace(".", ""));
        } else {
            String savedVersion = context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE).getString("VER", "0");
            currentVersion = savedVersion.length() >= 6 ? Integer.valueOf(savedVersion.substring(1, 6).replace(".", "")) : 0;
        }
        String cardNumber = CardBindingState.getInstance().getCardNumber();
        int newVersion = 0;
        if (!TextUtils.isEmpty(cardNumber)) {
            newVersion = Integer.valueOf(cardNumber.substring(1, 6).replace(".", ""));
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开启巡护固件版本验证currentVersion：" + currentVersion + "newVersion:" + newVersion);
        if (currentVersion != 0 && newVersion != 0) {
            if (currentVersion < newVersion) {
                // In the upgrade prompt, the dialog_sure button closes it and opens OtaActivity,
                // and the dialog_cancel button disconnects the card.
                DialogHelper.showMessageWithButtons(context, "提示", "有新的巡护卡固件版本，请尽快进行升级", "开启巡护", "去升级", new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        if (v.getId() == R.id.dialog_sure) {
                            dialog.dismiss();
                            Intent intent = new Intent(XHMainActivity.this, OtaActivity.class);
                            XHMainActivity.this.startActivity(intent);
                        }
                        if (v.getId() == R.id.dialog_cancel) {
                            PatrolCardModel.getInstance().disconnect();
                        }
                    }
                });
            } else {
                PatrolCardModel.getInstance().disconnect();
            }
        } else {
            PatrolCardModel.getInstance().disconnect();
        }
    }

    // 地图页（EmptyFragment）是否在前台
    public boolean emptyFragmentActive;

    /** A card track waits to be continued or synced; cleared once that is done or given up. */
    public boolean cardTrackPending;

    public void setEmptyFragmentActive(boolean active) {
        this.emptyFragmentActive = active;
    }

    /**
     * Tab fragment classes, indexed in step with tabIcons and tabTitles; initTabs adds one tab per
     * entry, six in all. In mode 2 initLaunchMode overwrites entries 0 to 4 and leaves entry 5. In
     * mode 1, index 2 becomes the 添加 button instead of a tab from createTabView.
     */
    public Class[] tabClasses = {EmptyFragment.class, HomeFragment.class, EmptyFragment.class, AddressListFragment.class, MySettingFragment.class, TaskListFragment.class};

    public int[] tabIcons = {R.drawable.xh_main_tab_map_btn, R.drawable.xh_main_tab_record_btn, R.drawable.xh_main_tab_collect_btn, R.drawable.xh_main_tab_address_btn, R.drawable.xh_main_tab_me_btn, R.drawable.xh_main_tab_address_btn};

    /**
     * The titles are also the tab tags. The tab-change listener compares them (地图, 巡护, 通信录 and
     * others) to choose the layout, so renaming a title changes behaviour.
     */
    public String[] tabTitles = {"地图", "信息", "", "通信录", "我的", "任务"};

    /**
     * Writes the current time, formatted yyyyMMddHHmmss, into the endtime column of the track row
     * whose track_create_time equals the database's current creation time. Does nothing when
     * TrackManager has no trackDataBase.
     */
    final void updateTrackEndTime() {
        String endTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        TrackManager trackManager = TrackManager.getInstance();
        TrackDataBase trackDataBase = trackManager.trackDataBase;
        if (trackDataBase != null) {
            ContentValues value = new ContentValues();
            value.put("endtime", endTime);
            trackDataBase.updateTable("track", value, " track_create_time = ?", new String[]{TrackManager.getInstance().trackDataBase.getTrackCreateTime()});
        }
    }

    /**
     * On any message, uploads the app log through a new LogUploader. scheduleLastLoginPhone posts
     * the message 30 s after start.
     */
    @SuppressLint("HandlerLeak")
    private Handler logUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUploader logUploader = new LogUploader();
            logUploader.uploadAppLog(context);
        }
    };

    /**
     * Reads last_login_phone from the user_info preferences, attaches it as the message object,
     * and posts it with a 30000 ms delay so the log upload happens after start-up work.
     */
    private void scheduleLastLoginPhone() {
        String lastLoginPhone = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("last_login_phone", "");
        Message message = new Message();
        message.obj = lastLoginPhone;
        this.logUploadHandler.sendMessageDelayed(message, 30000L);
    }

    /**
     * Returns at once without a network. Otherwise looks up the last logged-in user in the cache
     * table, gives the user and organisation fields to GrayscaleUpdateManager as JSON, starts its
     * update check, and copies phone, id, name and the session token into AppSettings. An empty
     * phone skips all of it. Any exception, including one from a user that is not found, is
     * printed and the page carries on.
     */
    private void saveUserInfo() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }

        try {
            String phone = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("last_login_phone", "");
            if (!TextUtils.isEmpty(phone)) {
                XhUser user = DatabaseManager.getInstance().getCacheTable().findUserByPhone(phone);
                JSONObject json = new JSONObject();
                json.put("user_phone_num", phone);
                json.put("user_id", user.getUser_id());
                json.put("real_name", user.getUserName());
                json.put("org_id", user.getOrg_id());
                json.put("org_bh", user.getOrg_bh());
                json.put("org_name", user.getOrg_name());
                // setUserInfo comes before checkUpdate so the check sees this user's data.
                GrayscaleUpdateManager.getInstance().setUserInfo(json.toString());
                GrayscaleUpdateManager.getInstance().checkUpdate(null);
                AppSettings.getInstance().setString("user_phone_num", phone);
                AppSettings.getInstance().setString("user_id", user.getUser_id());
                AppSettings.getInstance().setString("user_name", user.getUserName());
                AppSettings.getInstance().setString("token", UserSession.getInstance().getToken());
            }
        } catch (Exception exception) {
        	exception.printStackTrace();
        }
    }

    /**
     * Returns to the map tab: selects tab 0, shows the map centre and SOS button, hides tab
     * content and sets the title to 地图.
     */
    public void restoreTabHost() {
        this.tabHost.setCurrentTab(0);
        this.centerContent.setVisibility(View.VISIBLE);
        this.sosButton.setVisibility(View.VISIBLE);
        this.tabContent.setVisibility(View.GONE);
        this.titleText.setText("地图");
    }

    /**
     * Hides the team panel. The tab bar comes back only when the event map page is not shown, the
     * same rule onStateChanged uses.
     */
    public void hideTeamInfoLayout() {
        this.teamInfoLayout.setVisibility(View.GONE);
        if (!this.eventMapHelper.isShown()) {
            this.tabHost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a card patrol, setting status 2 first. With a running system connection, a sync overlay
     * blocks touches while PatrolCardModel.showProgress syncs the card track, using processBar for
     * progress. Without a connection, a dialog offers 强制结束, which stamps the end time, closes the
     * track service, clears the stored track id and sets pattern 3. The GPS message is redrawn at
     * the end in both cases.
     */
    public void stopPatrolTrack() {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(2);
        if (CardBindingState.getInstance().isSystemConnectionRunning()) {
            this.showProcessHint("正在同步轨迹，请不要关闭巡护卡");
            // The stored track id tells showProgress which card track to sync.
            String trackId = CardBindingState.getInstance().getTrackId(context);

            // A false result means the sync did not start. hideProcessHint then removes the
            // overlay and the FLAG_NOT_TOUCHABLE set by showProcessHint, so the page takes touches
            // again without waiting for the 15 s timeout.
            boolean isConnected = PatrolCardModel.getInstance().showProgress(trackId, this.processBar);
            if (!isConnected) {
                this.hideProcessHint();
                DialogHelper.showMessage(this, "同步失败，确认巡护卡连接后重试");
            }
        } else {
            AlertDialog.Builder alertDiaog = new AlertDialog.Builder(this);
            alertDiaog.setTitle("提示!");
            alertDiaog.setMessage("未连接巡护卡，强制结束巡护会导致巡护数据不完整，后续可以在“信息”->“我的轨迹”中进行处理");
            alertDiaog.setPositiveButton("强制结束", (dialog, which) -> {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "强制结束");
                // 结束当前的巡护，修改结束记录
                XHMainActivity.this.updateTrackEndTime();

                XHMainActivity.this.closeTrackService();
                // The stored track id becomes "", so a later getTrackId no longer returns the
                // force-ended patrol.
                CardBindingState.getInstance().setTrackId(context, "");
                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(3, homeFragment);
            });
            alertDiaog.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
            });
            AlertDialog patrolAlertDialog = alertDiaog.create();
            patrolAlertDialog.show();
            WindowManager.LayoutParams params = patrolAlertDialog.getWindow().getAttributes();
            // Same nine-tenths width as the retry list in connectPatrolCard, applied after show()
            // because the window's attributes are read from the shown dialog.
            params.width = (XHMainActivity.this.getScreenWidth(context)) * 9 / 10;
            params.gravity = Gravity.CENTER;
            patrolAlertDialog.getWindow().setAttributes(params);
        }
        if (this.gpsStatusView != null) {
            this.gpsStatusView.updateGpsMessage(new SignalLevel(getGpsMode()));
        }
    }

    /**
     * Closes loadingDialog only when it exists and is showing. Before showWaitingDialog has
     * created it, the call does nothing.
     */
    public void dismissLoading() {
        ProgressDialog dialog = this.loadingDialog;
        if (dialog != null && dialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Undoes showProcessHint: cancels the pending 15 s timeout, clears the text, hides the overlay
     * and clears FLAG_NOT_TOUCHABLE so the window takes touches again.
     */
    public void hideProcessHint() {
        Runnable timeoutRunnable = this.processTimeoutRunnable;
        if (timeoutRunnable != null) {
            this.delayHandler.removeCallbacks(timeoutRunnable);
        }
        this.processHint.setText("");
        this.processLayout.setVisibility(View.GONE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Hides the translucent head title and the main title row. Used in launch mode 2, where
     * initLaunchMode and the tab-change listener hide the same two views.
     */
    public void hideTitleBars() {
        findViewById(R.id.tv_translucent_head_title).setVisibility(View.GONE);
        findViewById(R.id.xh_main_title_rl).setVisibility(View.GONE);
    }

    /**
     * Acts only while eventMapHelper is shown. It may reopen the business form, then clears
     * useEventMapPage, hides the helper with the function title and hides the team panel. In
     * launch mode 2 the title bars are hidden again.
     */
    public void hideEventMapPage() {
        if (this.eventMapHelper.isShown()) {
            // Leaving the shape editor hands the drawn shapes back to the event's form, reopened from its saved extras.
            MapPageStore source = MapPageStore.getInstance(context);
            if ("PAGE_FROM_BUSINESS_EVENT_EDITOR".equals(source.getValue("PAGE_FOR_MAP"))) {
                // getGeometryJson converts the stored jsonData through geometryEditPanel before
                // the form reopens. formId and actionOption are passed through from the saved
                // extras unchanged.
                BusinessFormHelper.startFormActivity(this, source.getValue("formId"), this.getGeometryJson(source.getValue("jsonData")), false, source.getValue("actionOption"));
            }
            this.useEventMapPage = false;
            this.eventMapHelper.hide(this.functionTitle);
            this.teamInfoLayout.setVisibility(View.GONE);
            if (LaunchConfig.mode == 2) {
                this.hideTitleBars();
            }
        }
    }

    /**
     * Cleared by onProjectOpened and by releaseMapResources.
     */
    public boolean isDataOpening = false;

    /**
     * Created by initDataCallback. onInitialize adds it to projectLoader and releaseMapResources
     * removes it, so initDataCallback must run before the addListener call.
     */
    public ProjectOpener.ProjectListener projectListener;

    /**
     * Builds projectListener. When a project opens, the UI thread clears isDataOpening and, unless
     * ConfigManager reports it is loaded, recentres the map with locateToLastPoint.
     */
    public void initDataCallback() {
        this.projectListener = new ProjectOpener.ProjectListener() {

            @Override
            public void onProjectOpened(final String project) {
                XHMainActivity.this.runOnUiThread(() -> {
                    RunLogger.log("XhMainActivity: 数据打开完成");
                    Log.i(LogTag.TAG, "数据打开完成:" + project);
                    if (XHMainActivity.this.isDataOpening) {
                        XHMainActivity.this.isDataOpening = false;
                    }
                    if (!ConfigManager.getInstance().isLoaded()) {
                        XHMainActivity.this.locateToLastPoint();
                    }
                });
            }

            @Override
            public void onProjectChanged(final String path) {
            }

            // Handles a project that failed to open and returns true on every path. A name
            // containing 地图文档解析错误 deletes the derived mzmap file and opens the user's project file
            // again. Any other name rebuilds the spatial reference file from the bundled
            // spatialreference.cfg asset and then, on the UI thread, starts MapDataDownloader with
            // the user's ids, region code and server address.
            @Override
            public boolean isProjectBusy(String projectName) {
                if (projectName.contains("地图文档解析错误")) {
                    final String userProjectFile = XHMainActivity.this.findUserFilePath();
                    final String mapFile = ProjectErrorHandler.getMzmapPath(userProjectFile);
                    // The delete runs only when getMzmapPath returned a path; an empty result
                    // leaves files untouched and the project file is still reopened.
                    if (!TextUtils.isEmpty(mapFile)) {
                        File file = new File(mapFile);
                        file.delete();
                    }
                    ProjectOpener2.openMapFile(XHMainActivity.this.context, userProjectFile);
                } else {
                    try {
                        String filePath = AppSettings.getInstance().getSpatialReferenceFile();
                        File spatialRefFile = new File(filePath);
                        if (spatialRefFile.exists()) {
                            spatialRefFile.delete();
                        }
                        // The old file is deleted first so createNewFile makes an empty one; the
                        // output stream opened with append false writes from the start as well.
                        spatialRefFile.createNewFile();
                        int read = 0;
                        byte[] buff = new byte[1024];
                        BufferedInputStream is = new BufferedInputStream(XHMainActivity.this.getAssets().open("spatialreference.cfg"));
                        FileOutputStream os = new FileOutputStream(spatialRefFile, false);
                        // Copies in 1024-byte chunks until read returns -1. Writing only read
                        // bytes, not the whole buffer, keeps a short last chunk from adding
                        // leftover bytes.
                        while ((read = is.read(buff, 0, buff.length)) != -1) {
                            os.write(buff, 0, read);
                        }
                        os.close();
                        is.close();
                    } catch (IOException e) {
                        RunLogger.log("释放spatialreference.cfg出问题");
                        e.printStackTrace();
                    }
                    // The anonymous Runnable keeps the user fields as its own members and fills
                    // them from UserSession each time run executes.
                    XHMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            user = UserSession.getInstance().getUser();
                            userId = user.getUser_id();
                            orgId = user.getOrg_id();
                            orgBh = user.getOrg_bh();
                            xzqh = user.getZqcode();
                            // An empty region code is sent to the downloader as "0".
                            if (TextUtils.isEmpty(xzqh)) {
                                xzqh = "0";
                            }
                            httpUrl = ServerConfig.getServerAddress();
                            userPhoneNum = user.getUser_phone_num();
                            MapDataDownloader.getInstance().download(XHMainActivity.this, orgId, userId, orgBh, xzqh, httpUrl, userPhoneNum);
                        }
                        XhUser user;
                        String userId;
                        String orgId;
                        String orgBh;
                        String xzqh;
                        String httpUrl;
                        String userPhoneNum;
                    });
                }
                return true;
            }
        };
    }

    /**
     * Makes the two named tile layers visible, then centres at scale 12000 on the cached location
     * if either coordinate is positive. Otherwise it uses the last track point under the same
     * test; with neither, the view stays as it was. For example, a cache of 116.4, 39.9 centres
     * there, while 0, 0 falls through to the last track point.
     */
    public void locateToLastPoint() {
        this.getMapControl().getTileLayerManager().setLayerVisible("天地图行政图", true);
        this.getMapControl().getTileLayerManager().setLayerVisible("天地图标注", true);
        double longitude = LocationCache.getInstance().getLongitude();
        double latitude = LocationCache.getInstance().getLatitude();
        if (longitude > 0.0 || latitude > 0.0) {
            Log.d(LogTag.TAG, "有gps信号，默认到当前位置,默认在1:1.2万， " + longitude + "," + latitude);
            this.getMapControl().centerOn(longitude, latitude);
            this.getMapControl().setMapScale(12000.0);
        } else {
            TrackPoint trackPoint = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getLastTrackPoint();
            if (trackPoint != null) {
                double trackPointLongitude = trackPoint.getLongitude();
                double trackPointLatitude = trackPoint.getLatitude();
                if (trackPointLongitude > 0.0 || trackPointLatitude > 0.0) {
                    Log.d(LogTag.TAG, "获取最后一条轨迹的最后一个轨迹点并定位,默认在1:1.2万");
                    this.getMapControl().centerOn(trackPointLongitude, trackPointLatitude);
                    this.getMapControl().setMapScale(12000.0);
                }
            }
        }
    }

    private ServiceConnection conn;

    /**
     * Registers one MapPanListener; repeat calls do nothing while one is registered. onInitialize
     * calls it and removeMapPanListener undoes it.
     */
    public void addMapPanListener() {
        if (this.mapPanListener == null) {
            this.mapPanListener = new MapPanListener(this);
            this.getMapControl().addPanListener(this.mapPanListener);
        }
    }

    /**
     * Opens the mzmap path derived from the user's project file when there is one, otherwise the
     * project file itself. When findUserFilePath returns "", nothing opens.
     */
    @Override
    public void openUserProject() {
        String userProjectFile = this.findUserFilePath();
        String mapFile = ProjectErrorHandler.getMzmapPath(userProjectFile);
        if (!TextUtils.isEmpty(mapFile)) {
            ProjectOpener2.openMapFile(this.context, mapFile);
        } else if (!TextUtils.isEmpty(userProjectFile)) {
            ProjectOpener2.openMapFile(this.context, userProjectFile);
        }
    }

    private RelativeLayout trackStartLayout;

    private RelativeLayout stopTrackButtonLayout;

    private ImageView stopTrackSmallImage;

    /**
     * Public so other screens can show or hide it. The map layouts show it only on the map tab;
     * the event page and other tabs hide it.
     */
    public ImageView sosButton;

    private LinearLayout stopTrackStatusLayout, stopTrackSmallLayout;

    private View stopTrackLine, shortcutLayer;

    private ImageView startTrackImage;

    /**
     * Set up in initView against realtabcontent; the tab classes, titles and icons are read once,
     * when initTabs adds the tabs.
     */
    public FragmentTabHost tabHost;

    private TextView distanceText, gpsAccuracyText, gpsRemindText;

    private Chronometer timeSumChronometer;

    private Button bluetoothConnectState;

    private ImageView gpsSatelliteImage, gpsQuestionImage;

    private TextView gpsSatelliteCountText;

    private FrameLayout gpsQuestionLayout;

    public TextView titleText;

    public FrameLayout tabContent, centerContent, scaleLayout;

    /**
     * Set by setHomeFragment and passed to TrackManager's setTracking and setTrackPattern so the
     * home list follows the track state. It stays null until the fragment registers.
     */
    HomeFragment homeFragment;

    public EventMapHelper eventMapHelper;

    public TrackRecordPanel trackRecordPanel;

    private EditText eventPointAreaInput;

    private RelativeLayout eventPointInputLayout;
    private View topAreaLayout;

    private DrawToolController drawToolController;

    private GeometryEditPanel geometryEditPanel;

    /**
     * True while the event map page is shown. onNewIntentReceived sets it from
     * eventMapHelper.isShown, hideEventMapPage clears it, and isMapEventPage reads it.
     */
    private boolean useEventMapPage = false;

    public LinearLayout teamInfoLayout;

    public ImageView addressIcon;

    public GpsStatusView gpsStatusView;

    public MapStatusPanel mapStatusPanel;

    private TextView queryStateText, electricQuantityText, getAllLocationText, setLocationFrequencyText;

    TextView patrolCardsInfo;

    private TextView deleteAllLocationText, getLocationFrequencyText, residualSpaceText;

    TextView btBluethConnect;

    private LinearLayout bluetoothInfoLayout;

    LinearLayout processLayout;

    private TextView processHint;

    ProgressBar processBar;

    private TextView guanHuQuErrorMsg;

    private TrackChecker trackChecker;

    private SketchTool sketchTool;

    private SketchHandler sketchHandler;

    /**
     * Hosts the sync overlay's 15 s timeout. processTimeoutRunnable keeps the posted runnable so
     * hideProcessHint can remove it.
     */
    private Handler delayHandler = new Handler();

    private Runnable processTimeoutRunnable;

    GPSLocationView gpsLocationView;

    public boolean isMapEventPage(){
    	return this.useEventMapPage;
    }

    /**
     * Track setting pattern 0 shows the GPS bar and the coordinate text; any other pattern shows
     * the Bluetooth bar and hides both.
     */
    public void refreshTrackButtons() {
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 0) {
            this.gpsLayout.setVisibility(View.VISIBLE);
            this.bluetoothLayout.setVisibility(View.GONE);
            this.lonLatText.setVisibility(View.VISIBLE);
        } else {
            this.gpsLayout.setVisibility(View.GONE);
            this.bluetoothLayout.setVisibility(View.VISIBLE);
            this.lonLatText.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onSafeDestroy to free map-side resources. It closes the track database and
     * unbinds the location service when bound here, then releases and nulls the helper panels. It
     * also removes the project and pan listeners, unregisters the uploader and GPS view, stops
     * MyJobService and releases ConfigManager. Code that uses eventMapHelper or trackRecordPanel
     * must not run afterwards.
     */
    public void releaseMapResources() {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().closeDatabase();
        ServiceConnection connection = this.conn;
        if (connection != null) {
            unbindService(connection);
        }
        if (this.eventMapHelper != null) {
            this.eventMapHelper.release();
            this.eventMapHelper = null;
        }
        if (this.trackRecordPanel != null) {
            this.trackRecordPanel.release();
            this.trackRecordPanel = null;
        }
        // bottomMenus is static, and onInitialize adds 影像下载 only when it is missing, so clearing
        // it lets the next page start from an empty list.
        APPConfiguration.ShortCutLayer.bottomMenus.clear();
        if (quickLayerPopup != null) {
            quickLayerPopup = null;
        }
        projectLoader.removeListener(projectListener);
        isDataOpening = false;
        removeMapPanListener();
        LocationUploader.getInstance().unregister();
        if (gpsStatusView != null) {
            EventBus.getDefault().unregister(gpsStatusView);
        }
        stopService(new Intent(this, MyJobService.class));
        ConfigManager.getInstance().release();
    }

    /**
     * Reads IS_VISIBLE_GPS_TRACKING_LINE (default true) to switch the track line on or off,
     * applies the track colours when the map has a GeoMap, and redraws the map.
     */
    public void refreshTrackLine() {
        boolean trackLineVisible = AppSettings.getInstance().getBoolean("IS_VISIBLE_GPS_TRACKING_LINE", true);
        this.getMapControl().setTrackStatus(trackLineVisible);
        if (this.getMapControl() != null && this.getMapControl().getGeoMap() != null) {
            this.getMapControl().getGeoMap().setTrackColor(0xFFFFFF00);
            this.getMapControl().getGeoMap().setTrackLineColor(getResources().getColor(R.color.tracking_line_color));
        }
        this.getMapControl().refreshMap();
    }

    private LoadingDialog loadingDialog;

    /**
     * Creates the LoadingDialog once and shows the same instance on later calls.
     */
    public void showWaitingDialog() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        this.loadingDialog.show();
    }

    /**
     * Map layout, the counterpart of showSketchMode. The top area, track start controls, centre,
     * scale and zoom buttons show; the toolbar, delete button, event detail and edit views, right
     * tool bar and point input hide. It ends by syncing the track controls with refreshTrackStatus
     * and refreshTrackButtons.
     */
    public void showMapMode() {
        this.functionTitle.setVisibility(View.GONE);
        this.topAreaLayout.setVisibility(View.VISIBLE);
        this.topBarView.setVisibility(View.GONE);
        this.trackStartLayout.setVisibility(View.VISIBLE);
        this.centerContent.setVisibility(View.VISIBLE);
        this.scaleLayout.setVisibility(View.VISIBLE);
        MainActivity.zoomInButton.setVisibility(View.VISIBLE);
        MainActivity.zoomOutButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.GONE);
        this.eventDetailLayout.setVisibility(View.GONE);
        findViewById(cn.dradavo.mapzone.R.id.right_tool_bar_main_activity).setVisibility(View.GONE);
        this.eventEditLayout.setVisibility(View.GONE);
        this.eventPointInputLayout.setVisibility(View.GONE);
        // The SOS button is shown only when the current tab index is 0 or -1.
        if (this.tabHost != null) {
            if(this.tabHost.getCurrentTab()==0||this.tabHost.getCurrentTab()==-1){
                sosButton.setVisibility(View.VISIBLE);
            }else{
                sosButton.setVisibility(View.GONE);
            }
        }
        this.refreshTrackStatus();
        this.refreshTrackButtons();
    }

    /**
     * DEL always reaches super so text fields keep deleting characters. Any other key while the
     * event map page is shown closes that page and returns false without passing the event on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            return super.dispatchKeyEvent(event);
        }
        if (this.eventMapHelper.isShown()) {
            this.hideEventMapPage();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While the exit-login popup is showing, every touch on the page is dropped by returning false
     * before super sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ExitLoginPopup.getInstance() != null && ExitLoginPopup.getInstance().isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showTitleBars() {
        findViewById(R.id.tv_translucent_head_title).setVisibility(View.VISIBLE);
        findViewById(R.id.xh_main_title_rl).setVisibility(View.VISIBLE);
    }

    /**
     * Type last passed to setSketchTypeAndValue. DIAN, which setupSketchTool maps to a simple
     * point sketch, keeps the 轨迹 button out of the toolbar.
     */
    private String lastTrackType = "";

    /**
     * Rebuilds the edit toolbar. initSketchTool replaces sketchTool, and a new DrawToolController
     * wraps it; configuration flags decide which buttons are added. Afterwards 手绘 is clicked so
     * freehand is the starting tool, 轨迹 is enabled when present, and the buffer buttons are
     * enabled unless mapOperator's state is 1 or 2.
     */
    @Override
    public HashMap<String, ToolButton> buildToolbarButtons() {
        this.initSketchTool();
        ArrayList<TextIconButtonBean> buttonBeans = new ArrayList<TextIconButtonBean>();
        if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
            buttonBeans.add(new TextIconButtonBean("点缓冲", cn.dradavo.mapzone.R.drawable.ic_geometry_point));
            buttonBeans.add(new TextIconButtonBean("线缓冲", cn.dradavo.mapzone.R.drawable.ic_geometry_polyline));
        }
        if (APPConfiguration.SketchTool.isShowFreeHandPoint) {
            buttonBeans.add(new TextIconButtonBean("手绘", cn.dradavo.mapzone.R.drawable.ic_sketch_freehand));
        }
        if (APPConfiguration.SketchTool.isShowGnssStreamPoint && !"DIAN".equalsIgnoreCase(lastTrackType)) {
            buttonBeans.add(new TextIconButtonBean("轨迹", cn.dradavo.mapzone.R.drawable.ic_sketch_gnss_track));
        }
        if (APPConfiguration.SketchTool.isShowFile) {
	        buttonBeans.add(new TextIconButtonBean("文件", cn.dradavo.mapzone.R.drawable.ic_tool_copy_geometry_pressed));
        }
        if (APPConfiguration.SketchTool.isShowCenterPoint) {
            buttonBeans.add(new TextIconButtonBean("中心\n落点", cn.dradavo.mapzone.R.drawable.btn_dxm));
        }
        this.drawToolController = new DrawToolController(this, this.sketchTool);
        // The map is keyed by button label. The result.get calls below test the same flags as the
        // adds above, so each label they look up is one that was added.
        HashMap<String, ToolButton> result = this.createToolButtons(buttonBeans, this.drawToolController.getClickListener());
        if (APPConfiguration.SketchTool.isShowFreeHandPoint) {
            result.get("手绘").performClick();
        }
        if (APPConfiguration.SketchTool.isShowGnssStreamPoint && !"DIAN".equalsIgnoreCase(lastTrackType)) {
            result.get("轨迹").setEnabled(true);
        }
        if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
            if (this.mapOperator.getState() != 1 && this.mapOperator.getState() != 2) {
                result.get("点缓冲").setEnabled(true);
                result.get("线缓冲").setEnabled(true);
            } else {
                result.get("点缓冲").setEnabled(false);
                result.get("线缓冲").setEnabled(false);
            }
        }
        return result;
    }

    /**
     * Track status 1 shows the stop controls and hides the start image; any other status does the
     * reverse.
     */
    public void refreshTrackStatus() {
        Log.d(LogTag.TAG, "track_status: " + com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus());
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() == 1) {
            this.stopTrackStatusLayout.setVisibility(View.VISIBLE);
            this.stopTrackLine.setVisibility(View.VISIBLE);
            this.startTrackImage.setVisibility(View.GONE);
        } else {
            this.stopTrackStatusLayout.setVisibility(View.GONE);
            this.stopTrackLine.setVisibility(View.GONE);
            this.startTrackImage.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Starts a card patrol and sets status 1 before the result is checked. Result 1 goes to the
	 * firmware check, -2 reports 未连接巡护卡, -3 asks for Bluetooth to be turned on by hand, and any
	 * other result runs connectPatrolCard with its wait and retry list.
	 */
	public void startPatrolTrack() {
        final int i = CardBindingManager.getInstance().prepareBluetooth(this);
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(1);
        if (i == 1) {
            this.checkFirmwareVersion();
        } else if (i == -2 || i == -3) {
            if (i == -2) {
                DialogHelper.showMessageWithTitleCallback(context, "提示", "未连接巡护卡", new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        dialog.dismiss();
                    }
                });
            } else {
                DialogHelper.showMessageWithTitleCallback(context, "提示", "请手动开启蓝牙，并连接巡护卡", new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            this.connectPatrolCard();
        }
    }

    /**
     * Closes a track left open by an earlier run. First, when the last exit was not marked normal,
     * the last track's creation time is saved as TRACKCREATETIME with TRACKISOPEN false and made
     * the current tag. The track service is then closed, an end time and duration are written to
     * the last track, and the flags are cleared.
     */
    @Override
    public void closeOtherActivities() {
        super.closeOtherActivities();
        if (!AppSettings.getInstance().getBoolean("TRACK_IS_NORMAL_EXIT", false)) {
            TrackRecord lastTrackRecord = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getLastTrack();
            if (lastTrackRecord != null) {
                final String trackCreateTime = lastTrackRecord.getCreateTime();
                AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
                AppSettings.getInstance().setString("TRACKCREATETIME", trackCreateTime);
                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackTag(trackCreateTime);
            }
        }
        // super.closeTrackService skips this class's override, so the whitelist hint, signal reset
        // and satellite-timer removal done there are not part of this path.
        super.closeTrackService();
        LocationUploader.getInstance().unregister();
        RunLogger.log("关闭上次异常结束的轨迹");
        TrackRecord lastTrack = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getLastTrack();
        if (lastTrack != null) {
            RunLogger.log("关闭上次异常结束的轨迹->：" + lastTrack.getCreateTime());
            String trackCreateTime = lastTrack.getCreateTime();
            // The creation time falls back to the begin time and then to the time tag when empty;
            // rows are updated by this value.
            if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime)) {
                trackCreateTime = lastTrack.getBeginTime();
                if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime)) {
                    trackCreateTime = lastTrack.getTimeTag();
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // With a fixed end time and track pattern 1, the end becomes 235959 on the creation
            // day. The duration is end-of-day minus creation in seconds; for example, a creation
            // time ending 083000 gives 23:59:59 - 08:30:00 = 55799 s.
            if (TrackManager.getInstance().useFixedEndTime && com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackPattern() == 1) {
                TrackDataBase trackDataBase = TrackManager.getInstance().trackDataBase;
                if (trackDataBase != null) {
                    ContentValues value = new ContentValues();
                    Date startDate = null;
                    Date endDate = null;
                    try {
                        startDate = sdf.parse(trackCreateTime.substring(0, 8) + "235959");
                        endDate = sdf.parse(trackCreateTime);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }
                    final long timeSum = (startDate.getTime() - endDate.getTime()) / 1000;
                    value.put("xh_time_sum", timeSum);
                    value.put("endTime", trackCreateTime.substring(0, 8) + "235959");
                    trackDataBase.updateTable("track", value, " track_create_time = ?", new String[] { trackCreateTime });
                }
            } else if (TextUtils.isEmpty(lastTrack.getEndTime()) || com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 1) {
                // Otherwise, when the track has no end time or the setting pattern is 1, the end
                // becomes now and the duration is now minus creation. Created at 08:30:00 and
                // closed at 10:00:00 on the same day, that gives 5400 s.
                TrackRecord trackRecord = lastTrack;
                String endTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
                trackRecord.setEndTime(endTime);
                TrackDataBase trackDataBase = TrackManager.getInstance().trackDataBase;
                if (trackDataBase != null) {
                    Long startTime = null;
                    Long stopTime = null;
                    try {
                        startTime = sdf.parse(trackCreateTime).getTime();
                        stopTime = sdf.parse(endTime).getTime();
                    }
                    catch (ParseException e2) {
                        e2.printStackTrace();
                    }
                    final long timeSum = (stopTime - startTime) / 1000;
                    ContentValues value = new ContentValues();
                    value.put("xh_time_sum", timeSum);
                    value.put("endtime", endTime);
                    trackDataBase.updateTable("track", value, " track_create_time = ?", new String[] { trackCreateTime });
                    RunLogger.log("关闭上次异常结束的轨迹->endTime：" + endTime);
                }
            }
            // Both flags are cleared whichever branch ran, so no open track is remembered after
            // this point.
            AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
            AppSettings.getInstance().setString("TRACKCREATETIME", "");
            // The panel stops at the creation time only for setting pattern 0. The else log runs
            // when the panel is null or the creation time is empty.
            if (this.trackRecordPanel != null && !TextUtils.isEmpty(trackCreateTime)) {
                final Integer trackSettingPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern", 0));
                RunLogger.log("checkTrack: trackSettingPattern->" + trackSettingPattern);
                if (trackSettingPattern == 0) {
                    this.trackRecordPanel.stopTrackingAt(trackCreateTime);
                }
            }
            else {
                RunLogger.log("关闭上次异常结束的轨迹失败，原因：获取轨迹创建时间失败！");
            }
        }
        // The track singleton is reset and the uploader unregistered again at the end, whichever
        // branches ran above.
        TrackManager.getInstance().resetTrack();
        LocationUploader.getInstance().unregister();
    }

    /**
     * Used when the forced-end dialog in finishCardTrack is cancelled. It restarts the track
     * service and clears cardTrackPending, then marks the patrol and tracking as on. Finally it
     * posts the satellite check for 300000 ms, five minutes, on mainHandler.
     */
    public void resumeTracking() {
        // super.startTrackService is used, so this class's startTrackService steps (pattern 1,
        // tag, timer, uploader) are not repeated here.
        super.startTrackService();
        this.cardTrackPending = false;
        this.mapStatusPanel.setPatrolState(true);
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(true, this.homeFragment);
        this.mainHandler.postDelayed(this.satelliteTimeoutRunnable = () -> XHMainActivity.this.showSatelliteTimeoutDialog(), 300000L);
    }

    /**
     * Result 1 only turns off auto-reconnect. Any other result offers a forced end, which closes
     * the track through closeOtherActivities and clears TrackRecorder.instance. Cancel resumes the card
     * track instead.
     */
    @Override
    public void finishCardTrack() {
        // Tracking goes off and status becomes 2 before the connection is checked. The 取消 path
        // turns tracking back on through resumeTracking.
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(false, this.homeFragment);
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(2);
        final int prepare = CardBindingManager.getInstance().prepareBluetooth(this);
        if (prepare == 1) {
            PatrolCardModel.getInstance().setAutoReconnect(false);
        } else {
            AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
            alterDialog.setTitle("提示!");
            alterDialog.setMessage("未连接巡护卡，强制结束巡护会导致巡护数据不完整，后续可以在“信息”->“我的轨迹”中进行处理");
            alterDialog.setPositiveButton("强制结束", (dialog, which) -> {
                XHMainActivity.this.cardTrackPending = false;
                XHMainActivity.this.closeOtherActivities();
                TrackManager.getInstance();
                TrackRecorder.instance = null;
                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(3, XHMainActivity.this.homeFragment);
            });
            alterDialog.setNegativeButton("取消", (dialog, which) -> {
                resumeTracking();
                dialog.dismiss();
            });
            AlertDialog patrolAlertDialog = alterDialog.create();
            patrolAlertDialog.show();
            WindowManager.LayoutParams params = patrolAlertDialog.getWindow().getAttributes();
            // The dialog width is 90 percent of the screen, set after show() once the window
            // exists.
            params.width = (this.getScreenWidth(context)) * 9 / 10;
            params.gravity = Gravity.CENTER;
            patrolAlertDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Removes and forgets the listener so a later addMapPanListener can register a fresh one;
     * releaseMapResources calls this.
     */
    public void removeMapPanListener(){
    	if(null != this.mapPanListener){
    		getMapControl().removePanListener(this.mapPanListener);
    		this.mapPanListener = null;
    	}
    }

    private ImageView backImage;

    private TextView actionBarTitle;

    private TextView lonLatText;

    public View addressHint;

    private View functionTitle;

    private LinearLayout eventDetailLayout;

    private LinearLayout eventEditLayout;

    private ImageView eventEditClearImage;

    private ImageView eventEditCenterImage;

    private ImageView eventEditFinishImage;

    /**
     * Location from ZmnLocationService's listener; only the rounded coordinates in LocationCache
     * are updated here.
     */
    @Override
    public void onLocationReceived(Location location) {
        this.updateLocationCache(location);
    }

    /**
     * Hides the tab bar and replaces the team panel's content with the given view;
     * hideTeamInfoLayout reverses it.
     */
    public void openTeamInfoLayout(View view) {
        this.tabHost.setVisibility(View.GONE);
        this.teamInfoLayout.setVisibility(View.VISIBLE);
        this.teamInfoLayout.removeAllViews();
        this.teamInfoLayout.addView(view);
    }

    private LinearLayout whiteListHint;

    /**
     * Binds views and click listeners. setToolbarVisible(false) comes first so topBarView is found
     * before showMapMode hides it. tabHost.setup and the inflater must be in place before
     * showMapMode and initTabs, which use them.
     */
    public void initView() {
        this.setToolbarVisible(false);
        this.gpsLocationView = ((GPSLocationView) this.findViewById(cn.dradavo.mapzone.R.id.v_location_map_control));
        this.titleText = (TextView) this.findViewById(R.id.xh_main_title_text);
        this.sosButton = (ImageView) this.findViewById(R.id.xh_main_page_sos_btn);
        this.addressHint = this.findViewById(R.id.address_wenhao);
        this.functionTitle = this.findViewById(R.id.title_for_function);
        this.backImage = (ImageView) this.findViewById(R.id.xh_action_bar_back_img);
        this.actionBarTitle = (TextView) this.findViewById(R.id.xh_action_bar_title_tv);
        this.tabContent = (FrameLayout) this.findViewById(R.id.realtabcontent);
        this.trackStartLayout = (RelativeLayout) this.findViewById(R.id.xh_map_start_track_rl);
        this.startTrackImage = (ImageView) this.findViewById(R.id.xh_map_start_track_img);
        this.lonLatText = (TextView) this.findViewById(R.id.tv_location_lonlat);
        this.stopTrackStatusLayout = (LinearLayout) this.findViewById(R.id.main_map_stop_track_status_child_ll);
        this.stopTrackLine = this.findViewById(R.id.main_stop_track_status_view_line1);
        this.stopTrackButtonLayout = (RelativeLayout) this.findViewById(R.id.main_map_stop_track_btn_rl);
        this.stopTrackSmallLayout = (LinearLayout) this.findViewById(R.id.xh_map_stop_track_small_ll);
        this.stopTrackSmallImage = (ImageView) this.findViewById(R.id.xh_map_stop_track_small_img);
        this.distanceText = (TextView) this.findViewById(R.id.patrol_status_distance_tv);
        this.timeSumChronometer = (Chronometer) this.findViewById(R.id.patrol_status_timesum_chronometer);
        this.gpsLayout = (RelativeLayout) this.findViewById(R.id.rl_main_map_gps_layout);
        this.gpsSatelliteLayout = (LinearLayout) this.findViewById(R.id.ll_main_map_gps_satellite);
        this.gpsSatelliteImage = (ImageView) this.findViewById(R.id.img_main_map_gps_satellite);
        this.gpsSatelliteCountText = (TextView) this.findViewById(R.id.tv_main_map_gps_satellite_count);
        this.gpsAccuracyText = (TextView) this.findViewById(R.id.tv_main_map_gps_accuracy);
        this.gpsRemindText = (TextView) this.findViewById(R.id.tv_main_map_gps_remind_message);
        this.gpsQuestionLayout = (FrameLayout) this.findViewById(R.id.fl_img_main_gps_question);
        this.gpsQuestionImage = (ImageView) this.findViewById(R.id.img_main_gps_question);
        this.bluetoothLayout = ((LinearLayout) this.findViewById(R.id.ll_main_map_bluetooth));
        this.gpsSatelliteLayout.setOnClickListener(this);
        this.gpsSatelliteImage.setOnClickListener(this);
        this.gpsSatelliteCountText.setOnClickListener(this);
        this.gpsAccuracyText.setOnClickListener(this);
        this.gpsRemindText.setOnClickListener(this);
        this.gpsQuestionLayout.setOnClickListener(this);
        this.gpsQuestionImage.setOnClickListener(this);
        if(this.addressHint!=null)
        	this.addressHint.setOnClickListener(this);
        this.eventDetailLayout = (LinearLayout) findViewById(R.id.map_show_event_detail_content_ll);
        this.teamInfoLayout = (LinearLayout) ((Activity) this.context).findViewById(R.id.map_team_info_ll);
        this.guanHuQuErrorMsg = ((TextView) ((Activity) this.context).findViewById(R.id.tv_guan_hu_qu_error_msg));
        this.topAreaLayout = this.findViewById(R.id.rl_top_area_main_content);
        this.shortcutLayer = this.findViewById(R.id.kuaijietuceng);
        View searchBt = findViewById(R.id.fuzzy_search_bt);
        this.centerContent = (FrameLayout) this.findViewById(R.id.activity_main_layout_center_content);
        this.scaleLayout = (FrameLayout) this.findViewById(R.id.fl_map_scale_layout_main_activity);
        this.selectDetailButton = (ImageButton) this.findViewById(R.id.btn_i_select_detail_main_activity);
        // identify_is_open is set to true on every start of the page.
        AppSettings.getInstance().setBoolean("identify_is_open", true);
        MainActivity.zoomInButton = this.findViewById(R.id.zoom_in_main_activity);
        // The zoom buttons are static fields on MainActivity, so each new page rebinds them to its
        // own views.
        MainActivity.zoomOutButton = this.findViewById(R.id.zoom_out_main_activity);
        MainActivity.zoomInButton.setOnClickListener(this);
        MainActivity.zoomOutButton.setOnClickListener(this);
        this.findViewById(R.id.btn_delete_main_activity).setOnClickListener(this);
        this.eventEditLayout = (LinearLayout) this.findViewById(R.id.xh_main_map_event_edit_ll);
        this.eventEditClearImage = (ImageView) this.findViewById(R.id.xh_main_map_event_edit_clear_img);
        this.eventEditCenterImage = (ImageView) this.findViewById(R.id.xh_main_map_event_edit_center_point_img);
        this.eventEditFinishImage = (ImageView) this.findViewById(R.id.xh_main_map_event_edit_finish_img);
        this.eventEditClearImage.setOnClickListener(this);
        this.eventEditCenterImage.setOnClickListener(this);
        this.eventEditFinishImage.setOnClickListener(this);
        this.eventPointInputLayout = (RelativeLayout) this.findViewById(R.id.xh_main_map_event_edit_point_input_area_layout);
        this.eventPointAreaInput = (EditText) this.findViewById(R.id.event_edit_point_area_input_et);
        this.tabHost = (FragmentTabHost) this.findViewById(R.id.xh_main_tab_host);
        // setup binds the tab host to the fragment manager and the realtabcontent container;
        // addTab in initTabs depends on it.
        this.tabHost.setup(this, this.getSupportFragmentManager(), R.id.realtabcontent);
        this.tabHost.getTabWidget().setDividerDrawable(null);
        this.inflater = LayoutInflater.from(this);
        this.coordinateTopView.setVisibility(View.INVISIBLE);
        searchBt.setOnClickListener(this);
        this.backImage.setOnClickListener(this);
        this.sosButton.setOnClickListener(this);
        this.startTrackImage.setOnClickListener(this);
        this.stopTrackButtonLayout.setOnClickListener(this);
        this.stopTrackSmallLayout.setOnClickListener(this);
        this.stopTrackSmallImage.setOnClickListener(this);
        this.shortcutLayer.setOnClickListener(this);
        this.selectDetailButton.setOnClickListener(this);
        // No tab has been added yet, so getCurrentTab is -1 here and showMapMode shows the SOS
        // button.
        this.showMapMode();
        this.initTabs();
        this.addressIcon = ((ImageView) this.findViewById(R.id.xh_address));
        this.addressIcon.setOnClickListener(this);
        this.queryStateText = (TextView) this.findViewById(R.id.query_state);
        this.electricQuantityText = (TextView) this.findViewById(R.id.electric_quantity);
        this.getAllLocationText = (TextView) this.findViewById(R.id.get_all_location);
        this.setLocationFrequencyText = (TextView) this.findViewById(R.id.set_location_frequency);
        this.patrolCardsInfo = (TextView) this.findViewById(R.id.patrol_cards_info);
        TextView phoneInfoText = (TextView) this.findViewById(R.id.shouji_info);
        this.deleteAllLocationText = (TextView) this.findViewById(R.id.delete_all_location);
        this.getLocationFrequencyText = (TextView) this.findViewById(R.id.get_location_frequency);
        this.residualSpaceText = (TextView) this.findViewById(R.id.get_residual_space);
        this.btBluethConnect = (TextView) this.findViewById(R.id.bt_blueth_connect);
        this.bluetoothConnectState = (Button) this.findViewById(R.id.iv_bluetooth_connect_state);
        this.bluetoothInfoLayout = (LinearLayout) this.findViewById(R.id.ll_bluetooth_info);
        TextView tvPatrolCardState = (TextView) this.findViewById(R.id.tv_patrol_card_state);
        TextView tvCardStorage = (TextView) this.findViewById(R.id.tv_card_memory);
        this.bluetoothConnectState.setEnabled(true);
        this.processLayout = (LinearLayout) this.findViewById(R.id.process_layout);
        this.processHint = (TextView) this.findViewById(R.id.process_hint);
        this.processBar = (ProgressBar) this.findViewById(R.id.process_bar);
        this.whiteListHint = (LinearLayout) this.findViewById(R.id.white_list_setting_hint);
        this.queryStateText.setOnClickListener(this);
        this.electricQuantityText.setOnClickListener(this);
        this.getAllLocationText.setOnClickListener(this);
        this.setLocationFrequencyText.setOnClickListener(this);
        this.deleteAllLocationText.setOnClickListener(this);
        this.getLocationFrequencyText.setOnClickListener(this);
        this.residualSpaceText.setOnClickListener(this);
        this.bluetoothConnectState.setOnClickListener(this);
        this.btBluethConnect.setOnClickListener(this);
        this.whiteListHint.setOnClickListener(this);
        ScaleView scaleView = (ScaleView) findViewById(cn.dradavo.mapzone.R.id.main_scale);
        TextView scaleClick = (TextView) findViewById(cn.dradavo.mapzone.R.id.main_scale_click);
        // The scale label forwards its clicks to the scale view's own listener.
        scaleClick.setOnClickListener(scaleView.getOnClickListener());
    }

    private RelativeLayout gpsLayout;

    private LinearLayout bluetoothLayout;

    private ImageButton selectDetailButton;

    private LinearLayout gpsSatelliteLayout;

    /**
     * Opens the sketch editor for a type and existing value. lastTrackType is set first so
     * buildToolbarButtons, run by showSketchMode, sees it. showSketchMode creates a fresh
     * sketchTool and controller, which setupSketchTool then configures; last, the panel shows its
     * 手绘 icons and loads the value.
     */
    public void setSketchTypeAndValue(String type, String value) {
        lastTrackType = type;
        showSketchMode();
        this.setupSketchTool(type);
        this.geometryEditPanel.showToolIcons("手绘", type);
        this.geometryEditPanel.loadGeometry(type, value);
    }

    /**
     * Passes type and coordinates to geometryEditPanel.showToolIcons without touching the sketch
     * tool.
     */
    public void setSketchValue(String type, String coordinates) {
        this.geometryEditPanel.showToolIcons(type, coordinates);
    }

    /**
     * Builds the form's geometry JSON through geometryEditPanel.buildJson; hideEventMapPage uses
     * it before reopening the business form.
     */
    public String getGeometryJson(String wkt) {
        return this.geometryEditPanel.buildJson(wkt);
    }

    /**
     * Builds one tab indicator, with the mode 2 layout when LaunchConfig.mode is 2. In mode 2 the
     * index-2 icon is sized to the x32 dimension both ways. Icon and title come from the same
     * index, so initLaunchMode must have rewritten the arrays first.
     */
    public View createTabView(int index) {
        View view = this.inflater.inflate(R.layout.xh_activit_main_tab_item_view, null);
        if (LaunchConfig.mode == 2) {
            view = this.inflater.inflate(R.layout.xh_activit_main_tab2_item_view, null);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(this.tabIcons[index]);
        if (LaunchConfig.mode == 2 && index == 2) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.x32), (int) this.getResources().getDimension(R.dimen.x32));
            imageView.setLayoutParams(param);
        }
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(this.tabTitles[index]);
        return view;
    }

    /**
     * Calls super, frees map resources, then ends the process with System.exit(0). Any exception
     * on the way is printed.
     */
    @Override
    public void onSafeDestroy(){
        try {
        	Log.e("onDestroy_try", "onDestroy_try:XHmainactivity ");
            super.onSafeDestroy();
            // 释放地图中的资源
            releaseMapResources();
            System.exit(0);
            MapzoneApplication.getInstance().shutdownApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In mode 2, replaces entries 0 to 4 of the tab classes, titles and icons and shows the phone
     * button, whose click starts SOS. It also sets the tab host background and hides the top line
     * and title bars. It has to run before initView, because initTabs reads the arrays.
     */
    public void initLaunchMode() {
        // 更改底部按钮
        if (LaunchConfig.mode == 2) {
            this.tabClasses[0] = com.zallabex.zmnmodule.activity.address.HomeFragment.class;
            this.tabClasses[1] = com.zallabex.zmnmodule.activity.address.RecordFragment.class;
            this.tabClasses[2] = EmptyFragment.class;
            this.tabClasses[3] = com.zallabex.zmnmodule.activity.address.AddressListFragment.class;
            this.tabClasses[4] = com.zallabex.zmnmodule.activity.address.SettingFragment.class;
            this.tabTitles[0] = "首页";
            this.tabTitles[1] = "事件上报";
            this.tabTitles[2] = "巡护";
            this.tabTitles[3] = "通信录";
            this.tabTitles[4] = "我的";
            this.tabIcons[0] = R.drawable.xh_cd_main_tab_record_btn;
            this.tabIcons[1] = R.drawable.xh_cd_main_tab_collect_btn;
            this.tabIcons[2] = R.drawable.xh_cd_main_tab_map_btn;
            this.tabIcons[3] = R.drawable.xh_cd_main_tab_address_btn;
            this.tabIcons[4] = R.drawable.xh_cd_main_tab_me_btn;

            ImageButton mapPhoneBtn = (ImageButton)findViewById(R.id.iv_map_phone);
            mapPhoneBtn.setVisibility(View.VISIBLE);
            mapPhoneBtn.setOnClickListener(this);

            this.findViewById(R.id.xh_main_tab_host).setBackgroundResource(R.drawable.ic_main_bottom_bg);
            this.findViewById(R.id.xh_main_tab_host_topline).setVisibility(View.GONE);
            this.findViewById(R.id.tv_translucent_head_title).setVisibility(View.GONE);
            this.findViewById(R.id.xh_main_title_rl).setVisibility(View.GONE);
        }
    }

    /**
     * Adds one tab per tabClasses entry, then installs the tab-change listener. In mode 1, index 2
     * gets the tag 添加 and an indicator whose click opens AddPopupWindow anchored at the root view
     * of the current tab's indicator.
     */
    @SuppressLint({"Recycle"})
    public void initTabs() {
        for (int index = 0; index < this.tabClasses.length; ++index) {
            TabHost.TabSpec tab = null;
            if (index == 2 && LaunchConfig.mode == 1) {
                View view = this.inflater.inflate(R.layout.xh_activit_main_tab_item_view_add, null);
                tab = this.tabHost.newTabSpec("添加").setIndicator(view);
                this.tabHost.addTab(tab, this.tabClasses[index], null);
                view.setOnClickListener(v -> new AddPopupWindow(this, XHMainActivity.this.tabHost.getCurrentTabView().getRootView()).show());
            } else {
                View view = this.createTabView(index);
                final int tabIndex = index;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (tabIndex) {
                            case 0:
                                XHMainActivity.this.tabContent.setVisibility(View.GONE);
                                break;
                            default:
                                XHMainActivity.this.tabContent.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
                // The tag is the title, so the listener below sees values such as 地图 or 通信录 in its
                // string argument.
                tab = this.tabHost.newTabSpec(this.tabTitles[index]).setIndicator(view);
                this.tabHost.addTab(tab, this.tabClasses[index], null);
            }
        }

        // Keyed by tab tag. It first hides addressHint and ends by putting the tag in titleText.
        // In mode 2, 巡护 shows the map without SOS and stops navigation when ISOPENNAVIGATION is
        // set. In mode 1, 地图 does the same but shows SOS. Other tags show tab content, hide the
        // map, SOS and address icon, and close TrackInfoWindow; 通信录 also shows addressHint.
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String s) {
                XHMainActivity.this.addressHint.setVisibility(View.GONE);
                if(LaunchConfig.mode==2){
                	// In mode 2 the title bars are hidden for 首页, 事件上报 and 我的 and shown for every
                	// other tag.
                	if (s.equals("首页") || s.equals("事件上报") || s.equals("我的")) {
                		XHMainActivity.this.findViewById(R.id.tv_translucent_head_title).setVisibility(View.GONE);
	                	XHMainActivity.this.findViewById(R.id.xh_main_title_rl).setVisibility(View.GONE);
                	} else {
                		XHMainActivity.this.findViewById(R.id.tv_translucent_head_title).setVisibility(View.VISIBLE);
	                	XHMainActivity.this.findViewById(R.id.xh_main_title_rl).setVisibility(View.VISIBLE);
                	}
                    if(s.equals("巡护")){		//点击巡护按钮
                        XHMainActivity.this.centerContent.setVisibility(View.VISIBLE);
                        XHMainActivity.this.sosButton.setVisibility(View.GONE);
                        XHMainActivity.this.tabContent.setVisibility(View.GONE);
                        if (AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false) &&
                                ProjectFileUtils.getInstance() != null) {
                            ProjectFileUtils.getInstance().stopNavigation();
                        }
                        XHMainActivity.this.refreshTrackButtons();
                    }else{
                        XHMainActivity.this.centerContent.setVisibility(View.GONE);
	                    XHMainActivity.this.sosButton.setVisibility(View.GONE);
                        XHMainActivity.this.tabContent.setVisibility(View.VISIBLE);
                        XHMainActivity.this.addressIcon.setVisibility(View.INVISIBLE);
                        TrackInfoWindow.getInstance().dismiss();
                        if(s.equals("通信录")){
                        	XHMainActivity.this.addressHint.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(LaunchConfig.mode==1){
                    if(s.equals("地图")){
                        XHMainActivity.this.centerContent.setVisibility(View.VISIBLE);
                        XHMainActivity.this.sosButton.setVisibility(View.VISIBLE);
                        XHMainActivity.this.tabContent.setVisibility(View.GONE);
                        if (AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false) &&
                                ProjectFileUtils.getInstance() != null) {
                            ProjectFileUtils.getInstance().stopNavigation();
                        }
                        XHMainActivity.this.refreshTrackButtons();
                    }else{
                        XHMainActivity.this.centerContent.setVisibility(View.GONE);
                        XHMainActivity.this.sosButton.setVisibility(View.GONE);
                        XHMainActivity.this.tabContent.setVisibility(View.VISIBLE);
                        XHMainActivity.this.addressIcon.setVisibility(View.INVISIBLE);
                        TrackInfoWindow.getInstance().dismiss();
                        if(s.equals("通信录")){
                        	XHMainActivity.this.addressHint.setVisibility(View.VISIBLE);
                        }
                    }
                }
                XHMainActivity.this.titleText.setText(s);
            }
        });
    }

    /**
     * Dispatches clicks by view id; each branch below handles one control or a group of controls
     * that share an action.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.xh_map_start_track_img) {
            // The track database gets this page as its context before either start path runs.
            TrackManager.getInstance().trackDataBase.setContext(context);
            if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 0) {
                RunLogger.log("轨迹：" + TimeStamper.getInstance().formatTimestamp()+"手机巡护模式，点击开始巡护");
                this.startTrackWithGnssCheck();
            } else {
                RunLogger.log("轨迹：" + TimeStamper.getInstance().formatTimestamp()+"巡护卡巡护模式，点击开始巡护");
                // Card mode turns the fixed end time and the tracking flag off before the
                // connection is checked; startTrackService sets tracking back to true when the
                // card patrol starts.
                TrackManager.getInstance().setFixedEndTime(false);
                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(false, this.homeFragment);
                this.startPatrolTrack();
            }
        } else if (id == R.id.main_map_stop_track_btn_rl || id == R.id.xh_map_stop_track_small_ll || id == R.id.xh_map_stop_track_small_img) {
            // Stopping needs a second confirmation. Phone mode ends at once (status 2, pattern 3,
            // closeTrackService); card mode goes through stopPatrolTrack so the card's track is
            // synced first.
            DialogHelper.getInstance().showConfirmDialog(this.context, this.getString(cn.dradavo.mapzone.R.string.app_name), "确认结束巡护吗？请点击再次确认", "确认", new ClickListener() {
                @Override
                public void onDialogClick(DialogInterface dialog, int which) throws Exception {
                    dialog.dismiss();
                    if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 0) {
                        RunLogger.log("轨迹：" + TimeStamper.getInstance().formatTimestamp()+"关闭手机轨迹巡护");
                        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(2);
                        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(3, XHMainActivity.this.homeFragment);
                        XHMainActivity.this.closeTrackService();
                    } else {
                        RunLogger.log("轨迹：" + TimeStamper.getInstance().formatTimestamp()+"关闭巡护卡轨迹巡护");
                        XHMainActivity.this.stopPatrolTrack();
                    }
                }
            },"取消",new ClickListener() {
                @Override
                public void onDialogClick(DialogInterface dialog, int which) throws Exception {
                }
        	},true);
        } else if (id == R.id.xh_action_bar_back_img) {
            this.hideEventMapPage();
        } else if (id == R.id.xh_main_page_sos_btn) {
            SosCallHelper.startSos(this);
        } else if (id == R.id.kuaijietuceng) {
        	// Each click builds a new ShortcutToolbar; the dismiss listener clears the field
        	// again.
        	this.quickLayerPopup = new ShortcutToolbar(this, this.getMapControl());
        	this.quickLayerPopup.show4();
        	this.quickLayerPopup.setDismissListener(() -> XHMainActivity.this.quickLayerPopup = null);
        } else if (id == R.id.btn_i_select_detail_main_activity) {
            MapCommandHelper.selectAndOpen(this);
        } else if (id == R.id.fuzzy_search_bt) {
            this.openActivity(QueryActivity.class);
        } else if (id == cn.dradavo.mapzone.R.id.zoom_out_main_activity) {
            this.reportMessage("点击缩小");
            this.getMapControl().zoomOut();
            // While aggregated team positions are visible, a zoom also schedules a team location
            // refresh so the grouping matches the new scale.
            if (AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false)) {
                TeamLocationRefresher.getInstance(this).scheduleRefresh();
            }
        } else if (id == cn.dradavo.mapzone.R.id.zoom_in_main_activity) {
            this.reportMessage("点击放大");
            this.getMapControl().zoomIn();
            if (AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false)) {
                TeamLocationRefresher.getInstance(this).scheduleRefresh();
            }
        } else if (id == R.id.xh_address) {
            // showAddressTab switches to the address list; the icon is hidden because the tab is
            // now showing.
            this.showAddressTab();
            this.addressIcon.setVisibility(View.INVISIBLE);
        } else if (id == R.id.ll_main_map_gps_satellite|| id == R.id.tv_main_map_gps
                || id==R.id.img_main_map_gps_satellite || id == R.id.tv_main_map_gps_satellite_count
                || id == R.id.tv_main_map_gps_accuracy) {
            GpsStatusHelper.openGpsStatus(this);
        } else if (id == R.id.fl_img_main_gps_question || id == R.id.img_main_gps_question || id == R.id.tv_main_map_gps_remind_message) {
            this.startActivity(new Intent(this.context, GpsLocatingRuleActivity.class));
        } else if (id == R.id.address_wenhao) {
            this.openActivity(CallPhoneExplainActivity.class);
        } else if (id == R.id.xh_main_map_event_edit_clear_img) {
            this.geometryEditPanel.confirmDiscard();
        } else if (id == R.id.xh_main_map_event_edit_center_point_img) {
            this.geometryEditPanel.startCenterPoint();
        } else if (id == R.id.xh_main_map_event_edit_finish_img) {
            this.geometryEditPanel.finishSketch();
        } else if (id == R.id.btn_delete_main_activity) {
            this.geometryEditPanel.confirmDelete();
        } else if (id == R.id.bt_blueth_connect) {
        } else if (id == R.id.query_state) {
            // Asks for a number in a numeric field and passes it to PatrolCardModel.hasState on
            // 确认; empty input closes without a call.
            final EditText intervalInput = new EditText(this);
            intervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("输入定位频率(s)").setView(intervalInput).setNegativeButton("取消", null);
            builder.setPositiveButton("确认", (dialog, which) -> {
                if (TextUtils.isEmpty(intervalInput.getText().toString())) {
                    return;
                }
                PatrolCardModel.getInstance().hasState(Integer.valueOf(intervalInput.getText().toString()).intValue());
            });
            builder.show();
        } else if (id == R.id.electric_quantity) {
            PatrolCardModel.getInstance().release();
        } else if (id == R.id.get_all_location) {
        } else if (id == R.id.delete_all_location) {
            PatrolCardModel.getInstance().isScanning();
        } else if (id == R.id.get_location_frequency) {
            PatrolCardModel.getInstance().isConnected();
        } else if (id == R.id.get_residual_space) {
            PatrolCardModel.getInstance().isReady();
        } else if (id == R.id.ll_blueth_connect_code) {
            // When Bluetooth is off, enable() is requested and nothing else happens. When it is
            // on, the barcode scanner opens with the listed formats under request code 0.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                adapter.enable();
            } else {
                Intent scanIntent = new Intent(this, CaptureActivity.class);
                scanIntent.setAction("com.google.zxing.client.android.SCAN");
                scanIntent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,RSS_14,RSS_EXPANDED");
                this.startActivityForResult(scanIntent, 0);
            }
        } else if (id == R.id.iv_bluetooth_connect_state) {
            // Toggles the Bluetooth info panel; opening it also calls PatrolCardModel.release.
            if (this.bluetoothInfoLayout.isShown()) {
                this.bluetoothInfoLayout.setVisibility(View.GONE);
            } else {
                this.bluetoothInfoLayout.setVisibility(View.VISIBLE);
                PatrolCardModel.getInstance().release();
            }
        } else if (id == R.id.white_list_setting_hint) {
    		// Opens XhKeepBackgroundActivity and hides the hint; closeTrackService also hides it.
    		Intent intent = new Intent();
    		intent.setClass(XHMainActivity.this, com.zallabex.zmnmodule.activity.XhKeepBackgroundActivity.class);
    		this.startActivity(intent);
            whiteListHint.setVisibility(View.GONE);
        } else if (id == R.id.iv_map_phone) {
            SosCallHelper.startSos(this);
        }
    }

    // 显示同步进度，超时未开始则结束同步
    public void showProcessHint(String hint) {
        // The window ignores touches while
        // the sync overlay is up. Every path that hides the overlay must go through
        // hideProcessHint, which clears the flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Progress starts at 0 because the timeout treats a progress still at 0 as a sync that
        // never began.
        this.processBar.setProgress(0);
        this.processHint.setText(hint);
        this.processLayout.setVisibility(View.VISIBLE);
        // After 15000 ms, if progress is still 0, the overlay is removed and patrolCallback gets a
        // null list with false. Each call replaces processTimeoutRunnable, so hideProcessHint
        // cancels only the latest timeout.
        this.delayHandler.postDelayed(this.processTimeoutRunnable = () -> {
            if (XHMainActivity.this.processBar.getProgress() == 0) {
                XHMainActivity.this.hideProcessHint();
                XHMainActivity.this.patrolCallback.onListUpdated(null, false);
            }
        }, 15000L);

    }

    /**
     * With GPS off, the view shows zero satellites, zero accuracy and signal level 1.
     */
    @Override
    public void onProviderDisabled(String provider) {
        super.onProviderDisabled(provider);
        Log.e("GPS状态", "GPS被关闭...");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "GPS状态,GPS被关闭...");
        this.gpsStatusView.updateSignal(0, 0);
        this.gpsStatusView.setAccuracy(0);
        this.gpsStatusView.updateGpsMessage(new SignalLevel(1));
    }


    /**
     * With GPS on again, the message returns to level 21, the same level getGpsMode gives by
     * default.
     */
    @Override
    public void onProviderEnabled(String provider) {
        super.onProviderEnabled(provider);
        Log.e("GPS状态", "GPS被打开...");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "GPS状态,GPS被打开...");
        this.gpsStatusView.updateGpsMessage(new SignalLevel(21));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Passes straight to super; the two-argument hook further up is the one that saves
        // nothing.
        super.onSaveInstanceState(outState);
    }

    /**
     * Continues a phone patrol. When there is a last record, pattern 2 is set and its creation
     * time becomes TRACKCREATETIME, with TRACKISOPEN true, and the track tag. Status 1, the timer
     * and the track line are set whether or not a record exists.
     */
    @Override
    public void continuePhoneTrack() {
        super.continuePhoneTrack();
        TrackRecord lastRecord = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getLastTrack();
        if (lastRecord != null) {
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(2, this.homeFragment);
            RunLogger.log("手机继续巡护初始化轨迹值为最后一条轨迹的" + lastRecord.getCreateTime());
            String trackCreateTime = lastRecord.getCreateTime();
            AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
            AppSettings.getInstance().setString("TRACKCREATETIME", trackCreateTime);
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackTag(trackCreateTime);
        }

        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(1);
        this.trackRecordPanel.startTiming();
        refreshTrackLine();
    }


    /**
     * Tracking goes off and status becomes 1 before the result is read. Result 1 turns
     * auto-reconnect off; any other result shows a toast asking to wait while the card connects.
     */
    @Override
    public void continueCardTrack() {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(false, this.homeFragment);
        final int connectResult = CardBindingManager.getInstance().prepareBluetooth(this);
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(1);
        if (connectResult == 1) {
            PatrolCardModel.getInstance().setAutoReconnect(false);
        } else {
            ToastUtils.showToast(context, "巡护卡连接中，请等待");
        }
    }

    /**
     * Sketch layout, the counterpart of showMapMode. It hides the map chrome, shows the delete
     * button and edit bar, and ends with buildToolbarButtons, which replaces sketchTool.
     */
    @Override
    public void showSketchMode() {
        this.topAreaLayout.setVisibility(View.GONE);
        this.topBarView.setVisibility(View.GONE);
        this.trackStartLayout.setVisibility(View.GONE);
        this.scaleLayout.setVisibility(View.INVISIBLE);
        MainActivity.zoomInButton.setVisibility(View.INVISIBLE);
        MainActivity.zoomOutButton.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        this.eventDetailLayout.setVisibility(View.GONE);
        this.eventEditLayout.setVisibility(View.VISIBLE);
        this.eventPointInputLayout.setVisibility(View.GONE);
        this.buildToolbarButtons();
    }

    @Override
    public void onTrackReset() {
    }

    /** The card's patrol has started: its track service runs and the page shows the patrol as startTrackService does. */
    @Override
    public void startTrackCardService() {
        // The card service starts first, then this class's startTrackService sets up the same
        // patrol display as any started track.
        super.startTrackCardService();
        startTrackService();
    }

    /**
     * Sets pattern 1, refreshes the GPS view, logs the app and device details, and refreshes track
     * status and line. It copies the track style from getMapControl's map into mapControl2's style
     * manager and starts the timer. After one second the tag is set from the database's creation
     * time; the uploader registers and the satellite check is posted.
     */
    @Override
    public void startTrackService() {
        super.startTrackService();
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(1, this.homeFragment);
        this.gpsLocationView.refresh();
        String appFlag = this.getString(R.string.app_name) + ";  " + "巡护版本" + this.getString(R.string.app_version) + ";   " + "系统版本号" + Build.VERSION.RELEASE + ";   " + "手机型号" + Build.MODEL + "';  " + "手机设备名" + Build.DEVICE;
        RunLogger.log("轨迹：" + appFlag);
        this.refreshTrackStatus();
        this.refreshTrackLine();
        this.mapControl2.getGeoMap().getStyleManager().setTrackStyle(getMapControl().getGeoMap().getTrackStyle());
        // The tag is cleared first so no old tag stays in use during the one-second wait before
        // the database value is read.
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackTag("");
        this.trackRecordPanel.startTiming();
        this.coordinateTopView.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String trackCreateTime = TrackManager.getInstance().trackDataBase.getTrackCreateTime();
				Log.i("time......", "run: " + trackCreateTime);
				com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackTag(trackCreateTime);
				RunLogger.log("startTrackService postDelayed：" + System.currentTimeMillis());
			}
		}, 1000L);

        LocationUploader.getInstance().register();
        this.mapStatusPanel.setPatrolState(true);
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(true, this.homeFragment);
        // The runnable is kept in satelliteTimeoutRunnable so closeTrackService can remove it from
        // mainHandler; 300000 ms is five minutes.
        this.mainHandler.postDelayed(this.satelliteTimeoutRunnable = () -> XHMainActivity.this.showSatelliteTimeoutDialog(), 300000L);

    }

    /**
     * Phone patrol start, which needs GNSS on; otherwise only a message shows. It sets pattern 2
     * and status 1, refreshes the controls, starts the timer and the track line, and centres on
     * the cached fix. 1500 ms later the database creation time becomes the tag and is saved with
     * TRACKISOPEN true.
     */
    @Override
    public void startTrackWithGnssCheck() {
        if (!this.isGpsEnabled(this.context)) {
            DialogHelper.showMessage(this.context, "需要打开GNSS定位");
        } else {
            super.startTrackWithGnssCheck();
            String appFlag = this.getString(R.string.app_name) + ";  " + "巡护版本" + this.getString(R.string.app_version) + ";   " + "系统版本号" + Build.VERSION.RELEASE + ";   " + "手机型号" + Build.MODEL + "';  " + "手机设备名" + Build.DEVICE;
            RunLogger.log("轨迹：" + appFlag);
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(2, this.homeFragment);
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(1);
            this.refreshTrackStatus();
            this.trackRecordPanel.startTiming();
            this.refreshTrackLine();
            double longitude = LocationCache.getInstance().getLongitude();
            double latitude = LocationCache.getInstance().getLatitude();
            // Both coordinates must be positive here, while locateToLastPoint accepts either; a
            // cache of 0, 0 leaves the map where it is.
            if (longitude > 0.0 && latitude > 0.0) {
                getMapControl().centerOn(longitude, latitude);
                getMapControl().setMapScale(this.eventMapHelper.getMapScale());
                getMapControl().refreshMap();
            }
            this.coordinateTopView.postDelayed(new Runnable() {
	 			@Override
	 			public void run() {
	 				final String trackCreateTime = TrackManager.getInstance().trackDataBase.getTrackCreateTime();
		             com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackTag(trackCreateTime);
		             AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
		             AppSettings.getInstance().setString("TRACKCREATETIME", trackCreateTime);
		             RunLogger.log("TrackStartAndEnd" + trackCreateTime);
	 			}
 			}, 1500L);
            LocationUploader.getInstance().register();
        }
    }

    /**
     * Only in card mode (setting pattern 1): downloads the OTA info text and refreshes the card
     * connection state.
     */
    public void downloadOtaInfo() {
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 1) {
	    	DownloadUtil.downOtaInfoText(this, null);
	    	this.updatePatrolConnectState();
        }
    }

    /**
     * Selects tab 2, shows the address layout, and puts a new AddressListFragment into
     * realtabcontent. commitAllowingStateLoss lets the commit go through even after state was
     * saved, at the price of losing it if the page is recreated.
     */
    public void showAddressTab() {
        this.tabHost.setCurrentTab(2);
        this.centerContent.setVisibility(View.GONE);
        this.sosButton.setVisibility(View.GONE);
        this.tabContent.setVisibility(View.VISIBLE);
        this.addressHint.setVisibility(View.VISIBLE);
        this.titleText.setText("通讯录");

        AddressListFragment addressListFragment = AddressListFragment.newInstance();
        FragmentTransaction bt = getSupportFragmentManager().beginTransaction();

        bt.replace(R.id.realtabcontent, addressListFragment);
        bt.commitAllowingStateLoss();
    }

    /**
     * Hides the whitelist hint, closes the service through super, and zeroes the panel's signal.
     * It also redraws the GPS message, stops the record panel, unregisters the uploader and
     * removes the pending satellite runnable. The null checks let it run before onInitialize has
     * built the panels.
     */
    @Override
    public void closeTrackService() {
        if (null != this.whiteListHint)
            this.whiteListHint.setVisibility(View.GONE);
        RunLogger.log("closeTrackService1");
        super.closeTrackService();

        if (null != this.mapStatusPanel) {
            this.mapStatusPanel.setSignal(0, 0, false);
        }
        if (this.gpsStatusView != null) {
            this.gpsStatusView.updateGpsMessage(new SignalLevel(this.getGpsMode()));
        }
        RunLogger.log("closeTrackService2");
        if (this.trackRecordPanel != null) {
            this.trackRecordPanel.stopTracking();
        }
        RunLogger.log("closeTrackService3");
        LocationUploader.getInstance().unregister();
        RunLogger.log("closeTrackService 結束");

        if (this.satelliteTimeoutRunnable != null) {
            this.mainHandler.removeCallbacks(this.satelliteTimeoutRunnable);
        }
    }

    /**
     * First press sets exitPending, shows 再按一次退出 and schedules the reset 3000 ms later. A second
     * press while the flag is still set calls stopTrackAndExit.
     */
    @Override
    public void confirmExit() {
        if (!BaseMainActivity.exitPending) {
        	BaseMainActivity.exitPending = true;
            Toast.makeText(getApplicationContext(), "再按一次退出" + AppConfig.appName, Toast.LENGTH_SHORT).show();
            this.safeHandler.sendEmptyMessageDelayed(0, 3000L);
        } else {
            stopTrackAndExit();
        }
    }

    /**
     * Sets status 2 and stops NoticeLoop. It clears the teammate and aggregation visibility flags
     * and the selected org, finishes every activity and releases ConfigManager, then resets the
     * track singleton. onBeforeExit and onSafeDestroy run last, and the latter ends the process.
     */
    public void stopTrackAndExit() {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(2);
        NoticeLoop.stop();
        AppSettings.getInstance().setBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        AppSettings.getInstance().setBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        AppSettings.getInstance().setString("address_org_list_select_item", "");
        AppActivityManager.getInstance().finishAll(this);
        ConfigManager.getInstance().release();
        TrackManager.getInstance().resetTrack();
        onBeforeExit(true);
        onSafeDestroy();
    }

    /**
     * From API 21 (LOLLIPOP) onward, location work runs through MyJobService. On older versions
     * this page starts and binds ZmnLocationService itself.
     */
    @Override
    public void bindLocationService(boolean ifShowTip) {
        super.bindLocationService(ifShowTip);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent startIntent = new Intent(this, MyJobService.class);
            this.startService(startIntent);
        } else {
            this.initLocationService(ifShowTip);
        }
    }

    @Override
    public void keepTracking(boolean showTip) {
        super.keepTracking(showTip);
    }

    /**
     * When the service is already connected, only serviceStarted is set. Otherwise the connection
     * is created and, once per serviceStarted, the service is both started and bound. Starting it
     * as well as binding keeps it running after an unbind. On connect it stores the service and,
     * with fine location granted, registers GPS status and location listeners.
     */
    public void initLocationService(boolean ifShowTip) {
        if (this.zmnLocationService != null) {
            this.serviceStarted = true;
            return;
        }
        this.conn = new ServiceConnection() {
            @SuppressLint({"MissingPermission"})
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                XHMainActivity.this.boundService = (LocalBinder) service;
                XHMainActivity.this.zmnLocationService = (ZmnLocationService) XHMainActivity.this.boundService.getService();
                // Without ACCESS_FINE_LOCATION the binder and service are kept but no listener is
                // added, so no locations or status reach this page.
                if (androidx.core.content.ContextCompat.checkSelfPermission(XHMainActivity.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager = (LocationManager) XHMainActivity.this.getSystemService(Context.LOCATION_SERVICE);
                locationManager.addGpsStatusListener(XHMainActivity.this.zmnLocationService);
                XHMainActivity.this.zmnLocationService.addLocationListener(XHMainActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                XHMainActivity.this.zmnLocationService = null;
            }
        };
        if (!this.serviceStarted) {
            Intent startIntent = new Intent(this, ZmnLocationService.class);
            this.startService(startIntent);
            this.bindService(startIntent, this.conn, Context.BIND_AUTO_CREATE);
            this.serviceStarted = true;
        }
    }

    /**
     * A request code equal to ActivityTransition.maxCount means the card binding finished: card
     * mode 1 is set, the flow flag is cleared, and the panel shows 正在连接. The callback is then
     * re-registered and the connection state refreshed. Any other code with data sends the chosen
     * file's SHA-256 digest and path to the card.
     */
    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        if (requestCode == ActivityTransition.maxCount) {
            ModeManager.getInstance().setMode(1);
            CardBindingState.getInstance().setFlowStarted(false);
            this.mapStatusPanel.setConnectState(2, "正在连接 " + CardBindingState.getInstance().getBluetoothMacInfo(context));
            bindPatrolCallback();
            updatePatrolConnectState();
        } else {
            if (data == null) {
                return;
            }
            String path = data.getData().getPath();
            byte[] sha256 = ByteUtils.sha256File(path);
            PatrolCardModel.getInstance().sendData(sha256, path);
        }
    }

    /**
     * A connected card gets tracking off and status 2, then auto-reconnect off when
     * prepareBluetooth returns 1, or a toast asking to wait. Without a connection a dialog warns
     * that force-ending loses the track. The dialog_sure button force-ends exactly as
     * finishCardTrack's 强制结束 does; any other button keeps tracking with the tip shown.
     */
    @Override
    public void onStopTrack(boolean connected) {
        if (connected) {
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(false, this.homeFragment);
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackStatus(2);
            if (CardBindingManager.getInstance().prepareBluetooth(this) == 1) {
                PatrolCardModel.getInstance().setAutoReconnect(false);
            } else {
                ToastUtils.showToast(context, "正在连接巡护卡，请等待");
            }
        } else {
            DialogHelper.SafeClickListener listener = new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) throws Exception {
                    if (v.getId() == cn.dradavo.mapzone.R.id.dialog_sure) {
                        XHMainActivity activity = XHMainActivity.this;
                        activity.cardTrackPending = false;
                        activity.closeOtherActivities();
                        TrackManager.getInstance();
                        TrackRecorder.instance = null;
                        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackPattern(3, XHMainActivity.this.homeFragment);
                        dialog.dismiss();
                    } else {
                        XHMainActivity.this.keepTracking(true);
                    }
                }
            };
            DialogHelper.getInstance();
            DialogHelper.showMessageWithButtons(context, getString(cn.dradavo.mapzone.R.string.app_name), "强制结束将会导致轨迹丢失", "返回", "确认结束", listener);
        }
    }

    /**
     * New state 5, 7 or 12 hides the tab bar; other non-zero states leave it. State 0 runs
     * mapStateHandler's callback when one is set and shows the tab bar unless the event map page
     * is shown.
     */
    @Override
    public void onStateChanged(int oldState, int newState) {
        Log.i("执行onStateChange", "状态oldStae：" + oldState + "   newState: " + newState);
        super.onStateChanged(oldState, newState);
        if (newState != 0) {
            if (newState == 5 || newState == 7 || newState == 12) {
                this.tabHost.setVisibility(View.GONE);
            }
        } else {
            if (BaseMainActivity.mapStateHandler.getCallback() != null) {
                BaseMainActivity.mapStateHandler.invoke(this);
            }
            if (!this.eventMapHelper.isShown()) {
                this.tabHost.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows or hides the error message. Without that view in the layout, the call does nothing.
     */
    public void setGuanHuQuErrorVisible(boolean visible) {
        TextView errorMsg = this.guanHuQuErrorMsg;
        if (errorMsg != null) {
            errorMsg.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * XIAN picks a polyline sketch and DIAN a point sketch, whose point listener opens the panel's
     * editor with an empty value. Any other type, including null, picks a polygon. The tool is
     * then configured and installed as the map tool with a new SketchHandler.
     */
    private void setupSketchTool(String type) {
        SketchType sketchType = SketchType.SketchSimplePolygon;
        if ("XIAN".equalsIgnoreCase(type)) {
            sketchType = SketchType.SketchSimplePolyline;
        } else if ("DIAN".equalsIgnoreCase(type)) {
            sketchType = SketchType.SketchSimplePoint;
            this.sketchTool.setPointListener(new SketchTool.SketchPointListener() {
                @Override
                public boolean onPoint(GeoPoint point) {
                    XHMainActivity.this.geometryEditPanel.showEditor("");
                    return false;
                }
            });
        }
        // Reuses the last MeasureLayer already on the map. A new layer is added and registered for
        // touches only when none exists, so repeated calls never stack sketch layers.
        MeasureLayer sketchLayer = null;
        for (GeoLayer layer : this.mapControl2.getGeoMap().getLayers()) {
            if (layer instanceof MeasureLayer) {
                sketchLayer = (MeasureLayer) layer;
            }
        }
        if (sketchLayer == null) {
            sketchLayer = new MeasureLayer(this);
            this.mapControl2.getGeoMap().addLayer(sketchLayer);
            this.mapControl2.addTouchListener((MapTouchListener) sketchLayer);
        }
        AppSettings settings = AppSettings.getInstance();
        // Distance and time thresholds come from the distancespace and timespace settings, 3.0 and
        // 0.1 by default.
        this.sketchTool.setDistanceThreshold(settings.getFloat("distancespace", 3.0F));
        this.sketchTool.setTimeThreshold(settings.getFloat("timespace", 0.1F));
        // Points are cleared before the tool becomes the map tool, so the new sketch starts empty.
        // The freehand command runs only after setSketchHandler, when the handler is attached to
        // receive its output.
        this.sketchTool.handleCommand("CommandClearPoints");
        this.mapControl2.setMapTool((MapTool) this.sketchTool);
        this.sketchHandler = new SketchHandler(this, sketchLayer, sketchType, this.drawToolController);
        this.sketchTool.setSketchHandler(this.sketchHandler);
        this.sketchTool.handleCommand("CommandFreehandPoint");
        this.geometryEditPanel.setCommandDispatcher(this.sketchTool);
    }

    @Override
    protected void onNewIntentReceived(Intent intent) throws Exception {
        super.onNewIntentReceived(intent);
        // An intent held in MapPageStore takes the place of the delivered one.
        Intent pendingIntent = MapPageStore.getInstance(context).getIntent();
        if (pendingIntent != null) {
            intent = pendingIntent;
        }
        Log.d(LogTag.TAG, "重新启动首页,onNewIntent_try..intent-> " + intent + " isUseEventMapPage-->" + this.useEventMapPage);
        // With PAGE_FOR_MAP the helper decides whether to show the event page, and the layout
        // follows isShown; without it, the plain map layout is used.
        if (intent != null && intent.hasExtra("PAGE_FOR_MAP")) {
            this.functionTitle.setVisibility(View.VISIBLE);
            this.eventMapHelper.showFromIntent(intent, this.actionBarTitle);
            this.useEventMapPage = this.eventMapHelper.isShown();
            if (this.useEventMapPage) {
                this.showEventMapLayout();
            } else {
                this.showMapMode();
            }
            return;
        }
        this.showMapMode();
    }

    @Override
    public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);

        // The cache is updated before the UI work so other readers see the new fix even if the
        // text update is still queued.
        this.updateLocationCache(location);

        this.gpsStatusView.setAccuracy((int) location.getAccuracy());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // alt holds the longitude; a fix with either coordinate at 0.0 leaves the
                // coordinate text unchanged.
                final double alt = location.getLongitude();
                final double lat = location.getLatitude();
				if (alt == 0.0 || lat == 0.0) {
					return;
				}
				// Constants.retryCount selects the text format: 2 and 3 go to formatDegrees with
				// that value, and anything else shows values rounded to three decimals.
				int format = Constants.retryCount;
				if (format == 2) {
				    XHMainActivity.this.lonLatText.setText(
				            "经度:" + CoordinateFormat.formatDegrees(alt, 2) + ",纬度:" + CoordinateFormat.formatDegrees(lat, 2));
				} else if (format == 3) {
				    XHMainActivity.this.lonLatText.setText(
				            "经度:" + CoordinateFormat.formatDegrees(alt, 3) + ",纬度:" + CoordinateFormat.formatDegrees(lat, 3));
				} else {
				    XHMainActivity.this.lonLatText.setText(
				            "经度:" + CoordinateFormat.roundThreeDecimals(alt) + ",纬度:" + CoordinateFormat.roundThreeDecimals(lat));
				}
			}
        });
        Log.e("GPS状态", location.getProvider() + "   location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
        // While no track is recording (status other than 1), a fix from the network provider sets
        // message level 23 and any other provider sets 22.
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() != 1) {
            if(location.getProvider().equals("network")) {
                this.gpsStatusView.updateGpsMessage(new SignalLevel(23));
            }else {
                this.gpsStatusView.updateGpsMessage(new SignalLevel(22));
            }
        }

        // 跨天检测
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() == 1) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String trackCreateTime = TrackManager.getInstance().trackDataBase.getTrackCreateTime();
                RunLogger.log("    trackCreateTime->" + trackCreateTime);
                if (trackCreateTime != null && !TextUtils.isEmpty(trackCreateTime) && location != null) {
                    // Characters 0 to 7 of the yyyyMMddHHmmss creation time give the day, and the
                    // fix time is formatted yyyyMMdd in the device's time zone. Any difference
                    // closes the track, so a patrol that runs past midnight ends at the first fix
                    // of the next day. Any exception is logged and tracking goes on.
                    String trackToday = trackCreateTime.substring(0, 8);
                    final long gpsTime = location.getTime();
                    RunLogger.log("gpsTime->" + gpsTime);
                    final String gpsTodayss = sdf.format(gpsTime);
                    RunLogger.log("gpsTime->" + gpsTodayss + "    trackCreateTime->" + trackToday);
                    if (!TextUtils.isEmpty(gpsTodayss) && !(trackToday.equals(gpsTodayss))) {
                        closeTrackService();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                RunLogger.log("跨天检测：" + exception.getMessage());
            }
        }
    }

    @Override
    public void onStatusUpdate(int satelliteNumber, int satelliteUsedInFixNumber) {
        super.onStatusUpdate(satelliteNumber, satelliteUsedInFixNumber);
        Log.e("GPS状态 获取卫星个数", "count:  " + satelliteNumber + " , used: " + satelliteUsedInFixNumber);
        // The satellite counts always reach the view. The message is redrawn only while no track
        // is recording, so a running patrol keeps its own message.
        this.gpsStatusView.updateSignal(satelliteNumber, satelliteUsedInFixNumber);
        if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() != 1) {
            this.gpsStatusView.updateGpsMessage(new SignalLevel(this.getGpsMode()));
        }
    }

    @Override
    public void onMapLoaded() {
        // An empty track list recentres through locateToLastPoint; otherwise the map centres on
        // the first track's envelope centre.
        ArrayList<FeatureRecord> list = (ArrayList<FeatureRecord>) this.getMapControl().getGeoMap().getTrackList();
        if (list.size() <= 0) {
            this.locateToLastPoint();
        } else {
            this.updateLocation(list.get(0));
        }
        // With EditConfig.mode 0, a point sketch left open applies its pending value once the map
        // has loaded.
        if (EditConfig.mode == 0) {
            this.finishSketchPoint();
        }
    }

    @SuppressLint({"WrongConstant"})
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        RunLogger.setDebug(true);
        // The order matters here. The launch mode rewrites the tab arrays that initView passes to
        // initTabs. initDataCallback must also create projectListener before that listener is
        // added to projectLoader below.
        this.initLaunchMode();
        Log.d(LogTag.TAG, "onCreate_try" + this.useEventMapPage);
        this.initView();
        this.initDataCallback();
        MainEventBus.getInstance().register(this);
        // the network monitor shows its forced-logout popup over the main page
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setContext(this);
        // The helper panels are built after initView because they take views found there;
        // geometryEditPanel must exist before any sketch method runs.
        this.trackRecordPanel = new TrackRecordPanel(this, this.timeSumChronometer, this.stopTrackStatusLayout, this.stopTrackLine, this.startTrackImage, this.distanceText);
        this.eventMapHelper = new EventMapHelper(this, this.tabHost, this.tabContent, this.centerContent, this.eventDetailLayout, this.startTrackImage);
        this.gpsStatusView = new GpsStatusView(this, this.gpsSatelliteImage, this.gpsSatelliteCountText, this.gpsAccuracyText, this.gpsRemindText);
        this.geometryEditPanel = new GeometryEditPanel(this, this.eventEditLayout, this.eventEditClearImage, this.eventEditCenterImage, this.eventEditFinishImage, this.eventPointInputLayout, this.eventPointAreaInput);
        this.mapStatusPanel = new MapStatusPanel(this);
        // bottomMenus is static, so 影像下载 is added only when missing to avoid a duplicate entry on
        // each start.
        if (!APPConfiguration.ShortCutLayer.bottomMenus.contains("影像下载")){
        	APPConfiguration.ShortCutLayer.bottomMenus.add("影像下载");
        }
        // Posted so the track state is restored and the menu frame hidden after the view has been
        // laid out.
        this.coordinateTopView.post(() -> {
            com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().restoreTrackState();
            XHMainActivity.this.coordinateTopView.findViewById(cn.dradavo.mapzone.R.id.fl_menu_main_activity).setVisibility(View.INVISIBLE);
        });
        this.projectLoader.addListener(this.projectListener);

        // With no user project file, the map recentres after 1000 ms; with one, onProjectOpened
        // handles the recentring.
        if (TextUtils.isEmpty(this.findUserFilePath())) {
            this.getMapControl().postDelayed(() -> XHMainActivity.this.locateToLastPoint(), 1000L);
        }
        addMapPanListener();
        this.trackChecker = new TrackChecker(this.context);
        TrackChecker checker = this.trackChecker;
        // The record panel listens to the TrackChecker before its check starts, so no result comes
        // before a listener exists.
        if(checker!=null){
            checker.setListener(this.trackRecordPanel);
            this.trackChecker.startCheck();
        }
        this.findViewById(R.id.ll_blueth_connect_code).setOnClickListener(this);
        bindPatrolCallback();
        Intent intent = this.getIntent();
        if(intent!=null){
            // remoteVersion defaults to -1 when the intent lacks it; the value goes straight to
            // checkLayerLimit.
            int remoteVersion = intent.getIntExtra("remoteVersion", -1);
            this.eventMapHelper.checkLayerLimit(remoteVersion);
        }
        this.saveUserInfo();

        // Sets the static overlay scale range for the map engine to 0.6 to 0.7.
        OverlayConfig.minScale = 0.6f;
        OverlayConfig.maxScale = 0.7f;

        // Without a network the map's layers are refreshed once after 1000 ms.
        if (!NetworkUtils.isNetworkAvailable()) {
            this.lonLatText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    XHMainActivity.this.mapControl2.getGeoMap().refreshLayers();
                }
            }, 1000L);
        }
        this.downloadOtaInfo();
        // User info is refreshed 10 s after start, after the other start-up work.
        this.trackStartLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserInfoManager.getInstance().refreshUserInfo();
            }
        }, 10000L);

        scheduleLastLoginPhone();
    }

    /**
     * Adds the fix to the track through TrackManager and saves the point only when
     * addLocationPoint returns one.
     */
    void handleTrackLocation(Location location, boolean shouldRecord) {
        Log.e("GPS状态", "TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
        TrackPoint trackpoint = TrackManager.getInstance().addLocationPoint(location);
        if (trackpoint != null) {
            TrackManager.getInstance().saveTrackPoint(trackpoint);
        }
    }

    @Override
    protected void onSafePause() throws Exception {
        super.onSafePause();
    }

    /**
     * On restart the status panel follows prepareBluetooth: 0 shows 正在连接, -2 shows 未连接, -4 shows
     * 等待连接 with the MAC info, and other results leave the text.
     */
    @Override
    protected void onSafeRestart() throws Exception{
    	super.onSafeRestart();
        int connectResult = CardBindingManager.getInstance().prepareBluetooth(this.context);
    	if(connectResult==0){
    		this.mapStatusPanel.setConnectState(2, "正在连接 " + CardBindingState.getInstance().getBluetoothMacInfo(this.context));
    	}else if(connectResult==-2){
    		this.mapStatusPanel.setConnectState(2, "未连接");
    	}else if(connectResult==-4){
    		this.mapStatusPanel.setConnectState(2, "等待连接 " + CardBindingState.getInstance().getBluetoothMacInfo(this.context));
    	}
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // The GPS message is redrawn on every resume, so turning GPS off or on in settings is seen
        // on return.
        this.refreshLocationState();
        Log.e("onResume_try", "onResume_try: ");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "onResume_try: ");
        // The track database gets this page's context again on each resume.
        TrackManager.getInstance().trackDataBase.setContext(context);
    }

	/**
	 * Stores both coordinates rounded to six decimals; for example 116.3974281 is stored as
	 * 116.397428. locateToLastPoint and startTrackWithGnssCheck read these values.
	 */
	public void updateLocationCache(Location location) {
        LocationCache.getInstance().setLongitude(CoordinateFormat.roundSixDecimals(location.getLongitude()));
        LocationCache.getInstance().setLatitude(CoordinateFormat.roundSixDecimals(location.getLatitude()));
    }

    /**
     * Width in pixels from the default display's metrics; the dialogs take nine tenths of it.
     */
    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public LayoutInflater inflater;

    /** After a logout the login screen takes the main page's place. */
    public void backToLogin() {
        startActivity(new Intent(this, XhLoginActivity.class));
        finish();
    }

    /**
     * The home fragment registers itself here; TrackManager calls pass it along so its list
     * follows the track state.
     */
    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    /** The patrol's tracking state, which the home page's list shows. */
    public void setTrackRecording(boolean recording) {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTracking(recording, this.homeFragment);
    }

    /** The title bar over the page (R.id.toolbar_activity_base when the layout has one). */
    public View topBarView;

    /**
     * topBarView is looked up on first use; when the layout has no toolbar_activity_base, the call
     * does nothing.
     */
    public void setToolbarVisible(boolean visible) {
        if (this.topBarView == null) {
            this.topBarView = this.findViewById(R.id.toolbar_activity_base);
        }
        if (this.topBarView != null) {
            this.topBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Centres the map on the feature (a track picked on the map). */
    public void updateLocation(FeatureRecord record) {
        // A record without geometry leaves the map unchanged.
        if (record.getGeometry() != null) {
            this.getMapControl().showPoint(record.getGeometry().getEnvelope().getCenter());
        }
    }

    /** On resume the GPS message shows whether the provider is on: 1 when it is off, else the last fix mode. */
    public void refreshLocationState() {
        if (this.gpsStatusView != null) {
            // isGpsEnabled decides between getGpsMode's level and level 1.
            this.gpsStatusView.updateGpsMessage(new SignalLevel(this.isGpsEnabled(this) ? this.getGpsMode() : 1));
        }
    }

    /**
     * The patrol page shows the map home's layout with the patrol views over it. The home's sidebar
     * form and the panels drawn over it go into the map tab's content, under the title bar and over
     * 开始巡护 and the home's bottom bars.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Only the base home layout is swapped for xh_activity_main_layout; any other layout id
        // passes through unchanged, and the method returns before moving panels.
        super.setContentView(layoutResID == cn.dradavo.mapzone.R.layout.activity_main_layout ? R.layout.xh_activity_main_layout : layoutResID);
        if (layoutResID != cn.dradavo.mapzone.R.layout.activity_main_layout) return;
        ViewGroup home = findViewById(R.id.fl_main_content_main_activity);
        ViewGroup center = findViewById(R.id.activity_main_layout_center_content);
        // The loop never advances its index, because removeViewAt shifts the remaining children
        // down. With the form's parent at index 3 of 6 children, the children at 3, 4 and 5 move
        // into center in that order, keeping their stacking order.
        for (int at = home.indexOfChild((View) findViewById(R.id.fl_layout_sidebar_form).getParent()); at < home.getChildCount(); ) {
            View panel = home.getChildAt(at);
            home.removeViewAt(at);
            center.addView(panel);
        }
    }
}
