package cn.dradavo.mapzone.adapter;

import android.content.Context;

import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;

import java.util.List;

/**
 * The 54参数到2000参数 parameter sets of the coordinate parameter screen; the active one is kept under
 * "54-2000参数".
 */
public class Param54To2000Adapter extends GpsParamAdapter {
    public Param54To2000Adapter(Context context, List<GPSCoordinateParameterBean> items) {
        super(context, items, "54-2000参数", 4);
    }
}
