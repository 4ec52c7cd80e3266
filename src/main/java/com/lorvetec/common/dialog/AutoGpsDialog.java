/*
 * Shows live GPS readings in a bottom panel and hands the chosen save location to a
 * GpsResultListener. A FormConfig started through startLocating, with this dialog as its
 * FormEvent, pushes GpsInfo snapshots into onGpsUpdated. That method keeps the latest snapshot and
 * rewrites every label, showing the placeholder text for values not yet obtained. Confirming reads
 * the snapshot's save location, or shows a toast when there is none. Detaching the window calls
 * stopLocating on the current locator so that updates stop reaching a dialog that is gone.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormEvent;
import app.geometry.GeoPoint;
import com.lorvetec.common.util.DensityUtils;

import java.util.List;

/**
 * Shows live GPS status pushed from a FormConfig through onGpsUpdated. Saving returns the save
 * location.
 */
public class AutoGpsDialog extends BasePanelDialog implements FormEvent {
    private TextView satelliteCountView;
    private TextView satellitePrecisionView;
    private TextView elevationView;
    private TextView timeView;
    private TextView locationView;
    private TextView saveLocationView;
    private GpsResultListener resultListener;
    private TextView saveSridView;
    /**
     * Digits used only for the save location; the raw location label is always formatted with 8
     * digits.
     */
    private int decimalPlaces;
    /**
     * Replaced by startLocating, so onDetachedFromWindow stops whichever source was started last.
     */
    private FormConfig locator;
    /**
     * Stays null until the first update arrives; onConfirmClick treats null the same as a missing
     * save location.
     */
    private GpsInfo gpsInfo;

    public AutoGpsDialog(Context context, String title, FormConfig locator) {
        super(context);
        this.locator = locator;
        setTitleText(title);
        setConfirmText("保存");
        // Inflates into the base panel's content container, so findViews can only run after this
        // call.
        setContentView(R.layout.panel_auto_get_gps_panel_layout);
        findViews();
        decimalPlaces = 8;
    }

    private String formatPrecision(GpsInfo info) {
        // A precision of exactly 0 is read as "not yet obtained" and shows the placeholder instead
        // of a number.
        return info.precision == 0 ? "获取中……" : DensityUtils.format(info.precision, 1) + " 米";
    }

    private String formatSatelliteCount(GpsInfo info) {
        return info.satelliteCount == 0 ? "获取中……" : String.valueOf(info.satelliteCount);
    }

    private String formatTime(GpsInfo info) {
        return TextUtils.isEmpty(info.time) ? "获取中……" : info.time;
    }

    private void findViews() {
        satelliteCountView = (TextView) findViewById(R.id.tv_satellite_size_gps_panel);
        satellitePrecisionView = (TextView) findViewById(R.id.tv_satellite_precision_gps_panel);
        elevationView = (TextView) findViewById(R.id.tv_elevation_gps_panel);
        timeView = (TextView) findViewById(R.id.tv_time_gps_panel);
        locationView = (TextView) findViewById(R.id.tv_gps_location_gps_panel);
        saveLocationView = (TextView) findViewById(R.id.tv_save_location_gps_panel);
        saveSridView = findViewById(R.id.tv_save_location_srid_gps_panel);
    }

    public void setResultListener(GpsResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public void onConfirmClick() {
        GeoPoint location = gpsInfo == null ? null : gpsInfo.getSaveLocation();
        if (location == null) {
            Toast.makeText(getContext(), "未获取到gps信号。", Toast.LENGTH_SHORT).show();
        } else {
            // A clone is read because GpsInfo.setSaveLocation mutates its GeoPoint in place on
            // each later update.
            location = location.clone();
            if (resultListener != null) {
                // The listener's boolean result is ignored here, and the dialog dismisses whenever
                // a save location exists.
                resultListener.onLocationConfirmed(location.getX(), location.getY(), gpsInfo.elevation);
            }
            dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (locator != null) {
            // Passes this dialog, the same FormEvent given to startLocating, so the source can
            // drop this receiver.
            locator.stopLocating(this);
        }
        super.onDetachedFromWindow();
    }

    private String formatElevation(GpsInfo info) {
        return info.elevation == 0 ? "获取中……" : DensityUtils.format(info.elevation, 1) + " 米";
    }

    /**
     * Returns false without starting anything when configSource is null; otherwise returns the
     * source's own result.
     */
    public boolean startLocating(String layer, String field, FormConfig configSource, List<String> depends) {
        locator = configSource;
        if (configSource != null) {
            return configSource.startLocating(layer, field, this, depends);
        }
        return false;
    }

    @Override
    public void onGpsUpdated(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
        satelliteCountView.setText("卫星个数：" + formatSatelliteCount(gpsInfo));
        satellitePrecisionView.setText("卫星精度：" + formatPrecision(gpsInfo));
        elevationView.setText("海拔：" + formatElevation(gpsInfo));
        timeView.setText(formatTime(gpsInfo));
        // The raw location is fixed at 8 digits, while the save location follows setDecimalPlaces.
        locationView.setText(formatLocation(gpsInfo.location, 8));
        saveLocationView.setText(formatLocation(gpsInfo.saveLocation, decimalPlaces));
        // The SRID is shown as given, with no placeholder when it is null.
        saveSridView.setText(gpsInfo.getSrid());
    }

    private String formatLocation(GeoPoint location, int decimal) {
        return location == null ? "获取中……" : DensityUtils.format(location.getX(), decimal) + " , " + DensityUtils.format(location.getY(), decimal);
    }


    /**
     * Mutable snapshot of one GPS reading; a zero count, precision or elevation, an empty time and
     * a null point all mean "not yet obtained".
     */
    public static class GpsInfo {
        private int satelliteCount;
        private double precision;
        private double elevation;
        private String time;

        private GeoPoint location;
        private GeoPoint saveLocation;

        private String srid;

        public void setSatelliteCount(int count) {
            this.satelliteCount = count;
        }

        public void setPrecision(double precision) {
            this.precision = precision;
        }

        public GeoPoint getSaveLocation() {
            return saveLocation;
        }

        public void setElevation(double elevation) {
            this.elevation = elevation;
        }

        public void setTime(String time) {
            this.time = time;
        }

        /**
         * Reuses the existing GeoPoint once one exists, so any reference taken earlier sees later
         * coordinates.
         */
        public void setLocation(double x, double y) {
            if (null == this.location) {
                this.location = new GeoPoint(null, x, y);
            } else {
                this.location.set(x, y);
            }
        }

        public void setSaveLocation(double x, double y) {
            if (null == this.saveLocation) {
                this.saveLocation = new GeoPoint(null, x, y);
            } else {
                this.saveLocation.set(x,y);
            }
        }

        public void setSrid(String srid) {
            this.srid = srid;
        }

        public String getSrid() {
            return this.srid;
        }

        /**
         * Returns every field to its "not yet obtained" state except srid, which keeps its last
         * value.
         */
        public void reset() {
            satelliteCount = 0;
            precision = 0;
            elevation = 0;
            time = "";
            location = null;
            saveLocation = null;
        }
    }
}
