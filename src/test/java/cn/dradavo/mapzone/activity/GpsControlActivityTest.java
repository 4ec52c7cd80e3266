/*
 * Builds the GNSS screen on fresh settings, feeds the shadow of its LocationManager a status
 * holding one satellite, and checks that the satellite fragment's list then has one row. The
 * status is delivered through the main looper, so the looper is idled before the list is read.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The GNSS screen opens with its satellite list and shows what the receiver reports. */
@RunWith(RobolectricTestRunner.class)
public class GpsControlActivityTest {

    @Test
    public void gnssScreenListsReportedSatellites() throws Exception {
        Screens.freshSettings();
        GpsControlActivity activity = Robolectric.buildActivity(GpsControlActivity.class).setup().get();
        // One GPS satellite with id 3, 41 dB-Hz, elevation 40 and azimuth 90, having ephemeris and
        // almanac and used in the fix, with no carrier frequency and no baseband value.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 41f, 40f, 90f, true, true, true, false, 0f, false, 0f)
                .build();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment container's first child is the fragment's root view, and that root's second
        // child is the satellite list.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_satellite)).getChildAt(0);
        assertEquals(1, ((ListView) root.getChildAt(1)).getAdapter().getCount());
    }
}
