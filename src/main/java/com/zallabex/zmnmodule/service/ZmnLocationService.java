/*
 * Runs a Handler polling loop inside a bound Service. onCreate registers the connectivity receiver
 * and posts the first tick after Constants.timeoutMs. Each tick pings the server to set
 * NetworkMonitor and refreshes the open track's end time and duration. When login state is not 1
 * and NetworkMonitor reports connected, the tick also polls notices and starts both track uploads,
 * then posts the next tick. As a LocationListener the service forwards each location whose
 * latitude and longitude are at least 1 to the callbacks added through addLocationListener.
 * onDestroy clears the pending ticks, while the receiver and LocationUploader are released in
 * onUnbind.
 */
package com.zallabex.zmnmodule.service;

import com.zallabex.zmnmodule.track.ServerUrls;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.gps.GpsListener;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.LocationCallback;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.receiver.ZmnReceriver;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.LocationUploader;
import com.zallabex.zmnmodule.track.ServerTimeChecker;
import com.zallabex.zmnmodule.track.TrackUploader;
import com.zallabex.zmnmodule.util.PhoneUtil;

import lib.core.base.kit.app.common.format.FormatUtils;
import app.track.TrackDataBase;
import app.track.TrackRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ZmnLocationService extends ZmnService implements LocationListener,
        GpsStatus.Listener, GpsListener {
    private ZmnReceriver connectivityReceiver = new ZmnReceriver();

    /**
     * Callbacks are kept in insertion order with no duplicate check, so one added twice is
     * notified twice.
     */
    private List<LocationCallback> locationListeners = new ArrayList<>();
    /**
     * Holds the time of the previous poll tick, seeded in onCreate, and is used only for the
     * logged gap between ticks.
     */
    long lastLocationTime = 0;
    /**
     * Counts finished ticks; it is incremented after logging, so the first tick logs 0.
     */
    int pollCount=0;


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(PhoneUtil.label, "bind = " + Thread.currentThread().getName());
        // Returns the binder field inherited from ZmnService as it currently stands.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        // 把网络状态监听对象交给广播接收者
        connectivityReceiver.setNetworkMonitor(NetworkMonitor.getInstance());

        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"ZmnLocationService--启动轮询");
        // Message 0 is the tick; each tick posts the next one, so this single post starts the
        // loop.
        locationHandler.sendEmptyMessageDelayed(0, Constants.timeoutMs);
        lastLocationTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        // Removing every pending message stops the loop, since the next tick is only posted from
        // inside a tick.
        locationHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onGpsStatusChanged(int event) {

    }

    @Override
    public void onLocationChanged(Location location) {


        notifyLocationListeners(location);
    }
    Handler locationHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long nowTime=System.currentTimeMillis();
            long distance = nowTime - lastLocationTime;
            lastLocationTime=nowTime;
            RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"ZmnLocationService轮询"+pollCount+"次,相差时间： " + distance + "-------");


            // 检测网络状态等
            checkNetworkState();
            // The track summary is refreshed on every tick, independent of login and connectivity.
            recordTrackPoint();
            // 执行轮询检测、登录、轨迹等
            if(checkTrackSettingPattern()&&NetworkMonitor.getInstance().isConnected()){
                NoticeLoop.pollNotices();
                TrackUploader.startAutoUpload();
                TrackUploader.autoUploadTracks();
            }
            // Clearing pending ticks before posting keeps at most one tick queued even if another
            // was posted meanwhile.
            locationHandler.removeMessages(0);
            locationHandler.sendEmptyMessageDelayed(0, Constants.timeoutMs);
            pollCount++;
        }
    };
    @Override
    public void onSatelliteStatus(int i, int i1) {

    }

    @Override
    public void onNmeaMessage(long i, String s) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        try {
            // Both calls sit in one try, so a failed unregister, such as for a receiver already
            // removed, skips LocationUploader.unregister. Returning true asks for onRebind on a
            // later bind.
            unregisterReceiver(connectivityReceiver);
            LocationUploader.getInstance().unregister();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * 在轮询中，检测网络状态
     */
    private void checkNetworkState() {

        // With no network the connected flag is cleared at once; otherwise the ping result sets
        // it.
        if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkState.NETWORK_NO && NetworkUtils.isConnected()) { //有网络并且已连接

            ServerTimeChecker.checkServerTime(ServerUrls.pingUrl, new ServerTimeChecker.ServerTimeCallback() {

                @Override
                public void onResult(boolean isSuccess, String result) {

                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + " ZmnLocationService-ping服务器：" + ServerUrls.pingUrl + "：状态：" + isSuccess + ":结果:" + result);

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
     * Returns false and starts a login when LoginState reports 1, and returns true for any other
     * state.
     */
    private boolean checkTrackSettingPattern(){
// 用户登录才能保持轨迹记录

        if (LoginState.getInstance().getState() == 1) {
           // 登陆过期
          new LoginManager().login();
            return false;
        }
        return true;
    }


    /**
     * 更新当前轨迹的结束时间、里程和时长
     */
    private void recordTrackPoint() {
        // Same summary update as the job-driven poller but with no day-change check, so the
        // duration keeps growing from the record's create time.
        boolean trackPointSetting = TrackManager.getInstance().getInterval() == 1;
        if (trackPointSetting) {

            TrackDataBase trackDb = TrackManager.getInstance().getDatabase();
            String userName = UserSession.getInstance().getUser().getUser_phone_num();
            String trackCreateTime = trackDb == null ? null : trackDb.getTrackCreateTime();
            if (trackDb == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(trackCreateTime)) {
                return;
            }
            TrackRecord trackRecord = trackDb.findTrack(userName, trackCreateTime);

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
                // Whole seconds, truncated: a gap of 59,999 ms gives 59.
                long gapSecond = (endTimeLong - startTimeLong) / 1000;
                double trackDistance = trackRecord.getDistance();
                trackDb.updateTrackSummary(FormatUtils.formatTime(5, endTimeLong),
                        trackDistance, gapSecond);
            }

        }
    }

    public void notifyLocationListeners(Location location) {
        if (location == null) {
            return;
        }

        // Rejects locations with latitude or longitude below 1, which drops 0,0 and also every
        // negative coordinate.
        if (location.getLatitude() < 1
                || location.getLongitude() < 1
        )
            return;


        for (LocationCallback locationCallback : this.locationListeners) {

            locationCallback.onLocationChanged(location);
        }

    }

    public void addLocationListener(LocationCallback locationCallback) {
        this.locationListeners.add(locationCallback);
    }

}
