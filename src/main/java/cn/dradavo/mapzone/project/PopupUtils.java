package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import cn.dradavo.mapzone.R;

import geo.mobile.map.sdk.core.data.geometry.GeometryType;

/**
 * Window helpers of the popups and dialogs: a dialog's width, the dimming of the screen behind a
 * popup, and the icon of a layer's geometry type.
 */
public class PopupUtils {

    /** Sets the dialog's width in dp (applied when it shows). */
    public static void setDialogWidth(Dialog dialog, int widthDp) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = Math.round(widthDp * dialog.getContext().getResources().getDisplayMetrics().density);
        dialog.getWindow().setAttributes(params);
    }

    /** 1.0 shows the screen as it is; less dims it behind a popup. */
    public static void setWindowAlpha(float alpha, Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    public static int getGeometryIcon(GeometryType type) {
        if (type == null) {
            return R.drawable.ic_geometry_point;
        }
        switch (type) {
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return R.drawable.ic_geometry_polyline;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                return R.drawable.ic_geometry_polygon;
            default:
                return R.drawable.ic_geometry_point;
        }
    }
}
