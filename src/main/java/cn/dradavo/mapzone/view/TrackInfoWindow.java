/*
 * Runs a small top-right popup that shows navigation info and a live track recording with its
 * elapsed time and distance. setNavigationVisible, setTrack and onToggle set the isNavigation and
 * isTrack flags. updateVisibility turns those flags into layout visibility, starts or stops the
 * recording service and the one-second timer, and dismisses the popup when both flags are off. The
 * timer runs on its own thread and only sends messages to refreshHandler, which updates the text
 * views. Closing a track resets the UI and settings and stops the service. One second later
 * stopHandler runs saveTrackRecord, which reads the stored points and saves a track feature with
 * summary fields.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.TrackRecordActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.ToggleListener;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.geometry.mzPath;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.database.SqlDatabase;
import com.calvira.dradavo.database.SystemDbHelper;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;

import app.track.TrackManager;
import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrackInfoWindow extends PopupWindow implements ToggleListener {

    /**
     * Holds the most recently constructed window, set in the constructor; it is null until one is
     * built.
     */
    private static TrackInfoWindow instance;
    private BaseMainActivity activity;

    private View detailView;
    private TextView timeView;
    private TextView distanceView;
    private LinearLayout navigationLayout;
    private LinearLayout trackLayout;
    private LinearLayout detailLayout;
    private View closeButton;
    private View controlButton;
    private TextView toastView;
    private Timer timer;

    private boolean isNavigation = false;
    private boolean isTrack = false;

    /**
     * Holds the track's creation time as parsed by the timer, not a duration; elapsed time is
     * computed from it.
     */
    private long timeInMs = 0;
    /**
     * True while the detail rows are shown, and false while the tip text is shown instead.
     */
    private boolean details = true;

    /**
     * Captured in resetTrack; it is the key used to find the point rows and the track row in
     * saveTrackRecord.
     */
    private String createTime;
    /**
     * Interleaved longitude and latitude values of the last saved track.
     */
    private double[] xys;

    /**
     * Builds the content view with wrap-content size and passes itself to
     * MainPageStateBiz.addSelected.
     */
    public TrackInfoWindow(BaseMainActivity context) {
        instance = this;
        activity = context;
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(createContentView());
        MainPageStateBiz.getInstance().addSelected(this);
    }

    /**
     * Always stops the timer first. Returns false when there is no current track name. Also
     * returns false when the track has fewer than 3 points, and in that case deletes the track and
     * tells the user (for example, 2 points are discarded).
     */
    private boolean isTrack() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (TextUtils.isEmpty(TrackManager.getInstance().getCurrentTrackName())) {
            return false;
        }

        if (TrackManager.getInstance().getCurrentTrackPointCount() < 3) {
            TrackManager.getInstance().deleteCurrentTrack();
            DialogHelper.getInstance().showMessage(activity, "本次轨迹记录点过少，不做保存");
            return false;
        }

        return true;
    }

    private void stopTrack() {
        Intent intent = new Intent(activity, TrackService.class);
        activity.stopService(intent);
    }

    private void resetTrack() {
        // Clears the time and distance display, the TRACKISOPEN and TRACKCREATETIME settings and
        // the map's track status, then stops the service.
        timeView.setText("00:00:00");
        distanceView.setText("0");
        if(APPConfiguration.MainPager.isShowTrackButton) {
            activity.setTrackButtonVisibility(View.VISIBLE);
        }
        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
        AppSettings.getInstance().setString("TRACKCREATETIME", "");
        activity.getMapControl().setTrackStatus(false);
        activity.getMapControl().refresh();
        stopTrack();
        // createTime is read before the short-track check, which may delete the current track.
        createTime = TrackManager.getInstance().getCreateTime();
        // 停止计时，并丢弃点数过少的轨迹
        this.isTrack();
    }

    private View createContentView() {
        detailView = LayoutInflater.from(activity).inflate(R.layout.track_information_layout2, null);
        navigationLayout = detailView.findViewById(R.id.navigation_information_ll);// 导航显示
        trackLayout = detailView.findViewById(R.id.track_ll);// 轨迹显示
        detailLayout = detailView.findViewById(R.id.track_content_ll);// 轨迹信息

        distanceView = detailView.findViewById(R.id.track_distance);// 轨迹距离
        timeView = detailView.findViewById(R.id.track_time);// 记录时间
        toastView = detailView.findViewById(R.id.track_tips);// 提示
        closeButton = detailView.findViewById(R.id.close_track);// 关闭

        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                // setTrack(false) hides the track layout and cancels the timer, resetTrack stops
                // recording, and the save runs one second later through stopHandler.
                setTrack(false);
                resetTrack();
                stopHandler.sendEmptyMessageDelayed(1, 1000);
            }
        });

        controlButton = detailView.findViewById(R.id.track_info_popcontrol);// 控制
        controlButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                // Switches between the detail rows and the tip text.
                if (details) {
                    detailLayout.setVisibility(View.GONE);
                    toastView.setVisibility(View.VISIBLE);
                } else {
                    detailLayout.setVisibility(View.VISIBLE);
                    toastView.setVisibility(View.GONE);
                }
                details = !details;
            }
        });
        return detailView;
    }

    public static TrackInfoWindow getInstance() {
        return instance;
    }

    private void updateVisibility() {
        // The track part applies only when the track button is configured. startTimer replaces any
        // running timer, and startRecord starts the service only if it is not already running, so
        // repeated calls do not pile up.
        if (APPConfiguration.MainPager.isShowTrackButton) {
            if (isTrack) {
                trackLayout.setVisibility(View.VISIBLE);
                activity.setTrackButtonVisibility(View.INVISIBLE);
                startRecord();
                startTimer();
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                trackLayout.setVisibility(View.GONE);
                activity.setTrackButtonVisibility(View.VISIBLE);

                timeView.setText("00:00:00");
                distanceView.setText("0");
                if (APPConfiguration.MainPager.isShowTrackButton) {
                    activity.setTrackButtonVisibility(View.VISIBLE);
                }
            }
        }

        if (isNavigation) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }

        // The popup is dismissed once neither track nor navigation info is shown.
        if (!isTrack && !isNavigation) {
            if (this.isShowing()) {
                this.dismiss();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private SafeHandler refreshHandler = new SafeHandler(this.activity) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            // Elapsed time is the current time minus the creation time; for example, a track
            // created 90 000 ms ago passes 90000 to formatDuration.
            long creacteTime = System.currentTimeMillis();
            long fromTime = timeInMs;
            // 更新轨迹信息
            distanceView.setText(TrackManager.getInstance().getDistanceText());
            // 记录时间= 当前时间 - 创建时间
            timeView.setText(TrackRecordActivity.formatDuration(creacteTime - fromTime));
        }
    };

    @SuppressLint("HandlerLeak")
    private SafeHandler stopHandler = new SafeHandler(this.activity) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            saveTrackRecord();
        }
    };

    /**
     * Reads every trackPoint row for createTime and builds a text body with one "lon,lat,time"
     * line per point, plus a path from the same points. When the FS_TRACK_PL table is configured,
     * it saves a feature with user fields, start and end times, hours and distance.
     */
    private void saveTrackRecord() {
        List<GeoPoint> list = new ArrayList<>();
        AppSettings.getInstance().getMapLayerManager();
        SqlDatabase sqlDatabase = SystemDbHelper.getDatabase();
        if (sqlDatabase == null || !sqlDatabase.isOpen()) {
            sqlDatabase.open(new File(AppSettings.getInstance().getBaseDir() + "/system.db"));
        }
        // Without a captured creation time there is nothing to look up, so nothing is saved.
        if (TextUtils.isEmpty(createTime)) {
            return;
        }
        String time = createTime;
        Cursor cursor = sqlDatabase.query("trackPoint",
                new String[]{"point_id", "point_lon", "point_lat", "point_gpstime"}, "track_create_time=?", new String[]{time + ""});
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        if (cursor != null) {
            String content = "";

            try {
                while (cursor.moveToNext()) {
                    @SuppressLint("Range") double x = cursor.getDouble(cursor.getColumnIndex("point_lon"));
                    @SuppressLint("Range") double y = cursor.getDouble(cursor.getColumnIndex("point_lat"));
                    @SuppressLint("Range") String gpsTime = cursor.getString(cursor.getColumnIndex("point_gpstime"));
                    // Each point adds a line ending in \r\n, with its time reformatted as
                    // yyyy-MM-dd_HH-mm-ss, so content holds all points in cursor order.
                    gpsTime = x + "," + y + "," + timeFormat.format(TrackRecordActivity.parseTime(gpsTime)) + "\r\n";
                    if (!TextUtils.isEmpty(content)) {
                        gpsTime = content + gpsTime;
                    }
                    content = gpsTime;
                    list.add(new GeoPoint(CoordinateSystem.getDefault(), x, y));
                }
                cursor.close();

                // Point i's longitude goes at index 2i and its latitude at 2i+1; for example, 3
                // points give arrays of length 6.
                double[] xAndy = new double[list.size() * 2];
                xys = new double[list.size() * 2];

                for (int i = 0; i < list.size(); i++) {
                    xAndy[i * 2] = list.get(i).getX();
                    xAndy[1 + i * 2] = list.get(i).getY();
                    xys[i * 2] = xAndy[i * 2];
                    xys[1 + i * 2] = xAndy[i * 2 + 1];
                }
                mzPath geoPath = new mzPath();
                int length = xys.length;
                // A track with no stored points writes no feature.
                if (length > 0) {
                    for (int i = 0; i < xys.length / 2; i++) {
                        geoPath.addPoint(xys[i * 2], xys[i * 2 + 1]);
                    }
                    geoPath.setSpatialReference(CoordinateSystem.getDefault().getSpatialReference());
                    CoordinateList geometry = new CoordinateList(CoordinateSystem.getDefault(), geoPath);

                    String LID = "FS_TRACK_PL";
                    if (ConfigManager.getInstance().getTable(LID) != null) {
                        String[] columns = new String[]{"track_create_time", "trackName", "startTime", "endTime", "distance"};
                        if (sqlDatabase == null || !sqlDatabase.isOpen()) {
                            sqlDatabase.open(new File(AppSettings.getInstance().getBaseDir() + "/system.db"));
                        }
                        Cursor cursor_tarck = sqlDatabase.query("track", columns, "track_create_time=?", new String[]{createTime + ""});
                        CheckErrorRecord checkErrorRecord = new CheckErrorRecord(LID);
                        checkErrorRecord.setGeometry(geometry);
                        // The user id and name come from the login when one exists; otherwise they
                        // are empty strings.
                        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                            checkErrorRecord.setValue("dcyid", LoginSet.userLogin.getLoginInfo().getUserID());
                            checkErrorRecord.setValue("dcy", LoginSet.userLogin.getLoginInfo().getUserName());
                        } else {
                            checkErrorRecord.setValue("dcyid", "");
                            checkErrorRecord.setValue("dcy", "");
                        }
                        String startTime = "";
                        String endTime = "";
                        String distance = "";
                        // If several track rows match, the values of the last row read are kept.
                        while (cursor_tarck.moveToNext()) {
                            startTime = cursor_tarck.getString(cursor_tarck.getColumnIndex("startTime"));
                            endTime = cursor_tarck.getString(cursor_tarck.getColumnIndex("endTime"));
                            distance = cursor_tarck.getString(cursor_tarck.getColumnIndex("distance"));
                        }
                        cursor_tarck.close();

                        String newST = TrackRecordActivity.parseTime(startTime) + "";
                        String newET = TrackRecordActivity.parseTime(endTime) + "";
                        checkErrorRecord.setValue("STARTTIME", newST + "");
                        checkErrorRecord.setValue("ENDTIME", newET + "");

                        // For example, an end 5 400 000 ms after the start gives 5400 / 3600.0 =
                        // 1.5, stored as "1.5".
                        double dah = ((TrackRecordActivity.parseTime(endTime) - TrackRecordActivity.parseTime(startTime)) / 1000) / 3600.0D;
                        DecimalFormat numberFormat = new DecimalFormat("##.###");
                        checkErrorRecord.setValue("TIME", numberFormat.format(dah) + "");

                        // The stored distance is divided by 1000 and formatted to at most three
                        // decimals; for example, 2345.6 becomes "2.346".
                        String dis = numberFormat.format(Double.parseDouble(distance) / 1000.0D);
                        checkErrorRecord.setValue("DISTANCE", dis + "");
                        checkErrorRecord.setValue("FILE", content);
                        checkErrorRecord.save();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The database is closed once the cursor work is done, whether or not a feature was
            // saved.
            sqlDatabase.close();
        }
    }

    /**
     * The first tick comes after one second and then one every second, on the Timer's own thread.
     * The creation time is re-read on each tick, so a new track gets its new start time.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeInMs = TrackRecordActivity.parseTime(TrackManager.getInstance().getCreateTime());
                refreshHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
    }

    private void startRecord() {
        // Starts recording only when location is on. On API 26 and later the service must be
        // started with startForegroundService. If the service is already running, only the track
        // flag and setting are updated, without a map refresh.
        if (isGPSOn(activity)) {// 启动记录记录服务
            if (!ServiceUtils.isServiceRunning(activity, TrackService.class.getName())) {
                Intent serviceIntent = new Intent(activity, TrackService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // 在Android 8.0及以上版本中，使用startForegroundService
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                MapzoneApplication.getInstance().getMapControl().setTrackStatus(true);
                MapzoneApplication.getInstance().getMapControl().refresh();
                AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
            } else {
                MapzoneApplication.getInstance().getMapControl().setTrackStatus(true);
                AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
            }

        } else {// 打开GPS
            // Without location, only a message is shown and no service is started.
            DialogHelper.getInstance().showMessage(activity, "需要打开GNSS定位");
        }

    }

    public View getContentView() {
        return detailView;
    }

    public void show() {
        // Shown only when not already showing, offset 12 dp from the right edge and
        // getOffsetUnit() × 8 from the top.
        if (!this.isShowing()) {
            View rootView = activity.getWindow().getDecorView();

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, (int) (12 * dm.density), activity.getOffsetUnit() * 8);
        }
    }

    /**
     * 设置导航信息可见
     */

    public void setNavigationVisible(boolean visible) {
        // Sets the navigation flag, and updateVisibility shows or hides the navigation layout to
        // match.
        this.isNavigation = visible;
        updateVisibility();
    }

    public boolean isGPSOn(Context context) {
        return AppFlags.isLocationEnabled(context);
    }

    /**
     * 判断轨迹是否开启
     */
    public boolean isTrackRunning() {
        // Reports only the isTrack flag, which stays false whenever the track button is not
        // configured.
        return isTrack;
    }

    @Override
    public void onToggle(boolean z) {
        // Turning on shows the popup first if needed, then starts tracking; turning off only
        // clears the track flag.
        if (z) {
            if (this.isShowing()) {
                this.setTrack(true);
            } else {
                this.show();
                this.setTrack(true);
            }
        } else {
            this.setTrack(false);
        }
    }

    /**
     * 设置轨迹信息是否显示
     */

    public void setTrack(boolean visible) {
        // When the track button is not configured the call is ignored, so isTrack stays false.
        if(APPConfiguration.MainPager.isShowTrackButton) {
            this.isTrack = visible;
            updateVisibility();
        }
    }
}
