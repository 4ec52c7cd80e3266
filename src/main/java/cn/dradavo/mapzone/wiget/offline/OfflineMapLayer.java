package cn.dradavo.mapzone.wiget.offline;

import android.graphics.Canvas;
import android.graphics.Color;

import app.map.layer.BaseLayer;
import app.map.render.CancelToken;
import app.map.symbol.fill.FillSymbol;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * The offline download's top layer: the outline of the chosen administrative division, the area
 * whose imagery is to be downloaded.
 */
public class OfflineMapLayer extends BaseLayer {
    private final FillSymbol style = new FillSymbol(2f, Color.RED, false, Color.TRANSPARENT);
    private Geometry2 region;

    public void setRegion(Geometry2 region) {
        this.region = region;
    }

    @Override
    public void draw(Canvas canvas, MapViewport view, CancelToken token) {
        if (region != null) {
            style.draw(region, canvas, view);
        }
    }
}
