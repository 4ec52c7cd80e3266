/*
 * Hosts the satellite status fragment for the GNSS screen. The fragment is created once in
 * onInitialize, and on each resume it is told to refresh only when location services are on. Back
 * presses are never intercepted.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SatelliteFragment;

import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class GpsControlActivity extends MzTitleBarActivity {

    private SatelliteFragment satelliteFragment;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_gps_control);
        setTitle("GNSS");
        reportMessage("GNSS界面初始化");

        satelliteFragment = SatelliteFragment.newInstance();
        replaceFragment(R.id.fragment_satellite, satelliteFragment);
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }


    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // satelliteFragment is assigned in onInitialize, which runs before the screen is resumed.
        if (isGpsEnabled(context)) {
            satelliteFragment.refreshStatus();
        }
    }

    /**
     * Delegates to the app-wide location check. It does not look at the GPS provider separately.
     */
    public boolean isGpsEnabled(Context context) {
        return AppFlags.isLocationEnabled(context);
    }
}
