/*
 * Adds only a title and run to SegmentPanel's layer choice. run passes the chosen layer and the
 * map control to MapCommandHelper.executeCopy and returns that result unchanged.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.View;

import app.map.layer.FeatureLayer;
import cn.dradavo.mapzone.project.MapCommandHelper;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 36, copy to: the selected feature is copied into the chosen editable layer.
 */
public class CopyPanel extends SegmentPanel {

    public CopyPanel(Context context, View contentView) {
        super(context, contentView);
    }

    @Override
    protected String getTitle() {
        return "复制到：选择目标图层";
    }

    @Override
    protected boolean run(FeatureLayer layer, MapControl mapControl) {
        return MapCommandHelper.executeCopy(context, layer, mapControl);
    }
}
