package cn.dradavo.mapzone.adapter;

import android.content.Context;

import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;

import java.util.List;

/**
 * The 54参数到WGS84 parameter sets of the coordinate parameter screen; the active one is kept under
 * "54参数".
 */
public class Wgs54ParamAdapter extends GpsParamAdapter {
    public Wgs54ParamAdapter(Context context, List<GPSCoordinateParameterBean> items) {
        super(context, items, "54参数", 1);
    }
}
