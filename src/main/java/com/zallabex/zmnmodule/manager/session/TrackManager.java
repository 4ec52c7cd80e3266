/*
 * Holds shared track-recording state as one instance: a track pattern and a setting pattern that
 * are read lazily from AppSettings and written back on set, a tracking flag, a tag, and an
 * interval field that also serves as the persisted track status. It finds the current user's
 * newest track and that track's last point through the TrackDataBase held by TrackRecorder, which
 * getDatabase re-reads on every call.
 */
package com.zallabex.zmnmodule.manager.session;

import android.text.TextUtils;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;
import com.zallabex.zmnmodule.login2.UserSession;

import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecord;
import app.track.TrackRecorder;

import java.util.List;

public class TrackManager {
    /**
     * -1 means not yet loaded; getTrackSettingPattern fills it on first use. The field is public,
     * so direct reads skip that loading.
     */
    public int trackSettingPattern = -1;
    private static TrackManager instance;
    private com.draderio.core.action.ActionListener trackInfo;
    /**
     * 0 means not yet loaded and getTrackPattern reads settings, default 3; if 0 itself is stored,
     * every call re-reads it.
     */
    public int trackPattern = 0;
    private boolean tracking = false;
    /**
     * Same field as the track status: setInterval changes what getTrackStatus returns, but unlike
     * setTrackStatus it does not persist it.
     */
    private int interval = 2;
    private String trackTag = "";
    /**
     * Cached by getDatabase and cleared by closeDatabase.
     */
    private TrackDataBase database;


    private TrackManager() {

    }

    public static TrackManager getInstance() {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager();
                }
            }
        }
        return instance;
    }

    public void setTrackPattern(int trackPattern, HomeFragment homeFragment) {
        this.trackPattern = trackPattern;
        // Persisted under "track_pattern" so getTrackPattern can restore it after the field is
        // reset to 0.
        AppSettings.getInstance().setInt("track_pattern", trackPattern);
        RunLogger.log("巡护模式设定：" + trackPattern);
    }

    public void setTrackSettingPattern(int trackSettingPattern) {
        this.trackSettingPattern = trackSettingPattern;
        AppSettings.getInstance().setInt("track_setting_pattern", trackSettingPattern);
    }

    public TrackRecord getLastTrack() {
        String user_phone_num = UserSession.getInstance().getUser().getUser_phone_num();
        TrackDataBase trackDataBase = TrackManager.getInstance().getDatabase();
        if (TextUtils.isEmpty(user_phone_num) || trackDataBase == null) {
            RunLogger.log("getLastTrackBean->null");

            return null;
        }
        // 转义单引号，防止SQL注入
        List<TrackRecord> trackRecordList = trackDataBase.queryTracks("select * from track where user_phone_num ='" + user_phone_num.replace("'", "''") + "' order by track_create_time DESC");
        if (trackRecordList.isEmpty() || trackRecordList.size() == 0) {
            RunLogger.log("getLastTrackBean->null2");
            return null;
        }
        RunLogger.log("获取的轨迹列表中第一条时间为：" + trackRecordList.get(0).getTrackCreateTime());
        return trackRecordList.get(0);
    }

    public TrackPoint getLastTrackPoint() {

        // getLastTrack calls getDatabase, which refreshes the database field checked and used just
        // below.
        TrackRecord trackRecord = getLastTrack();
        if (trackRecord == null || database == null) {
            RunLogger.log("getLastTrackLastPoint->null");

            return null;
        }
        List<TrackPoint> pointsOfTrack = database.getPointsOfTrack(trackRecord);
        if (pointsOfTrack.isEmpty() || pointsOfTrack.size() == 0) {
            RunLogger.log("getLastTrackLastPoint->null2");
            return null;
        }

        // The last element of the list returned by getPointsOfTrack is taken as the track's last
        // point.
        return pointsOfTrack.get(pointsOfTrack.size() - 1);
    }


    public String getTrackTag() {
        return trackTag;
    }

    public TrackDataBase getDatabase() {
        // Always re-reads TrackRecorder's reference, so after closeDatabase the next call sets the
        // field again.
        database = TrackRecorder.getInstance().trackDataBase;
        return database;
    }

    public int getTrackPattern() {
        if (trackPattern == 0) {
            // Falls back to 3 when nothing was stored.
            trackPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_pattern", 3));
        }
        return trackPattern;
    }

    public int getTrackSettingPattern() {

        if (trackSettingPattern == -1) {
            // Falls back to 0 when nothing was stored.
            trackSettingPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern", 0));
        }
        return trackSettingPattern;
    }

    public com.draderio.core.action.ActionListener getTrackInfo() {
        return trackInfo;
    }

    public boolean isTracking() {
        return tracking;
    }

    public int getInterval() {
        return interval;
    }

    public void setTracking(boolean tracking, HomeFragment homeFragment) {
        // Kept only in memory; a non-null fragment has its adapter refreshed to show the change.
        this.tracking = tracking;
        if (homeFragment != null) {
            homeFragment.refreshAdapter();
        }

    }

    public void setInterval(int interval) {
        this.interval = interval;
    }


    public void setTrackTag(String trackTag) {
        this.trackTag = trackTag;
    }

    public void closeDatabase() {
        if (database != null) {
            // The same object TrackRecorder holds is closed; only this class's field is cleared.
            database.closeDatabase();
            database = null;
        }
    }

    /**
     * 巡护状态：1 巡护中，2 未巡护，即 interval（实时位置、轨迹计时与时长按它判断）；保存在设置里，重启后由 restoreTrackState 取回。
     */
    public int getTrackStatus() {
        return interval;
    }

    public void setTrackStatus(int trackStatus) {
        // Writes the field and persists it under "track_status", which restoreTrackState reads
        // back.
        this.interval = trackStatus;
        AppSettings.getInstance().setInt("track_status", trackStatus);
    }

    public void restoreTrackState() {
        // Falls back to 2 when no status was stored.
        interval = AppSettings.getInstance().getInt("track_status", 2);
    }

    public void setTrackInfo(com.draderio.core.action.ActionListener trackInfo) {
        this.trackInfo = trackInfo;
    }
}
