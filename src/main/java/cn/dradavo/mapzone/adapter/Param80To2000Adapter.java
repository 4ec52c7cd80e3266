package cn.dradavo.mapzone.adapter;

import android.content.Context;

import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;

import java.util.List;

/**
 * The 80参数到2000参数 parameter sets of the coordinate parameter screen; the active one is kept under
 * "80-2000参数".
 */
public class Param80To2000Adapter extends GpsParamAdapter {
    public Param80To2000Adapter(Context context, List<GPSCoordinateParameterBean> items) {
        super(context, items, "80-2000参数", 5);
    }
}
