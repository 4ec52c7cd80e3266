package cn.dradavo.mapzone.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;

/** The home's coordinate bar shows the GPS fix that the location service hands on. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateTopViewTest {
    /** A project still loading ends inside this test. */
    @org.junit.After
    public void settle() {
        Home.settle();
    }

    @Test
    public void fixIsShownInTheCoordinateBar() throws Exception {
        ServerSetup.start();
        Screens.freshSettings();
        MainActivity home = Home.open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.391235);
        fix.setLatitude(39.907456);
        fix.setAltitude(50);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        Home.idle();
        // the map's system is geographic here, so the projected line shows the fix's degrees
        assertEquals("投  影 : 116.391235,39.907456", ((TextView) home.findViewById(R.id.coordinatesetting)).getText().toString());
    }
}
