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
import geo.map.base.core.sdk.cache.map.MapCache;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;
import workspace.model.Layer;
import workspace.model.Workspace;

/** A map with a point, a line and a polygon layer of a .zdb, drawn by MapControl. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureLayerDrawTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);
    MapControl map;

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

    /** Opens a project database with the three layers, as the project opener registers it. */
    public static MapControl openMap(String path) {
        Workspace ws = new WorkspaceImpl();
        assertTrue(ws.load(path));
        mzPath line = new mzPath();
        line.addPoint(113.49, 30.24);
        line.addPoint(113.51, 30.24);
        mzRing ring = new mzRing();
        ring.addPoint(113.50, 30.25);
        ring.addPoint(113.51, 30.25);
        ring.addPoint(113.51, 30.26);
        ring.addPoint(113.50, 30.26);
        mzPolygon square = new mzPolygon();
        square.addRing(ring);
        square.close();
        Layer pt = layer(ws, "PT", 1, new Geometry2(CGCS2000, new mzPoint(113.49, 30.26)));
        Layer ln = layer(ws, "LN", 3, new Geometry2(CGCS2000, line));
        Layer pg = layer(ws, "PG", 5, new Geometry2(CGCS2000, square));
        ConfigManager.getInstance().setProviderInfo(ws.getProviderInfo());
        ConfigManager.getInstance().open(RuntimeEnvironment.getApplication(), ws.getPath(), ws.getHandle());
        for (TableInfo table : ConfigManager.getInstance().getTables()) {
            if (ws.getLayerByName(table.getName()) != null) {
                table.setLayer(ws.getLayerByName(table.getName()));
            }
        }
        MapCache.getInstance().register(ws.getPath(), ws);

        MapControl map = new MapControl(RuntimeEnvironment.getApplication());
        map.getGeoMap().setCoordinateSystem(CGCS2000);
        map.getGeoMap().addLayer(new FeatureLayer(pg));
        map.getGeoMap().addLayer(new FeatureLayer(ln));
        map.getGeoMap().addLayer(new FeatureLayer(pt));
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        map.getViewport().zoomBy(1.0e-4);
        map.setMapCenter(new GeoPoint(CGCS2000, 113.50, 30.25));
        return map;
    }

    @Before
    public void open() throws Exception {
        map = openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap), map.getViewport());
        return bitmap;
    }

    private int pixelAt(Bitmap bitmap, double lon, double lat) {
        PointF s = map.toScreenPoint(new GeoPoint(CGCS2000, lon, lat));
        return bitmap.getPixel(Math.round(s.x), Math.round(s.y));
    }

    @Test
    public void featuresAreDrawnWhereTheirCoordinatesAre() {
        Bitmap bitmap = draw();
        int point = pixelAt(bitmap, 113.49, 30.26);
        int line = pixelAt(bitmap, 113.495, 30.24);
        int polygon = pixelAt(bitmap, 113.505, 30.255);
        int empty = pixelAt(bitmap, 113.495, 30.255);
        assertTrue(Integer.toHexString(point), Color.red(point) > 200 && Color.green(point) < 60);
        assertTrue(Integer.toHexString(line), Color.blue(line) > 200 && Color.red(line) < 60);
        assertTrue(Integer.toHexString(polygon), Color.green(polygon) > Color.red(polygon) + 40);
        assertEquals(Color.WHITE, empty);
    }

    @Test
    public void panAndZoomMoveTheFeaturesAndScreenAndMapPointsAgree() {
        PointF before = map.toScreenPoint(new GeoPoint(CGCS2000, 113.49, 30.26));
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
        GeoPoint g = map.toMapPoint(new PointF(123, 77));
        PointF back = map.toScreenPoint(g);
        assertEquals(123, back.x, 1);
        assertEquals(77, back.y, 1);
        // Zooming in at the centre doubles each point's distance from it.
        PointF zoomed = map.toScreenPoint(new GeoPoint(CGCS2000, 113.49, 30.26));
        assertEquals(200 + (panned.x - 200) * 2, zoomed.x, 2);
        assertEquals(200 + (panned.y - 200) * 2, zoomed.y, 2);
    }
}
