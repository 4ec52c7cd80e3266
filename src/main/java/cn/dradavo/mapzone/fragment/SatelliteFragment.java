/*
 * Lists the satellites in the location service's GNSS status, one row each, with a used/visible
 * count above the list. The view is built in code: a summary TextView over a ListView whose
 * adapter wraps rows. The status callback is registered in onResume through refreshStatus and
 * unregistered in onPause, so updates arrive only while the fragment is resumed. Each update
 * rebuilds rows and the summary in showStatus.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The GNSS screen's satellite list: the satellites the receiver reports (system, number, signal
 * strength, whether used in the fix) and the count of used and visible ones, from the location
 * service's GNSS status.
 */
public class SatelliteFragment extends Fragment {
    private TextView summaryView;
    private ArrayAdapter<String> adapter;
    private final List<String> rows = new ArrayList<>();
    private LocationManager locationManager;

    /**
     * Registered with a main-looper Handler, so showStatus can touch the views directly.
     */
    private final GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            showStatus(status);
        }
    };

    public static SatelliteFragment newInstance() {
        return new SatelliteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        summaryView = new TextView(context);
        summaryView.setText("卫星: 0/0");
        layout.addView(summaryView);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        // Height 0 with weight 1 makes the list fill the space below the summary.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes each time the fragment resumes; onPause undoes it.
        refreshStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Still null if refreshStatus returned early because there was no context.
        if (locationManager != null) {
            locationManager.unregisterGnssStatusCallback(statusCallback);
        }
    }

    /** (Re)subscribes to the receiver's satellite status. */
    public void refreshStatus() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Unregistering first means repeated calls never leave two registrations.
            locationManager.unregisterGnssStatusCallback(statusCallback);
            locationManager.registerGnssStatusCallback(statusCallback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            summaryView.setText("没有定位权限");
        }
    }

    private void showStatus(GnssStatus status) {
        rows.clear();
        int used = 0;
        // Example: three satellites, two used in the fix, gives "卫星: 2/3".
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            boolean inFix = status.usedInFix(i);
            if (inFix) {
                used++;
            }
            rows.add(systemName(status.getConstellationType(i)) + " " + status.getSvid(i) + "  "
                    + Math.round(status.getCn0DbHz(i)) + " dB-Hz" + (inFix ? "  ✓" : ""));
        }
        summaryView.setText("卫星: " + used + "/" + status.getSatelliteCount());
        adapter.notifyDataSetChanged();
    }

    private static String systemName(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GPS: return "GPS";
            case GnssStatus.CONSTELLATION_BEIDOU: return "北斗";
            case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case GnssStatus.CONSTELLATION_GALILEO: return "Galileo";
            case GnssStatus.CONSTELLATION_QZSS: return "QZSS";
            case GnssStatus.CONSTELLATION_SBAS: return "SBAS";
            // Constellations not listed, including unknown ones, show as "?".
            default: return "?";
        }
    }
}
