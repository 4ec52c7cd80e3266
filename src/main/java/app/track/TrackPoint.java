package app.track;

/**
 * One recorded fix of a track, as a row of the trackPoint table of system.db. Several callers
 * read the same value under other names: the point index is the point id, the time text is the
 * GPS time, the bearing is the direction, the commit state is the committed flag, lon/lat are x/y.
 */
public class TrackPoint {
    private String trackCreateTime;
    private int pointId;
    private double longitude;
    private double latitude;
    private String gpsTime;
    private long gpsTimeMillis;
    private double speed;
    private double altitude;
    private double direction;
    private int valid = 1;
    private int committed;
    private int pointType;
    private double distance;
    private boolean jump;

    public String getTrackCreateTime() { return trackCreateTime; }
    public void setTrackCreateTime(String trackCreateTime) { this.trackCreateTime = trackCreateTime; }

    public int getPointId() { return pointId; }
    public void setPointId(int pointId) { this.pointId = pointId; }
    public int getIndex() { return pointId; }
    public void setPointIndex(int pointIndex) { this.pointId = pointIndex; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getLon() { return longitude; }
    public double getX() { return longitude; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLat() { return latitude; }
    public double getY() { return latitude; }

    public String getGpsTime() { return gpsTime; }
    public void setGpsTime(String gpsTime) { this.gpsTime = gpsTime; }
    public String getTime() { return gpsTime; }
    public void setTime(String time) { this.gpsTime = time; }
    public void setTimeText(String timeText) { this.gpsTime = timeText; }

    public long getGpsTimeMillis() { return gpsTimeMillis; }
    public void setTimeMillis(long timeMillis) { this.gpsTimeMillis = timeMillis; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }

    public double getDirection() { return direction; }
    public void setDirection(double direction) { this.direction = direction; }
    public double getBearing() { return direction; }
    public void setBearing(double bearing) { this.direction = bearing; }

    public int getValid() { return valid; }
    public void setValid(int valid) { this.valid = valid; }

    /** A jump point (too far and too late after the last one) is stored as not valid. */
    public boolean isJump() { return jump; }
    public void setJump(boolean jump) {
        this.jump = jump;
        this.valid = jump ? 0 : 1;
    }

    public int getCommitted() { return committed; }
    public void setCommitted(int committed) { this.committed = committed; }
    public void setCommitState(int commitState) { this.committed = commitState; }

    public int getPointType() { return pointType; }
    public void setPointType(int pointType) { this.pointType = pointType; }
    public int getType() { return pointType; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
}
