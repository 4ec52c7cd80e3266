/*
 * Checks that the track manager drops unusable GPS fixes, works out the distance of an accepted
 * fix from the last accepted one, stores saved points under the current track and resets the point
 * count when the track ends. The helper fix builds each sample as a GPS-provider Location, and
 * newTrack gives each test a fresh manager bound to the Robolectric application.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tracks: fixes are filtered and recorded into system.db, and ending the track clears the current one. */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    /**
     * Only longitude, latitude, time, accuracy and speed are set, so each test case varies exactly
     * the value the manager filters on.
     */
    public static Location fix(double lon, double lat, long time, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        return location;
    }

    /** A track started by a new track manager, on system.db. */
    public static TrackManager newTrack() {
        // Clearing the singleton makes getInstance build a new manager instead of reusing one left
        // by another test; the context must be set before startTrack so the track is created in
        // the application's database.
        TrackManager.instance = null;
        TrackManager manager = TrackManager.getInstance();
        manager.trackDataBase.setContext(RuntimeEnvironment.getApplication());
        manager.startTrack();
        return manager;
    }

    @Test
    public void badFixesAreDroppedAndGoodOnesRecordedWithTheirDistance() throws Exception {
        Screens.freshSettings();
        TrackManager manager = newTrack();
        String track = manager.trackDataBase.getTrackCreateTime();
        long t0 = System.currentTimeMillis() - 60_000;

        assertNotNull(manager.addLocationPoint(fix(116.40, 39.90, t0, 10, 1)));
        // too coarse, too fast, outside the country's bounds, older than the last fix
        assertNull(manager.addLocationPoint(fix(116.4005, 39.90, t0 + 10_000, 500, 1)));
        assertNull(manager.addLocationPoint(fix(116.4005, 39.90, t0 + 10_000, 10, 150)));
        assertNull(manager.addLocationPoint(fix(2.35, 48.85, t0 + 10_000, 10, 1)));
        assertNull(manager.addLocationPoint(fix(116.4005, 39.90, t0 - 10_000, 10, 1)));

        // The dropped fixes do not become the reference point: the Paris fix would have made this
        // distance huge, and the others share this longitude, which would have made it zero.
        // 0.0005 × 111 320 m × cos 39.9° ≈ 42.7 m from the first fix.
        TrackPoint walked = manager.addLocationPoint(fix(116.4005, 39.90, t0 + 20_000, 10, 2));
        assertNotNull(walked);
        // 0.0005 degrees of longitude at 39.9 degrees north is about 42.7 m
        assertEquals(42.7, walked.getDistance(), 1.0);
        manager.saveTrackPoint(walked);
        // Only one point is stored, because the first accepted fix was returned but never passed
        // to saveTrackPoint.
        assertEquals(1, manager.trackDataBase.getTrackPoints(track).size());
        assertEquals(116.4005, manager.trackDataBase.getTrackPoints(track).get(0).getLongitude(), 1e-6);

        // startTrack made one track row.
        assertEquals(1, manager.trackDataBase.getAllTracks().size());

        manager.endTrack();
        assertEquals(0, manager.getCurrentTrackPointCount());
    }
}
