/*
 * Signs in a team-leader user against a shared stub server that holds one teammate placed near the
 * user, then caches a position and zooms the map around it. Each shortcut in the quick-layer menu
 * is then checked by polling until its overlay has markers. The teammate's drawn screen point is
 * tapped, and the test waits for the details page to show the teammate's name and phone. The
 * before/after hook clears process-wide state that would otherwise leak between tests.
 */
package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.map.overlay.TeammateOverlay;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import stubs.server.StubServer;

/** Teammates: the map's shortcut menu draws the nearby teammates and (for a team leader) the team's positions; a tap on a teammate shows the details. */
@RunWith(RobolectricTestRunner.class)
public class TeammatesOnMapTest {

    /** The home's page state and the nearby-teammates task (it keeps the map of the first main page that showed the shortcut menu) outlive a test's page: an earlier test may have left them. */
    @Before
    @After
    public void releaseHomeState() throws Exception {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
        // The task's static instance field is set back to null through reflection, so this test
        // does not start with a task built by an earlier one.
        java.lang.reflect.Field task = com.zallabex.zmnmodule.track.TeammateNearbyTask.class.getDeclaredField("instance");
        task.setAccessible(true);
        task.set(null, null);
    }

    @Test
    public void nearbyTeammatesAndTeamPositionsAreDrawnAndShowTheirDetails() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000331", "secret");
        JsonObject leader = MainPageFunctionsTest.addUser(server, "13900000331", "队长", "530101", "林场", "");
        // The role is added to the record addUser returned, and the next line registers the phone
        // again with that record.
        leader.addProperty("user_role", "2");
        server.patrol.addUser("13900000331", "secret", leader);
        JsonObject mate = new JsonObject();
        mate.addProperty("user_id", "M32");
        mate.addProperty("real_name", "巡护员乙");
        mate.addProperty("org_bh", "530101");
        mate.addProperty("sex", "2");
        server.patrol.addUser("13900000332", "other", mate);
        // This puts the teammate at 102.711, 25.0405, which is 0.001° east and 0.0005° north of
        // the fix cached below. That point lies inside the 102.70–102.72 by 25.03–25.05 envelope
        // the map zooms to.
        server.patrol.place("13900000332", 102.711, 25.0405);

        android.content.Intent signedIn = XhLoginActivityTest.signIn("13900000331", "secret");
        assertEquals(XHMainActivity.class.getName(), signedIn.getComponent().getClassName());
        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class, signedIn).setup().visible().get();
        Location here = new Location("gps");
        here.setLongitude(102.71);
        here.setLatitude(25.04);
        main.updateLocationCache(here);
        MapControl map = main.getMapControl();
        map.getGeoMap().zoomTo(new app.map.geometry.Envelope(app.geometry.crs.CoordinateSystem.getDefault(), 102.70, 102.72, 25.03, 25.05));

        main.findViewById(R.id.kuaijietuceng).performClick();
        main.quickLayerPopup.contentView.findViewById(R.id.shortcut_my_teammate_ll).performClick();
        // The null check comes first because the overlay may not exist until the shortcut's
        // request has answered.
        PatrolTracksTest.waitFor(() -> map.getGeoMap().getTeammateOverlay() != null && !map.getGeoMap().getTeammateOverlay().markers.isEmpty());
        // the stand-in serves every test of the run: other patrols' live positions may be near too
        TeammateOverlay.TeammateMarker marker = map.getGeoMap().getTeammateOverlay().markers.stream().filter(m -> "巡护员乙".equals(m.label)).findFirst().get();
        // coordinates[0] holds the longitude, and it matches the value the server placed.
        assertEquals(102.711, marker.coordinates[0], 1e-9);

        main.quickLayerPopup.contentView.findViewById(R.id.shortcut_position_aggregation_ll).performClick();
        // The marker list itself may still be null before positions arrive, so it is checked
        // before isEmpty.
        PatrolTracksTest.waitFor(() -> map.getGeoMap().getMarkerOverlay() != null && map.getGeoMap().getMarkerOverlay().markers != null
                && !map.getGeoMap().getMarkerOverlay().markers.isEmpty());
        assertFalse(server.patrol.records("getHlyPosition.do").isEmpty());
        // In the aggregated positions, the teammate's user_id M32 is carried as the marker's
        // iconPath.
        assertTrue(map.getGeoMap().getMarkerOverlay().markers.stream().anyMatch(m -> "M32".equals(m.iconPath)));

        // the user taps the teammate where the map drew it
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
        // screenPoint is read only after the draw above. That draw uses a bitmap of at least 1×1,
        // so it still runs if the map has no size yet.
        float x = marker.screenPoint.x, y = marker.screenPoint.y;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        PatrolTracksTest.waitFor(() -> XhLoginActivityTest.texts(main.getWindow().getDecorView()).contains("巡护员乙"));
        String shown = XhLoginActivityTest.texts(main.getWindow().getDecorView());
        // Passing shown as the message prints the whole page text if the check fails.
        assertTrue(shown, shown.contains("巡护员乙") && shown.contains("13900000332") && shown.contains("男"));
    }
}
