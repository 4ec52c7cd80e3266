/*
 * Starts LocationService under Robolectric with a static ServiceConnection already installed, so
 * the binder handed to that connection can be checked against the running service. Fixes are
 * injected by calling onLocationChanged directly. Recording listeners then show how registration,
 * deduplication, copying and removal behave. The static connection is cleared at the end because
 * it outlives the service.
 */
package cn.dradavo.mapzone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.calvira.dradavo.gps.GpsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The shared location session of the map home: the home gets the binder, each listener each fix once. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Builds a listener that only records fixes and ignores provider and status events.
     */
    private static GpsListener recordingInto(List<Location> fixes) {
        return new GpsListener() {
            @Override
            public void onLocationChanged(Location location) {
                fixes.add(location);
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
        };
    }

    @Test
    public void theHomeIsBoundAndEveryListenerHearsEachFixOnceAsItsOwnCopy() {
        // A one-slot array lets the anonymous connection store the binder where the test can read
        // it.
        IBinder[] bound = new IBinder[1];
        LocationService.setServiceConnection(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The connection is set before create, so the binder is delivered while the service
        // starts. startCommand passes flags 0 and start id 1.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationService service = controller.get();
        assertSame(service, ((LocationService.LocationBinder) bound[0]).getService());

        List<Location> first = new ArrayList<>();
        List<Location> second = new ArrayList<>();
        GpsListener firstListener = recordingInto(first);
        service.addListener(firstListener);
        // Adding the same listener twice must still deliver each fix to it only once.
        service.addListener(firstListener);
        service.addListener(recordingInto(second));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.907333);
        fix.setLongitude(116.391083);
        service.onLocationChanged(fix);

        assertEquals(1, first.size());
        assertEquals(1, second.size());
        assertEquals(116.391083, first.get(0).getLongitude(), 1e-9);
        // Each listener receives its own copy of the fix, neither the original object nor another
        // listener's copy, so one listener changing its Location cannot affect another.
        assertNotSame(fix, first.get(0));
        assertNotSame(first.get(0), second.get(0));

        service.removeListener(firstListener);
        // After removal, only the second listener records the repeated fix, which gives counts of
        // 1 and 2.
        service.onLocationChanged(fix);
        assertEquals(1, first.size());
        assertEquals(2, second.size());

        controller.destroy();
        // The connection is static, so it is cleared to keep later tests from receiving this
        // test's binder callback.
        LocationService.setServiceConnection(null);
    }
}
