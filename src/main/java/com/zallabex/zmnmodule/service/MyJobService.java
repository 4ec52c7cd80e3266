/*
 * Keeps a background polling loop alive through JobScheduler. onStartJob posts the job's
 * parameters to jobHandler with a delay of ActivityTransition.timeout. Each handler pass calls
 * jobFinished, pings the server to set NetworkMonitor, updates the open track's end time and
 * duration, and retries login when LoginState reports 1. Only while NetworkMonitor reports
 * connected does the pass also sync the last track's state, poll notices, start track uploads and
 * log memory. The pass ends with scheduleJob, which queues the job again under one fixed ID, as
 * onCreate, onStopJob and onDestroy also do. The long time fields hold each step to its own
 * Constants interval inside the faster loop, and the connectivity receiver and the ping callbacks
 * both feed the same NetworkMonitor singleton.
 */
package com.zallabex.zmnmodule.service;

import com.zallabex.zmnmodule.track.ServerUrls;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.network.RetrofitUtil;
import com.zallabex.zmnmodule.network.bean.UploadTrackStateResult;
import com.zallabex.zmnmodule.receiver.ZmnReceriver;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.ServerTimeChecker;
import com.zallabex.zmnmodule.track.TrackUploader;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.util.PhoneUtil;

import lib.core.base.kit.app.common.format.FormatUtils;
import app.track.TrackDataBase;
import app.track.TrackRecorder;
import app.track.TrackRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyJobService extends JobService {
    /**
     * Fetched in onCreate before the first scheduleJob call; scheduleJob calls schedule on it
     * without a check, so it must be set before any rescheduling.
     */
    private JobScheduler jobScheduler;
    /**
     * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy; it is handed
     * the NetworkMonitor singleton that the polling passes read.
     */
    private ZmnReceriver connectivityReceiver = new ZmnReceriver();
    public static int roundCount = 1;
    /**
     * Time of the previous polling pass, seeded in onCreate; jobHandler logs the gap to it and
     * then moves it forward, so the first gap is measured from service creation.
     */
    long startTime = 0;

    /**
     * Starting from 0 lets the first pass run the login check, as the elapsed time then equals the
     * whole current epoch time in milliseconds.
     */
    private long lastLoginCheckTime = 0;   // 上次检查登录发送时间

    /**
     * Gates TrackUploader.startAutoUpload to once per Constants.cacheSizeSec seconds; it is only
     * compared and advanced inside the connected branch of a pass.
     */
    private long lastUploadTime = 0;   // 上次上传轨迹数据库时间

    private long lastSyncTime = 0;


    /**
     * Set before the request is sent, so a failed or rejected sync waits a full
     * Constants.readTimeoutSec interval before the next attempt.
     */
    private long lastTrackStateSyncTime = 0;  // 上次服务器端同步上传轨迹状态


    @Override
    public void onCreate() {
        super.onCreate();
        // 获取连接对象，创建定时任务
        registerNetworkReceiver();

        // Must be assigned before scheduleJob on the next line, which submits through it.
        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduleJob();

        startTime = System.currentTimeMillis();

        Log.i(PhoneUtil.label, "MyJobService---onCreate---" + hashCode());
        lastLoginCheckTime = 0;    // 表示首次登录

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null) {

            unregisterReceiver(connectivityReceiver);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (delayHandler != null)
                delayHandler.removeMessages(1);
        }
        // Queues the job again after the service is torn down, so the system starts the service
        // for the next pass.
        scheduleJob();
    }

    /**
     * Returns true to keep the job marked as running after this method returns; the message
     * carries params so jobHandler can call jobFinished on the same job once the delay ends.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        // 延迟发送消息，执行定时任务
        Message message = Message.obtain();
        message.obj = params;//把JobParameters传过去，便于定时任务结束时使用这个参数即可
        // This delay sets the real spacing between passes, since scheduleJob asks for a 100 ms
        // latency and deadline on N and later.
        jobHandler.sendMessageDelayed(message, ActivityTransition.timeout);//定时发送

        return true;
    }

    /**
     * Runs when the system stops the job before jobFinished; returning true asks for a reschedule
     * under the backoff set in scheduleJob, and scheduleJob is also called directly.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(PhoneUtil.label, "onStopJob");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (delayHandler != null)
                delayHandler.removeMessages(1);
        }
        // 重新启动定时任务
        scheduleJob();

        return true;
    }


    /**
     * .☼✬  ☼                      连接state的广播监听                      ☼✬  ☼.
     */
    private void registerNetworkReceiver() {
        // Listens for CONNECTIVITY_ACTION at runtime; the receiver gets the same NetworkMonitor
        // singleton that checkNetworkState sets from the ping result.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        // 把网络状态监听对象交给广播接收者
        connectivityReceiver.setNetworkMonitor(NetworkMonitor.getInstance());
    }


    /**
     * 调用系统Api，记录内存使用情况等
     */
    private void logMemoryUsage() {
        // Battery capacity is logged only on API 21 and later, where BatteryManager.getIntProperty
        // exists, and only while an activity is current, because the BatteryManager is taken from
        // that activity.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Activity mainActivity = MapzoneApplication.getInstance().getCurrentActivity();
                if (mainActivity != null) {
                    BatteryManager mBatteryManager = (BatteryManager) mainActivity.getSystemService(BATTERY_SERVICE);
                    int BATTERY_PROPERTY_CAPACITY = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    RunLogger.log("轨迹："+"剩余电量百分比："+BATTERY_PROPERTY_CAPACITY);
                }
            }
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass gives the per-app heap limit in megabytes.
            int memClass = manager.getMemoryClass();
            // Byte counts are divided by 1024*1024 to log megabytes; a maxMemory of 268435456
            // bytes logs as 256.0.
            float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
            float totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
            float freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));


            Log.e("轨迹：", "内存使用情况（m） 当前手机的最大分配内存是 :" + memClass + ", " + maxMemory + ";    已经分配了:  " + totalMemory + ";  分配中空闲的：" + freeMemory);
            RunLogger.log("轨迹：  内存使用情况（m） 当前手机的最大分配内存是:" + memClass + ", " + maxMemory + ";    已经分配了:  " + totalMemory + ";  分配中空闲的：" + freeMemory);


        } catch (Exception e) {
            // A failure is only printed and does not propagate out of the polling pass.
            e.printStackTrace();
        }

    }


    /**
     * 更新当前轨迹的结束时间、里程和时长
     */
    private void recordTrackPoint() {
        // The open track is refreshed only when TrackManager's interval is 1; a day change, a
        // missing database, phone number or create time, or an unparseable record leaves it
        // untouched.
        int interval = TrackManager.getInstance().getInterval();
        TrackManager.getInstance().getTrackPattern();
        if (interval == 1) {
            // A true result means the track began on another day, so the summary update is
            // skipped; an exception here is logged and the update goes ahead.
            try {
                // 跨天轨迹点操作
                if (checkCrossDayTrack()) return;

            } catch (Exception e) {
                e.printStackTrace();
                RunLogger.log("跨天检测：" + e.getMessage());
            }


            TrackDataBase trackDb = TrackManager.getInstance().getDatabase();
            String userName = UserSession.getInstance().getUser().getUser_phone_num();
            String trackCreateTime = trackDb == null ? null : trackDb.getTrackCreateTime();
            if (trackDb == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(trackCreateTime)) {
                return;
            }
            TrackRecord trackRecord = trackDb.findTrack(userName, trackCreateTime);

            // A create time that is empty or fails to parse as yyyyMMddHHmmss leaves startTime
            // null and skips the update.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date startTime = null;
            try {
                if (trackRecord != null && !TextUtils.isEmpty(trackRecord.getCreateTime()))
                    startTime = sf.parse(trackRecord.getCreateTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (startTime != null) {
                long startTimeLong = startTime.getTime();
                long endTimeLong = System.currentTimeMillis();
                // Duration in whole seconds, truncated: a start of 1,000,000 ms and a now of
                // 1,125,900 ms give 125.
                long gapSecond = (endTimeLong - startTimeLong) / 1000;
                double trackDistance = trackRecord.getDistance();
                RunLogger.log("trackCreateTime->" + trackCreateTime + "   endTimeLong->" + endTimeLong +
                        "   TrackDistance->" + trackDistance + "   xh_time_sum->" + gapSecond);
                // Only end time and duration change; the stored distance is written back as read.
                trackDb.updateTrackSummary(FormatUtils.formatTime(5, endTimeLong),
                        trackDistance, gapSecond);
            }

        }
    }

    /**
     * 定时同步轨迹状态到服务器
     */
    private void syncTrackState() {
        // Runs only when the interval is 1 and at least Constants.readTimeoutSec seconds have
        // passed since the last attempt; exceptions while building the request are printed and
        // swallowed.
        try {
            int interval = TrackManager.getInstance().getInterval();
            if (interval == 1) {
                // 按设定的间隔同步一次
                if (System.currentTimeMillis() - lastTrackStateSyncTime >= Constants.readTimeoutSec * 1000) {
                    lastTrackStateSyncTime = System.currentTimeMillis();
                } else {
                    return;
                }
                TrackRecord trackRecord = TrackManager.getInstance().getLastTrack();
                if (trackRecord != null) {
                    final String trackId = trackRecord.getTrackId();
                    if (!TextUtils.isEmpty(trackId)) {
                        // The preference holds the last track id the server accepted; a matching
                        // id is skipped, so each track is reported once after success.
                        String uploadTrackState = AppSettings.getInstance().getPreference("uploadTrackState", "");
                        // 不需要重复传
                        if (uploadTrackState != null && !trackId.equals(uploadTrackState)) {
                            Map<String, RequestBody> params = new HashMap<>();
                            // Fields go out as multipart form parts: token, trackId and, when
                            // trackId parses, startTime.
                            params.put("token", RequestBody.create(MediaType.parse("multipart/form-data"), UserSession.getInstance().getToken()));
                            params.put("trackId", RequestBody.create(MediaType.parse("multipart/form-data"), trackId));

                            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                // The track id is read as a yyyyMMddHHmmss timestamp and resent in
                                // yyyy-MM-dd HH:mm:ss form; if it does not parse, the request is
                                // sent without startTime.
                                Date date = sf.parse(trackId);
                                params.put("startTime", RequestBody.create(MediaType.parse("multipart/form-data"), displayFormat.format(date)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            RetrofitUtil.getRetrofit().uploadTrackState(params).enqueue(new Callback<UploadTrackStateResult>() {
                                @Override
                                public void onFailure(Call<UploadTrackStateResult> call, Throwable t) {
                                    // A failure is only logged; the id stays unstored, so the next
                                    // interval retries.
                                    RunLogger.log("同步轨迹状态失败：" + t.toString());
                                }

                                @Override
                                public void onResponse(Call<UploadTrackStateResult> call, Response<UploadTrackStateResult> response) {
                                    if (response.code() == 200) {
                                        //当前为访问成功
                                        UploadTrackStateResult result = response.body();
                                        // Only an HTTP 200 whose body code is the string 1000
                                        // records the id; any other answer leaves it for a retry.
                                        if (result != null && result.getCode() != null && result.getCode().equals("1000")) {
                                            AppSettings.getInstance().setString("uploadTrackState", trackId);
                                        }
                                    }
                                }
                            });
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 在轮询中，检测网络状态
     */
    private void checkNetworkState() {
        // The server is pinged only when NetworkUtils reports a connected network, and the ping
        // result then decides NetworkMonitor's flag; with no network the flag is cleared at once.
        if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkState.NETWORK_NO && NetworkUtils.isConnected()) { //有网络并且已连接
            // Start time for the round-trip milliseconds shown in the ping log.
            long tt = System.currentTimeMillis();
            ServerTimeChecker.checkServerTime(ServerUrls.pingUrl, new ServerTimeChecker.ServerTimeCallback() {

                @Override
                public void onResult(boolean isSuccess, String result) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "ping服务器：" + ServerUrls.pingUrl + "：状态：" + isSuccess + ":结果:" + result + " time: " + (System.currentTimeMillis() - tt));
                    if (isSuccess) {
                        NetworkMonitor.getInstance().setConnected(true);
                    } else {
                        NetworkMonitor.getInstance().setConnected(false);
                    }
                }
            });
        } else {
            NetworkMonitor.getInstance().setConnected(false);
        }
    }


    /**
     * 检查是否是跨天
     */
    private boolean checkCrossDayTrack() {
        // Compares the yyyyMMdd prefix of TrackRecorder's track create time with today's date in
        // the default time zone; returns true only when both are present and differ.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String trackCreateTime = TrackRecorder.getInstance().trackDataBase.getTrackCreateTime();
        if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime))
            return false;
        String currentDate = format.format(System.currentTimeMillis());

        if (currentDate == null || TextUtils.isEmpty(currentDate))
            return false;
        // A create time shorter than eight characters makes substring throw; recordTrackPoint
        // catches that and carries on with the update.
        trackCreateTime = trackCreateTime.substring(0, 8);
        RunLogger.log("checkTrack currentDate->" + currentDate + "    trackCreateTime->" + trackCreateTime);

        if (!TextUtils.isEmpty(currentDate) && !trackCreateTime.equals(currentDate)) {

            // closeOtherActivities runs only if XHMainActivity is current and the pattern is 0. The
            // method returns true either way, so the caller skips the update.
            Activity mainActivity = MapzoneApplication.getInstance().getCurrentActivity();
            if (mainActivity instanceof XHMainActivity) {
                int trackSettingPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern", 0));
                RunLogger.log("checkTrack: trackSettingPattern->" + trackSettingPattern);
                if (trackSettingPattern == 0) {
                    ((XHMainActivity) mainActivity).closeOtherActivities();
                }

            }
            return true;
        }
        return false;
    }


    /**
     * Submits the job under the fixed ID 43261; JobScheduler replaces a pending job with the same
     * ID, so repeated calls from the lifecycle methods and each pass leave a single queued job.
     */
    @SuppressLint("MissingPermission")
    private void scheduleJob() {
        JobInfo.Builder builder = new JobInfo.Builder(
                43261, // 任务ID
                new ComponentName(MapzoneApplication.getInstance(), MyJobService.class));

        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.N) {
            // On N and later the 100 ms minimum latency and override deadline make the job start
            // almost at once; the deadline also lets it run when the network constraint below is
            // unmet.
            builder.setMinimumLatency(100); //设置运行任务的最小等待时间（以毫秒为单位）
            builder.setOverrideDeadline(100); //设置运行任务的最长等待时间（以毫秒为单位）
            // Linear backoff starting at 30 seconds applies when the job is rescheduled through
            // jobFinished with true or through onStopJob returning true.
            builder.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR);  //设置等待策略
            builder.setPersisted(true);
        } else {
            builder.setPeriodic(100); //设置间隔时间
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // Runs after the version branch, so it overrides the setPersisted(true) set there.
        builder.setPersisted(false); // 设备重启之后不保留定时任务
        builder.setRequiresCharging(false); // 不要求设备插上电源
        builder.setRequiresDeviceIdle(false); // 不要求设备处于空闲状态
        //开始定时执行该系统任务
        jobScheduler.schedule(builder.build());
    }


    /**
     * ☼✬  ☼         轮询检测定时任务            ☼✬  ☼
     */
    @SuppressLint("HandlerLeak")
    private Handler jobHandler = new Handler() {
        // Finishes the job with a reschedule request first, so the rest of the pass runs after the
        // system no longer counts the job as running; scheduleJob at the end queues the next pass.
        public void handleMessage(android.os.Message msg) {
            jobFinished((JobParameters) msg.obj, true);//让jobs继续进行
            long endTime = System.currentTimeMillis();
            long distance = (endTime - startTime);
            startTime = endTime;


            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "MyJobService-------onStartJob----轮询" + roundCount + "次,相差时间： " + distance + "-------");
            Log.e("onStartJob", "endTime:" + endTime + "   startTime:" + startTime + "       distance:" + distance);

            // 检测网络状态等
            checkNetworkState();



            // The track summary is refreshed on every pass, whether or not the server is
            // reachable.
            recordTrackPoint();


            // 定时检测一次登录是否过期
            if (System.currentTimeMillis() - lastLoginCheckTime > Constants.connectTimeoutSec * 1000) {
                lastLoginCheckTime = System.currentTimeMillis();
                if (LoginState.getInstance().getState() == 1) {
                    // 登陆过期
                    new LoginManager().login();
                }
            }
            RunLogger.log("执行轮询自动检测登录、上传事件以及轨迹，当前时间->" + System.currentTimeMillis());
            // Server-facing work runs only when the latest ping result stored in NetworkMonitor
            // says connected.
            if (NetworkMonitor.getInstance().isConnected()) {
                syncTrackState();   // 同步云端轨迹状态操作
                NoticeLoop.pollNotices();


                // 定时上传一次轨迹数据库
                if (System.currentTimeMillis() - lastUploadTime > Constants.cacheSizeSec * 1000) {
                    lastUploadTime = System.currentTimeMillis();
                    TrackUploader.startAutoUpload();
                }

                // 定时检测一次轨迹点上传量
                if (System.currentTimeMillis() - lastSyncTime > Constants.writeTimeoutSec * 1000) {
                    lastSyncTime = System.currentTimeMillis();
                    TrackUploader.autoUploadTracks();
                }

                // 检测内存
                logMemoryUsage();
            }

            // Queued again after every pass so that the next onStartJob follows.
            scheduleJob();
        }
    };

    Handler delayHandler = null;


}
