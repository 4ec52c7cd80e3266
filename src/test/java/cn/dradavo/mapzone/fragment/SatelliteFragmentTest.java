/*
 * Hosts SatelliteFragment in a blank FragmentActivity, feeds a GNSS status with two satellites
 * through the shadow LocationManager, and reads the fragment's views by position: the first child
 * is the used/visible count text and the second is the list.
 */
package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GNSS screen: the satellites the receiver reports are listed, with the used/visible count. */
@RunWith(RobolectricTestRunner.class)
public class SatelliteFragmentTest {

    @Test
    public void reportedSatellitesAreListedAndCounted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container needs an id so the fragment transaction can add into it.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        SatelliteFragment fragment = SatelliteFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // refreshStatus is called after the fragment is attached and before the simulated status
        // is delivered.
        fragment.refreshStatus();

        // Only the GPS satellite has usedInFix set (the eighth argument) and the BeiDou one does
        // not, so one of the two counts as used, giving 1/2.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38f, 45f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 21, 25f, 30f, 200f, true, true, false, false, 0f, false, 0f)
                .build();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup root = (ViewGroup) fragment.getView();
        assertEquals("卫星: 1/2", ((TextView) root.getChildAt(0)).getText().toString());
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());
        // The second row is BeiDou satellite 21 with its 25 dB-Hz signal, taken from the third
        // argument of its addSatellite call.
        assertEquals("北斗 21  25 dB-Hz", list.getAdapter().getItem(1));
    }
}
