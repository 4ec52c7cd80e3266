/*
 * Records a GPS track in a foreground service. Fixes from a GpsHelper are fed to the TrackManager
 * singleton, each outcome is posted to EventBus as a SignalLevel, and the location and its
 * TrackPoint are passed to the application's LocationCallback list. onCreate runs a StartupTask
 * whose body publishes the static instance, builds a RemoteViews notification and, on API 26 and
 * later, goes foreground with id 2000. onStartCommand registers a screen on/off receiver, attaches
 * to GPS unless the intent names the cards service, reads the track start time, and starts a new
 * track on a background pool unless isContinue is set. The screen state decides whether the map is
 * refreshed after a point is saved. onDestroy resets two persisted settings, ends the track,
 * unregisters the receiver and cancels a notification.
 */
package cn.dradavo.mapzone.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.LocationCallback;
import cn.dradavo.mapzone.gpsstatus.SignalLevel;

import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeHandler;

import app.gps.GpsHelper;
import app.track.TrackManager;
import app.track.TrackPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class TrackService extends Service implements GpsListener {

    /**
     * Assigned inside the StartupTask body in onCreate; until then getInstance returns null.
     */
    public static TrackService instance = null;
    private final IBinder binder = new TrackBinder();

    private ScreenStateReceiver screenReceiver;

    private TrackManager recorder;
    private GpsHelper locator;

    /**
     * Epoch milliseconds produced by parseStartTime from the track's create time.
     */
    private long startTime;// 记录开始时间
    // 顶部通知栏
    private NotificationManager notificationManager;
    private RemoteViews notificationView;
    private NotificationCompat.Builder notificationBuilder;


    // 轮询任务，用来更新通知栏行程信息显示
    private SafeHandler noticeTask = new SafeHandler(null) {

        // These are fields of the handler, so the throttle timestamps persist from one message to
        // the next.
        long now = 0L;
        long lastRefresh = 0L;

        @Override
        public void handleMessage_try(Message msg) throws Exception {
            // A message that arrives within 50 ms of the last refresh is ignored. For example,
            // with lastRefresh=1000, now=1040 is skipped, while now=1051 refreshes and sets
            // lastRefresh to 1051.
            now = System.currentTimeMillis();

            // 每间隔50毫秒刷新一次主页行程面板信息，防止任务过多造成阻塞
            if (now - lastRefresh > 50) {
                bindContext(TrackService.this);

                this.setActionInfo("刷新轨迹通知栏");

                // 更新通知栏信息
                if (notificationView != null) {
                    // Posting with id 2000 replaces the foreground notification instead of adding
                    // a second one.
                    notificationManager.notify(2000, notificationBuilder.build());
                }

                lastRefresh = now;
            }
        }

    };

    // 注册屏幕锁屏解锁广播
    private void registerScreenReceiver() {

        RunLogger.log("TrackService->initScreenReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // screenReceiver has to be assigned before this runs; onStartCommand creates it just
        // before the call.
        registerReceiver(screenReceiver, filter);
    }

    /// <summary>
    ///     开启前台服务
    /// </summary>
    private void startForegroundNotification() {
        RunLogger.log("TrackService->setForegroundService");
        // Needs notificationBuilder to be built already; onCreate calls createNotification
        // immediately before this.
        startForeground(2000, notificationBuilder.build());
    }

    // 开启GPS记录
    private void startGpsRecord() {

        RunLogger.log("TrackService->startGpsRecord");

        TrackManager trackManager = TrackManager.getInstance();
        String start_date_str = trackManager.getCreateTime();
        startTime = parseStartTime(start_date_str);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        RunLogger.log("TrackService->onCreate");

        new StartupTask(this) {
            @Override
            public void run_try(Context context) throws Exception {

                // notificationManager is set before createNotification because
                // createNotificationChannel uses it on API 26 and later.
                notificationManager = (NotificationManager) TrackService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                instance = TrackService.this;
                notificationBuilder = createNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }

            }
        };
    }

    @Override
    public void onDestroy() {

        RunLogger.log("TrackService->onDestroy");

        // Runs the teardown in order: settings reset, then the track ends and GPS detaches, then
        // the receiver is unregistered, which needs the registration done in onStartCommand.
        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
        AppSettings.getInstance().setString("TRACKCREATETIME", "");
        endService();
        unregisterScreenReceiver();
        notificationManager.cancel(TRACK_JUST_NOTIFICATION);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        RunLogger.log("TrackService->onStartCommand");

        screenReceiver = new ScreenStateReceiver();
        registerScreenReceiver();

        // A null intent counts as false for both extras.
        boolean isStartTrackCardsService = intent != null && intent.getBooleanExtra("isStartTrackCardsService", false);
        this.initLocation(isStartTrackCardsService);

        // isContinue为false时开始新的轨迹记录
        boolean isContinue = intent != null && intent.getBooleanExtra("isContinue", false);

        this.recorder = TrackManager.getInstance();

        if (!isContinue) {
            // startTrack runs on the AsyncTask thread pool instead of the calling thread; when
            // isContinue is true the existing track is kept and nothing new is started.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> recorder.startTrack());
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    //通知栏ID
    private static final int TRACK_JUST_NOTIFICATION = 1222;
    //通知栏渠道ID
    private static final String NOTIFICATION_ID = "zmngj";

    /**
     * 创建通知栏通知，注意要设置图标
     */
    private NotificationCompat.Builder createNotification() {
        RunLogger.log("TrackService->createNotification");
        notificationView = new RemoteViews(getPackageName(), R.layout.track_notification_bar);
        // A tap reopens the last activity class with action OPEN_FROM_NOTICE_BAR; with request
        // code 1 and FLAG_UPDATE_CURRENT, a rebuild updates the existing PendingIntent instead of
        // creating another.
        Intent intent = new Intent(this, MapzoneApplication.getInstance().getLastActivityClass());
        intent.setAction("OPEN_FROM_NOTICE_BAR");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 8.0以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // 通知栏
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);//设置状态栏小图标
        notificationBuilder.setContent(notificationView);
        notificationBuilder.setTicker("轨迹通知栏启动");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setVibrate((long[])null);
        // This second call replaces the null pattern set above; together with the null sound and
        // zeroed lights, the builder turns off alerts where no channel settings apply.
        notificationBuilder.setVibrate(new long[]{0});
        notificationBuilder.setSound((Uri)null);
        notificationBuilder.setLights(0,0,0);
        return notificationBuilder;

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // IMPORTANCE_MIN channel with sound and vibration off; the name is the app name followed
        // by a suffix.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ID, getString(R.string.app_name)+"轨迹服务", NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setSound(null,null);//静音
        notificationChannel.enableLights(true);//闪光
        notificationChannel.enableVibration(false);//震动
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Starts as true and is updated by ScreenStateReceiver; the location handlers read it to
     * decide whether to refresh the map.
     */
    private boolean screenOn = true;   //手机刚开启的状态为亮屏状态

    public class TrackBinder extends Binder {

    }

    // 继承BroadcastReceiver，在onReceiver方法中完成相应功能
    private class ScreenStateReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Actions other than screen on and screen off leave screenOn unchanged.
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                screenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                screenOn = false;
            }
        }

    }

    public static TrackService getInstance() {
        return instance;
    }

    // 只有onDestory时才执行
    public void unregisterScreenReceiver() {
        RunLogger.log("TrackService->stopScreenStateUpdate");
        unregisterReceiver(screenReceiver);
    }

    /**
     * Last signal code posted; it is resent unchanged when a point is rejected for a reason other
     * than low accuracy.
     */
    private int trackState = -1;

    public void recordLocation(Location location) {

        if (recorder != null) {
            // Classifies a fix the same way as onLocationChanged but does not pass it to the
            // application callbacks.
            Log.e("GPS状态", "TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            RunLogger.log("TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            // Network-provider fixes are never added to the track; they only post signal code 31.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                trackState = 31;
                org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
            } else {
                TrackPoint trackPoint = recorder.addLocationPoint(location);

                if (trackPoint == null) {
                    RunLogger.log("TrackService->trackPoint == null");
                    // 更新信号状态
                    if (recorder.statusMessage.toString().contains("GPS精度过低")) {
                        trackState = 32;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    }

                    return;
                }
                if (trackPoint != null) {
                    // 保存轨迹点
                    recorder.saveTrackPoint(trackPoint);

                    // 更新信号状态
                    trackState = 34;
                    org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    // 是否刷新地图
                    if (screenOn) {
                        MapzoneApplication.getInstance().getMapControl().refresh();
                    }
                }
            }
        }
    }


    // 初始化Gps
    public void initLocation(boolean isStartTrackCardsService) {

        RunLogger.log("TrackService->initLocation");

        // isStartTrackCardsService为false时才注册gps回调
        if (!isStartTrackCardsService) {
            if (locator == null) {
                locator = GpsHelper.create((Context) this);
                locator.start();
            }
            locator.addListener(this);
        }
        // 轨迹记录GPS
        startGpsRecord();

    }

    // 结束服务
    public void endService() {
        RunLogger.log("TrackService->endService");

        // Setting recorder to null makes later location callbacks skip all processing because of
        // their recorder != null checks.
        if (recorder != null) {
            recorder.endTrack();
            recorder = null;
        }
        if (locator != null) {
            // 移除gps回调
            locator.removeListener(this);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {

        if (recorder != null) {
            Log.e("GPS状态", "TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            RunLogger.log("TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            // A network fix posts 31 and goes no further, so it reaches neither the track nor the
            // callbacks.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                trackState = 31;
                org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
            } else {
                TrackPoint trackPoint = recorder.addLocationPoint(location);

                if (trackPoint == null) {
                    RunLogger.log("TrackService->trackPoint == null");
                    // 更新信号状态
                    if (recorder.statusMessage.toString().contains("GPS精度过低")) {
                        trackState = 32;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    }

                    return;
                }
                if (trackPoint != null) {
                    // 保存轨迹点
                    recorder.saveTrackPoint(trackPoint);

                    // 更新信号状态
                    trackState = 34;
                    org.greenrobot.eventbus.EventBus.getDefault().post(new SignalLevel(trackState));
                    // 是否刷新地图
                    if (screenOn) {
                        MapzoneApplication.getInstance().getMapControl().refresh();
                    }
                }

                // Reached only with a non-null trackPoint, because a null point returns earlier.
                dispatchTrackPoint(location, trackPoint);
            }
        }
    }

    private void dispatchTrackPoint(Location location, TrackPoint trackPoint) {
        // Each callback receives both the raw location and the saved track point.
        List<LocationCallback> callbackList = MapzoneApplication.getInstance().getListeners();
        if (callbackList != null) {
            for (LocationCallback callback : callbackList) {
                callback.onLocationChanged(location, trackPoint);
            }
        }
    }

    private long parseStartTime(String start_date_str) {
        long startTime = 0;
        // A null, empty or "0" create time is replaced by the current time instead of being
        // parsed.
        if (TextUtils.isEmpty(start_date_str) || start_date_str.equals("0")) {
            return System.currentTimeMillis();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        // Strings that contain "-" are parsed as yyyy-MM-dd_HH-mm-ss and others as yyyyMMddHHmmss,
        // both in the default time zone; on a ParseException the method returns 0.
        if (start_date_str.contains("-")) {
            df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        }
        try {
            startTime = df.parse(start_date_str).getTime();
        } catch (ParseException e) {
            Log.e("TrackService", "ParseException:" + e.getMessage());
        }
        return startTime;
    }

    /**
     * Satellite, provider, status and NMEA callbacks are ignored; only location updates affect the
     * track.
     */
    @Override
    public void onSatelliteStatus(int inuse, int inview) {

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

    @Override
    public void onNmeaMessage(long timestamp, String nmeaSentence) {

    }

}
