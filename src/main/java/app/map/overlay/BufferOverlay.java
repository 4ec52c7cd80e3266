/*
 * Builds a filled buffer polygon around a list of source points and draws it as a map layer.
 * Callers set the points, geometry type, distance, end cap and side mode, and each draw rebuilds
 * the polygon from those settings before painting it with the fill symbol. rebuildBuffer moves the
 * points into a projected system when needed, runs a JTS buffer there, and converts every ring of
 * the result back into the source system. getResultPoints reads the points of the last built
 * polygon.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;

import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.srs.GeometryCursor;
import app.map.geometry.projection.ZoneType;
import app.map.layer.BaseLayer;
import app.map.render.CancelToken;
import app.map.symbol.fill.FillSymbol;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class BufferOverlay extends BaseLayer {
    private Geometry2 resultFeature;
    private FillSymbol style;
    private double bufferDistance;

    private List<GeoPoint> sourcePoints;
    private MapControl mapControl;
    /**
     * End cap used only when a single point is buffered; line buffers always use a flat cap with
     * mitred joins.
     */
    private int endCapStyle = BufferParameters.CAP_ROUND;
    /**
     * 0 gives a normal two-sided line buffer; 1 and 2 each give a single-sided one with opposite
     * distance signs; any other value is treated as 0. Ignored for point buffers.
     */
    private int sideMode;
    /**
     * 0 buffers only the first point, and 1 buffers a line through all points, from two points on.
     * The default −1, or any other value, leaves the JTS geometry null.
     */
    private int geometryType = -1;

    public BufferOverlay(MapControl mapControl) {
        this.mapControl = mapControl;
        // The symbol is created once and reused for every draw.
        style = new FillSymbol(0.5f, Color.argb(255, 51, 102, 204),
                true, Color.argb(255, 31, 155, 170));
        style.setTransparency(100);
    }

    /**
     * Returns whatever the cursor from the feature's system to the map's system reports for the
     * feature.
     */
    private boolean isInView(Geometry2 feature) {
        CoordinateSystem coordSystem = mapControl.getGeoMap().getCoordinateSystem();
        GeometryCursor displayCursor = CoordinateSystem.createTransform(
                feature.getCoordinateSystem(), coordSystem);

        return displayCursor.transformGeometry(feature);
    }

    public void setResult(Geometry2 geometry2) {
        this.resultFeature = geometry2;
    }

    public void setGeometryType(int type) {
        this.geometryType = type;
    }

    public void setBufferDistance(double distance) {
        bufferDistance = distance;
    }

    /**
     * Always leaves resultFeature either null or a new polygon feature, so a failed case clears
     * the previous result. Called on every draw, so any setter takes effect on the next frame.
     */
    public void rebuildBuffer() {
        if (sourcePoints == null || sourcePoints.size() == 0) {
            this.resultFeature = null;
            return;
        }

        // Copied so side mode 1 can negate it without touching the field.
        double bufferDist = bufferDistance;

        // 坐标系
        CoordinateSystem coordMeter = CoordinateSystem.createProjected(sourcePoints.get(0)
                .getCoordinateSystem(), sourcePoints.get(0).getX(), ZoneType.ZoneType3, true);

        // 源坐标 -> 投影坐标
        GeometryCursor cursor = CoordinateSystem.createTransform(sourcePoints.get(0)
                .getCoordinateSystem(), coordMeter);
        // 投影坐标 -> 源坐标
        GeometryCursor drawCursor = CoordinateSystem.createTransform(coordMeter,
                sourcePoints.get(0).getCoordinateSystem());

        // cursor maps the first point's system into a projected system chosen from that system and
        // the first point's X; drawCursor maps back. Both are applied only when the first point's
        // system is not projected, so the distance is in the projected system's units.
        List<GeoPoint> ps = sourcePoints;

        // 源对象 构建 JTS
        Geometry sourceGeometry = null;
        GeometryFactory factory = new GeometryFactory();

        // A line needs two points: with type 1 and a single point, sourceGeometry stays null and
        // the result is cleared. For example, three geographic points become three projected
        // coordinates of one line string.
        if (this.geometryType == 1 && ps.size() > 1) {
            Coordinate[] coordinates = new Coordinate[ps.size()];
            for (int i = 0; i < ps.size(); i++) {
                double[] arrayOfXY = new double[]{ps.get(i).getX(),
                        ps.get(i).getY()};
                if (!ps.get(0).getCoordinateSystem().isProjected()) {
                    cursor.transformPoint(arrayOfXY);
                }
                coordinates[i] = new Coordinate(arrayOfXY[0], arrayOfXY[1]);
            }
            sourceGeometry = factory.createLineString(coordinates);
        } else if (this.geometryType == 0) {
            double[] xy = new double[]{ps.get(0).getX(),
                    ps.get(0).getY()};
            if (!ps.get(0).getCoordinateSystem().isProjected()) {
                cursor.transformPoint(xy);
            }
            sourceGeometry = factory.createPoint(new Coordinate(xy[0], xy[1]));
        }
        if (sourceGeometry == null) {
            this.resultFeature = null;
            return;
        }

        {
            BufferParameters bufferParameters = new BufferParameters();

            if (this.geometryType == 0) {
                bufferParameters.setEndCapStyle(this.endCapStyle);
            } else if (this.geometryType == 1) {
                bufferParameters.setEndCapStyle(BufferParameters.CAP_FLAT);
                bufferParameters.setJoinStyle(BufferParameters.JOIN_MITRE);
            }
            // 单侧缓冲区
            if (this.geometryType == 1 & sideMode != 0) {
                // JTS places a positive single-sided buffer on the left of the line and a negative
                // one on the right, so mode 1 flips the distance to the right side and mode 2
                // keeps the left.
                switch (sideMode) {
                    case 1:
                        bufferParameters.setSingleSided(true);
                        bufferDist = 0 - bufferDist;
                        break;
                    case 2:
                        bufferParameters.setSingleSided(true);
                        break;
                    default:
                        break;
                }

            }

            BufferOp op = new BufferOp(sourceGeometry, bufferParameters);
            Geometry bigger = op.getResultGeometry(bufferDist);

            // The boundary holds every shell and hole of every part, the first part's shell first;
            // each becomes its own ring, and the polygon's rings are filled even-odd.
            Geometry rings = bigger.getBoundary();

            // 构建返回的polygon对象
            mzPolygon polygon = new mzPolygon();

            // 序列化到目标位置

            for (int k = 0; k < rings.getNumGeometries(); k++) {
                // Every ring gets the same back-conversion as the input, so the polygon ends up in
                // the first point's system.
                Coordinate[] pg = rings.getGeometryN(k).getCoordinates();
                mzRing path = new mzRing();
                for (int j = 0; j < pg.length; j++) {
                    // 序列化坐标
                    double[] arrayOfXY = new double[]{pg[j].x, pg[j].y};
                    if (!ps.get(0).getCoordinateSystem().isProjected()) {
                        drawCursor.transformPoint(arrayOfXY);
                    }
                    path.addPoint(arrayOfXY[0], arrayOfXY[1]);
                }
                path.setSpatialReference(ps.get(0).getCoordinateSystem().getSpatialReference());
                polygon.addRing(path);
            }
            polygon.setSpatialReference(ps.get(0).getCoordinateSystem().getSpatialReference());
            polygon.close();

            // The feature carries the first point's system, matching the converted ring
            // coordinates.
            this.resultFeature = new PolygonFeature(sourcePoints.get(0)
                    .getCoordinateSystem(), polygon);
        }
    }

    /**
     * Reads the built polygon's path and wraps each point in the feature's system; returns an
     * empty list when the path is null.
     */
    public List<GeoPoint> getResultPoints() {
        List<GeoPoint> points = new ArrayList<>();
        mzPath geo = ((PolygonFeature) this.resultFeature).getPath();
        if (geo == null) {
            return points;
        }

        mzPoint mzPoint = null;
        for (int i = 0; i < geo.getPointCount(); i++) {
            mzPoint = geo.getPoint(i);
            points.add(new GeoPoint(this.resultFeature.getCoordinateSystem(), mzPoint));
        }
        return points;
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport,
                     CancelToken cancelToken) {

        // The buffer is rebuilt before every paint, so drawing reflects the latest settings.
        this.rebuildBuffer();
        if (this.resultFeature != null) {
            this.isInView(resultFeature);
            style.draw(resultFeature, canvas, mapViewport);
        }
    }

    public void setEndCapStyle(int endCapStyle) {
        this.endCapStyle = endCapStyle;
    }

    public void setSourcePoints(List<GeoPoint> points) {
        this.sourcePoints = points;
    }

    public void setSideMode(int sideMode) {
        this.sideMode = sideMode;
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getLayerType() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

}
