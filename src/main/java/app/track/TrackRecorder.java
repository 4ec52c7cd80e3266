package app.track;

import android.location.Location;

import com.calvira.dradavo.common.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.geometry.GeoPoint;

/**
 * The patrol module's track recorder: TrackManager's singleton itself (getInstance of either
 * hands the same object, so the track service and the patrol pages record into one track), that
 * also keeps the open track as a record, its time, and whether a fix of another day than the
 * track's came in.
 */
public class TrackRecorder extends TrackManager {
    public TrackRecord currentTrack = new TrackRecord();
    public boolean crossedDay;
    public final TimeSource timeSource = new TimeSource();
    public final TrackTime trackTime = new TrackTime();

    /** The clock the recorder stamps with, as yyyyMMddHHmmss. */
    public static class TimeSource {
        public String getCurrentTime() {
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
    }

    /** The create time (yyyyMMddHHmmss) of the open track. */
    public class TrackTime {
        public String getValue() {
            return currentTrack.getTrackCreateTime();
        }
    }

    public TrackRecorder() {
        // The patrol pages' database gets the application's context, as the main pages give it theirs.
        trackDataBase.setContext(AppSettings.getInstance().getContext());
    }

    public static TrackRecorder getInstance() {
        return (TrackRecorder) TrackManager.getInstance();
    }

    private void loadCurrentTrack() {
        currentTrack.setTrackCreateTime(trackDataBase.getTrackCreateTime());
        currentTrack.setTrackName(trackDataBase.getTrackName());
        currentTrack.setStartTime(trackDataBase.getStartTime());
    }

    @Override
    public void restoreTrack(String trackcreatetime) {
        super.restoreTrack(trackcreatetime);
        if (currentTrack != null && trackcreatetime != null && !trackcreatetime.isEmpty()) {
            loadCurrentTrack();
        }
    }

    @Override
    public void startTrack() {
        super.startTrack();
        crossedDay = false;
        loadCurrentTrack();
    }

    @Override
    public void resetTrack() {
        super.resetTrack();
        currentTrack = new TrackRecord();
        crossedDay = false;
    }

    @Override
    public TrackPoint addLocationPoint(Location location) {
        TrackPoint point = super.addLocationPoint(location);
        if (point != null) {
            currentTrack.setDistance(point.getDistance());
            String id = currentTrack.getTrackId();
            if (id != null && id.length() >= 8
                    && !id.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date(point.getGpsTimeMillis())))) {
                crossedDay = true;
            }
        }
        return point;
    }

    public List<GeoPoint> getGeoPoints(String createTime) {
        return getPointsOf(createTime);
    }
}
