package cn.dradavo.mapzone.adapter;

import android.content.Context;

import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;

import java.util.List;

/**
 * The 54参数到80参数 parameter sets of the coordinate parameter screen; the active one is kept under
 * "54-80参数".
 */
public class Param54To80Adapter extends GpsParamAdapter {
    public Param54To80Adapter(Context context, List<GPSCoordinateParameterBean> items) {
        super(context, items, "54-80参数", 3);
    }
}
