/*
 * Builds the test project that the other map tests share. openMap loads a workspace, creates
 * one-feature PT, LN and PG layers, binds them to the ConfigManager tables, writes a map document
 * for them and applies it to a 400 by 400 MapControl. The tests here draw that map into a bitmap
 * and check pixel colours, the scale against ground distance, pan and zoom, and picking. The
 * @Before method gives each test a fresh project in its own temporary folder.
 */
package app.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.map.sdk.core.base.model.project.MapProjectConfig;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;
import workspace.model.Layer;
import workspace.model.Workspace;

/** A map document with a point, a line and a polygon layer of its .zdb, opened in MapControl. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureLayerDrawTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);
    /**
     * Set by open before each test; draw and pixelAt both read it.
     */
    MapControl map;

    /**
     * Each layer gets one NAME field and a single row whose NAME is the layer name, so a picked or
     * selected record can be told apart by that value.
     */
    static Layer layer(Workspace ws, String name, int type, Geometry2 geometry) {
        FieldListImpl fields = new FieldListImpl();
        FieldDefImpl def = new FieldDefImpl();
        def.setName("NAME");
        def.setAlias("名称");
        def.setLength(50);
        def.setPrecision(10);
        fields.addField(def);
        Layer layer = ws.createLayer(fields, name, name, type, 4490, 0, 0);
        CheckErrorRecord row = new CheckErrorRecord(name);
        row.setValue("NAME", name);
        row.setGeometry(geometry);
        layer.save(row);
        return layer;
    }

    /** The square of 0.01 degree between 30.25 and 30.26 north whose west side is at the longitude. */
    public static mzPolygon square(double west) {
        // The ring runs counter-clockwise from the south-west corner. With sides of 0.01 degree
        // its area is 0.0001 square degrees, which the pick test checks.
        mzRing ring = new mzRing();
        ring.addPoint(west, 30.25);
        ring.addPoint(west + 0.01, 30.25);
        ring.addPoint(west + 0.01, 30.26);
        ring.addPoint(west, 30.26);
        mzPolygon square = new mzPolygon();
        square.addRing(ring);
        square.close();
        return square;
    }

    /** Opens a project database with the three layers, as the project opener registers it. */
    public static MapControl openMap(String path) {
        Workspace ws = new WorkspaceImpl();
        assertTrue(ws.load(path));
        mzPath line = new mzPath();
        line.addPoint(113.49, 30.24);
        line.addPoint(113.51, 30.24);
        // The point sits at 113.49, 30.26, the line runs along 30.24 from 113.49 to 113.51, and
        // the square starts at 113.50. No two of them overlap, so each sampled pixel shows a
        // single layer.
        layer(ws, "PT", 1, new Geometry2(CGCS2000, new mzPoint(113.49, 30.26)));
        layer(ws, "LN", 3, new Geometry2(CGCS2000, line));
        layer(ws, "PG", 5, new Geometry2(CGCS2000, square(113.50)));
        // The provider info is set before open is called with the workspace's own path and handle.
        ConfigManager.getInstance().setProviderInfo(ws.getProviderInfo());
        ConfigManager.getInstance().open(RuntimeEnvironment.getApplication(), ws.getPath(), ws.getHandle());
        // Tables are bound to layers by name; a table with no layer of that name is left
        // untouched.
        for (TableInfo table : ConfigManager.getInstance().getTables()) {
            if (ws.getLayerByName(table.getName()) != null) {
                table.setLayer(ws.getLayerByName(table.getName()));
            }
        }

        // The map document lists the layers bottom to top; its scale gives 1e-4 degree a pixel at 300 dpi.
        File doc = new File(new File(path).getParentFile(), "map.mzmap");
        // Worked: 2π·6378137/360 is about 111,319 m per degree. Multiplied by cos 30.25° (about
        // 0.8638) and by 1e-4, that gives about 9.616 m per pixel. One pixel at 300 dpi is
        // 0.0254/300 m, so the scale comes to about 113,600.
        double scale = 1.0e-4 * Math.cos(Math.toRadians(30.25)) * 2 * Math.PI * 6378137 / 360 * 300 / 0.0254;
        try (FileWriter w = new FileWriter(doc)) {
            // Layers are listed PG, LN, PT, so the point is drawn above the line and the polygon.
            // zdb gives only the file name, and the parse below must resolve it to the workspace's
            // path.
            w.write("<map title='t' srid='4490' centerX='113.5' centerY='30.25' scale='" + scale + "' zdb='data.zdb'>"
                    + "<layer name='PG'/><layer name='LN'/><layer name='PT'/></map>");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        MapControl map = new MapControl(RuntimeEnvironment.getApplication());
        // Measured and laid out at exactly 400 by 400 before the project is applied; draw makes
        // its bitmap the same size.
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        MapProjectConfig config = ProjectLoader.getInstance(RuntimeEnvironment.getApplication()).parse(doc.getPath(), null);
        assertEquals(ws.getPath(), config.getMainZdbPath());
        ProjectLoader.applyWorkspace(map, config, ws);
        ProjectLoader.addWorkspaceLayers(config, ws, map.getGeoMap());
        ProjectLoader.applyProject(map, config);
        return map;
    }

    @Before
    public void open() throws Exception {
        map = openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Draws through the map's own viewport into a new bitmap, so the colours can be read back
        // pixel by pixel.
        map.draw(new Canvas(bitmap), map.getViewport());
        return bitmap;
    }

    private int pixelAt(Bitmap bitmap, double lon, double lat) {
        PointF s = map.toScreenPoint(new GeoPoint(CGCS2000, lon, lat));
        // Rounds the screen point to the nearest pixel; a feature only has to cover that one
        // pixel.
        return bitmap.getPixel(Math.round(s.x), Math.round(s.y));
    }

    @Test
    public void featuresAreDrawnWhereTheirCoordinatesAre() {
        Bitmap bitmap = draw();
        // The point sample is the PT feature itself, the line sample lies on the line's west half,
        // and the polygon sample is the square's centre. The empty sample lies west of the square
        // and north of the line.
        int point = pixelAt(bitmap, 113.49, 30.26);
        int line = pixelAt(bitmap, 113.495, 30.24);
        int polygon = pixelAt(bitmap, 113.505, 30.255);
        int empty = pixelAt(bitmap, 113.495, 30.255);
        assertTrue(Integer.toHexString(point), Color.red(point) > 200 && Color.green(point) < 60);
        assertTrue(Integer.toHexString(line), Color.blue(line) > 200 && Color.red(line) < 60);
        assertTrue(Integer.toHexString(polygon), Color.green(polygon) > Color.red(polygon) + 40);
        // The pixel must be exactly white, so nothing is drawn where no feature lies and the
        // background is plain white.
        assertEquals(Color.WHITE, empty);
    }

    /** The scale is ground to screen at the viewport's 300 dpi: 100 pixels across the geographic map are that many inches times the scale. */
    @Test
    public void aHundredPixelsOfTheGeographicMapAreTheScalesGroundDistance() {
        // Worked: 100 pixels at 300 dpi are 100·0.0254/300 ≈ 0.00847 m on screen. At the scale of
        // about 113,600 set in openMap, that is about 962 m of ground, which must match within
        // half a percent.
        GeoPoint a = map.toMapPoint(new PointF(150, 200)), b = map.toMapPoint(new PointF(250, 200));
        double metres = app.map.geometry.util.GeoUtils.distance(a.toPoint(), b.toPoint());
        assertEquals(100 * 0.0254 / 300 * map.getMapScale(), metres, metres * 0.005);
    }

    @Test
    public void panAndZoomMoveTheFeaturesAndScreenAndMapPointsAgree() {
        PointF before = map.toScreenPoint(new GeoPoint(CGCS2000, 113.49, 30.26));
        // Moves the drawing 50 pixels right, so the point's old screen spot must now be white and
        // its new spot red.
        map.panBy(50, 0);
        PointF panned = map.toScreenPoint(new GeoPoint(CGCS2000, 113.49, 30.26));
        assertEquals(before.x + 50, panned.x, 1);
        assertEquals(before.y, panned.y, 1);
        Bitmap bitmap = draw();
        assertTrue(Color.red(bitmap.getPixel(Math.round(panned.x), Math.round(panned.y))) > 200);
        assertEquals(Color.WHITE, bitmap.getPixel(Math.round(before.x), Math.round(before.y)));

        double scale = map.getScale();
        map.zoomInAt(new PointF(200, 200));
        assertEquals(scale / 2, map.getScale(), scale * 1e-6);
        // Any pixel converted to map coordinates and back must return to within one pixel of
        // itself after the zoom.
        GeoPoint g = map.toMapPoint(new PointF(123, 77));
        PointF back = map.toScreenPoint(g);
        assertEquals(123, back.x, 1);
        assertEquals(77, back.y, 1);
        // Zooming in at the centre doubles each point's distance from it.
        PointF zoomed = map.toScreenPoint(new GeoPoint(CGCS2000, 113.49, 30.26));
        // Worked: zooming in doubles offsets from the centre pixel 200, 200, so a point panned to
        // x 250 would move to x 300. Two pixels of slack cover rounding.
        assertEquals(200 + (panned.x - 200) * 2, zoomed.x, 2);
        assertEquals(200 + (panned.y - 200) * 2, zoomed.y, 2);
    }

    @Test
    public void aFeaturePickedOnTheMapGivesItsRecordAndGeometry() {
        draw();
        PointF inside = map.toScreenPoint(new GeoPoint(CGCS2000, 113.505, 30.255));
        // Picking with SelectOne returns the PG feature and also makes it the only selected
        // feature, which the last assertion checks.
        app.map.data.FeatureRecord picked = map.getGeoMap().pick(inside, SelectMode.SelectOne);
        CheckErrorRecord record = picked.getRecord();
        assertEquals("PG", record.getValue("NAME"));
        // The JTS area is in square degrees: 0.01 by 0.01 gives 0.0001.
        assertEquals(0.0001, picked.getGeometry().toJts().getArea(), 1e-9);
        assertEquals(java.util.List.of(picked), map.getGeoMap().getSelectedFeatures());
    }
}
