/*
 * Receives sketch callbacks from the map drawing tool and turns the collected coordinates into
 * geometry for MeasureLayer. The sketch type fixed at construction picks one of three builders: a
 * point needs at least one coordinate, a line at least two and a polygon at least three. Each
 * builder copies coordinates into the matching mz geometry and wraps it with the first point's
 * coordinate system. onSketchCompleted adds the built geometry to the layer and returns false when
 * too few points were given. onSketchFinished refreshes the map, deselects the panel button,
 * restores the overlay from MainPageStateBiz and tells the activity the sketch ended.
 */
package com.zallabex.zmnmodule.layer;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.drawcontrol.DrawToolController;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import gis.map.sdk.core.engine.data.tool.sketch.SketchCallback;
import measure.unit.MeasureType;

import java.util.List;

public class SketchHandler implements SketchCallback {

    private SketchType sketchType;
    private XHMainActivity activity;
    private MeasureLayer layer;
    private DrawToolController panel;

    public SketchHandler(XHMainActivity activity, MeasureLayer layer, SketchType sketchType, DrawToolController panel) {
        super();
        this.activity = activity;
        this.layer = layer;
        this.sketchType = sketchType;
        this.panel = panel;
    }

    /**
     * 建立线几何路径
     */
    private CoordinateList buildPolyline(List<GeoPoint> coordinates) {
        // Every coordinate is added in order; the spatial reference of the first point is applied
        // to the whole path.
        mzPath line = new mzPath();
        // With fewer than two points no line is built, and the null result makes onSketchCompleted
        // return false.
        if (coordinates.size() > 1) {
            for (int i = 0; i < coordinates.size(); i++) {
                line.addPoint(coordinates.get(i).getX(), coordinates.get(i).getY());
            }
            line.setSpatialReference(coordinates.get(0).getCrs().getNativeReference());
        } else {
            return null;
        }
        return new CoordinateList(coordinates.get(0).getCrs(), line);
    }

    /**
     * 建立点几何路径
     */
    private GeoPoint buildPoint(List<GeoPoint> coordinates) {
        mzPoint mzpoint = new mzPoint();
        // Only the first coordinate is used; any further points are ignored.
        if (coordinates.size() > 0) {
            mzpoint.setX(coordinates.get(0).getX());
            mzpoint.setY(coordinates.get(0).getY());
            mzpoint.setSpatialReference(coordinates.get(0).getCrs().getNativeReference());
        } else {
            return null;
        }
        return new GeoPoint(coordinates.get(0).getCrs(), mzpoint);
    }

    /**
     * 建立面路径
     */
    private PolygonFeature buildPolygon(List<GeoPoint> coordinates) {
        mzRing ring = new mzRing();
        mzPolygon polygon = new mzPolygon();
        // A ring needs three points, so two taps give null and onSketchCompleted returns false.
        if (coordinates.size() > 2) {
            for (int i = 0; i < coordinates.size(); i++) {
                ring.addPoint(coordinates.get(i).getX(), coordinates.get(i).getY());
            }
            ring.setSpatialReference(coordinates.get(0).getCrs().getNativeReference());
            // Both the ring and the polygon get the first point's spatial reference before the
            // ring is added and the polygon is closed.
            polygon.setSpatialReference(coordinates.get(0).getCrs().getNativeReference());
            polygon.addRing(ring);
            polygon.close();
        } else {
            return null;
        }
        return new PolygonFeature(coordinates.get(0).getCrs(), polygon);
    }

    @Override
    public MeasureType getMeasureType() {
        return null;
    }

    @Override
    public SketchType getSketchType() {
        return sketchType;
    }

    @Override
    public boolean onSketchChanged(List<GeoPoint> arg0) {
        return false;
    }

    /**
     * Always returns 0. The map refresh, button deselect, overlay reset and activity notice run
     * whether or not a geometry was added.
     */
    @Override
    public int onSketchFinished(List<GeoPoint> points) {
        MapzoneApplication.getInstance().getMapControl().refresh();
        panel.deselectButton();
        MapzoneApplication.getInstance().getMapControl().setCurrentOverlay(MainPageStateBiz.getInstance().getMapState());
        activity.finishSketchPoint();
        return 0;
    }

    @Override
    public boolean onSketchCompleted(List<GeoPoint> coordinates) {
        // A sketch type other than these three adds nothing but still returns true.
        if (sketchType == SketchType.SketchSimplePoint) {
            GeoPoint geoPoint = buildPoint(coordinates);
            if (geoPoint == null) {
                return false;
            }
            // addGeometry does not refresh the map itself; the new feature appears on the next map
            // refresh.
            layer.addGeometry(geoPoint);
        } else if (sketchType == SketchType.SketchSimplePolyline) {
            CoordinateList polyline = buildPolyline(coordinates);
            if (polyline == null) {
                return false;
            }
            layer.addGeometry(polyline);
        } else if (sketchType == SketchType.SketchSimplePolygon) {
            PolygonFeature polygon = buildPolygon(coordinates);
            if (polygon == null) {
                return false;
            }
            layer.addGeometry(polygon);
        }
        return true;
    }

    @Override
    public boolean onSketchCanceled(List<GeoPoint> coordinates) {
        return false;
    }

    @Override
    public Object getExtra() {
        return null;
    }
}
