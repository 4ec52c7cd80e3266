package app.track;

import android.content.ContentValues;

import com.calvira.dradavo.database.SystemDbHelper;

import lib.core.base.kit.app.common.format.FormatUtils;

/**
 * One track, as a row of the track table of system.db. The create time (yyyyMMddHHmmss) is its
 * key and is also read as its id and time tag; other names read the same columns: begin time is
 * the start time, duration the time sum, upload state the commit state, record mode the track
 * type, card number/barcode the device mac, the managed-area (valid) distance and time the ghq
 * columns.
 */
public class TrackRecord {
    private int id;
    private String trackCreateTime;
    private String trackName;
    private String startTime;
    private String endTime;
    private double distance;
    private long timeSum;
    private String userPhoneNum;
    private int committed;
    private String mzguid;
    private double ghqDistance;
    private String ghqTime;
    private String placeName;
    private String actionContent;
    private String macAddress;
    private String deviceTrackId;
    private int syncState;
    private int trackType;
    private int status;
    private int pointCount;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTrackCreateTime() { return trackCreateTime; }
    public void setTrackCreateTime(String trackCreateTime) { this.trackCreateTime = trackCreateTime; }
    public String getCreateTime() { return trackCreateTime; }
    public String getTrackId() { return trackCreateTime; }
    public String getTimeTag() { return trackCreateTime; }

    public String getTrackName() { return trackName; }
    public void setTrackName(String trackName) { this.trackName = trackName; }

    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getBeginTime() { return startTime; }

    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public long getTimeSum() { return timeSum; }
    public void setTimeSum(long timeSum) { this.timeSum = timeSum; }
    public long getDuration() { return timeSum; }

    public String getUserPhoneNum() { return userPhoneNum; }
    public void setUserPhoneNum(String userPhoneNum) { this.userPhoneNum = userPhoneNum; }

    public int getCommitState() { return committed; }
    public void setCommitted(int committed) { this.committed = committed; }
    public void setCommitState(int commitState) { this.committed = commitState; }
    public int getUploadState() { return committed; }
    public void setUploadState(int uploadState) { this.committed = uploadState; }

    public String getMzguid() { return mzguid; }
    public void setMzguid(String mzguid) { this.mzguid = mzguid; }

    public void setGhqDistance(double ghqDistance) { this.ghqDistance = ghqDistance; }
    public double getManageAreaDistance() { return ghqDistance; }
    public double getValidDistance() { return ghqDistance; }
    public void setGhqTime(String ghqTime) { this.ghqTime = ghqTime; }
    public String getManageAreaTime() { return ghqTime; }
    public String getValidTime() { return ghqTime; }

    public String getPlaceName() { return placeName; }
    public void setPlaceName(String placeName) { this.placeName = placeName; }
    public void setActionContent(String actionContent) { this.actionContent = actionContent; }

    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getCardNumber() { return macAddress; }
    public String getCardBarcode() { return macAddress; }
    public void setDeviceTrackId(String deviceTrackId) { this.deviceTrackId = deviceTrackId; }
    public String getDeviceId() { return deviceTrackId; }

    public void setSyncState(int syncState) { this.syncState = syncState; }
    public int getSyncState() { return syncState; }

    public int getTrackType() { return trackType; }
    public void setTrackType(int trackType) { this.trackType = trackType; }
    public int getRecordMode() { return trackType; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getTrackStatus() { return status; }

    public int getPointCount() { return pointCount; }
    public void setPointCount(int pointCount) { this.pointCount = pointCount; }
    public int getUploadedCount() { return pointCount; }

    /**
     * Writes this track's name and recorded distance into its row of the track table; the end time
     * and time sum are left as the caller stored them.
     */
    public int save() {
        ContentValues values = new ContentValues();
        if (trackName != null) {
            values.put("trackName", trackName);
        }
        values.put("distance", FormatUtils.roundValue(distance));
        return SystemDbHelper.getDatabase().update("track", values, "track_create_time=?", new String[]{trackCreateTime});
    }
}
