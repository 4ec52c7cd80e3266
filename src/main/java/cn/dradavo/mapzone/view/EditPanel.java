package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

import app.geometry.GeoPoint;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.gps.RequestPool;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * State 4, navigation to a point: the point is shown on the map, and each fix of the location
 * service tells the distance and the bearing from the position to it.
 */
public class EditPanel implements GpsListener {
    /** True from show until the panel closes. */
    public static boolean isOpened = false;

    private final Context context;
    private GeoPoint target;
    private PopupWindow popupWindow;
    private TextView infoView;

    public EditPanel(Context context, GeoPoint target) {
        this.context = context;
        this.target = target;
    }

    public void updatePoint(GeoPoint point) {
        this.target = point;
        MapzoneApplication.getInstance().getMapControl().showPoint(point);
        if (infoView != null) {
            infoView.setText(describe(null));
        }
    }

    public void show() {
        if (popupWindow == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.panel_navigation_layout, null, false);
            infoView = view.findViewById(R.id.tv_navigation_panel);
            view.findViewById(R.id.btn_close_navigation_panel).setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick_try(View v) {
                    dismiss();
                }
            });
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        MapzoneApplication.getInstance().getMapControl().showPoint(target);
        infoView.setText(describe(null));
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
        RequestPool pool = MapzoneApplication.getInstance().getRequestPool();
        if (pool != null) {
            pool.addListener(this);
        }
        isOpened = true;
    }

    /** The text for a fix: the target, and with a fix the distance in metres and the bearing. */
    private String describe(Location location) {
        String text = String.format(Locale.US, "目标 %.6f, %.6f", target.getLongitude(), target.getLatitude());
        if (location != null) {
            float[] result = new float[2];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), target.getLatitude(), target.getLongitude(), result);
            text += String.format(Locale.US, "  距离 %.1f 米  方位 %.0f°", result[0], (result[1] + 360) % 360);
        }
        return text;
    }

    /** The panel goes and the location service is left. */
    public void hide() {
        RequestPool pool = MapzoneApplication.getInstance().getRequestPool();
        if (pool != null) {
            pool.removeListener(this);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        isOpened = false;
    }

    public void close() {
        hide();
    }

    /** Navigation ends: the panel goes and the home returns to its default state. */
    public void dismiss() {
        hide();
        MainPageStateBiz.getInstance().setState(0);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (infoView != null) {
            infoView.setText(describe(location));
        }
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
}
