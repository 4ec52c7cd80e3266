package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.GeoMap;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import cn.dradavo.mapzone.wiget.ToolButton;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import map.tile.layers.TileLayerManager;
import app.map.layer.FeatureLayer;
import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.CollectCoordinateFragment;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.StateHolder;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;

/** The map home, started as the launcher starts it, with a project of the data folder opened as the project list opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapHomeTest {
    ActivityController<MainActivity> controller;
    public MainActivity home;
    public GeoMap map;

    public static void idle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The map home as a started process opens it on the project of FeatureLayerDrawTest.openMap, the settings run once the project is made. */
    public static ActivityController<MainActivity> startHome(Runnable settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Home.start();
        // A started process opens its first project from the first step.
        StateHolder.getInstance().setValue(0);
        File dir = new File(AppSettings.initInstance(app).getDataDir(), "home");
        dir.mkdirs();
        FeatureLayerDrawTest.openMap(new File(dir, "data.zdb").getPath());
        settings.run();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        app.sendBroadcast(new Intent(BaseMainActivity.ACTION_MAIN_NAME).setPackage(app.getPackageName())
                .putExtra("intentFlag", 101).putExtra("xmlPath", new File(dir, "map.mzmap").getPath()));
        idle();
        return controller;
    }

    @Before
    public void openHome() throws Exception {
        controller = startHome(() -> { });
        home = controller.get();
        map = MapzoneApplication.getInstance().getMapControl().getGeoMap();
    }

    /** The home leaves as the system ends it: its page state stops listening. */
    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theHomeShowsTheProjectWithItsBarsTheShortcutPanelTogglesALayerAndLocateMeCentresOnTheFix() {
        assertEquals(3, map.getFeatureLayers().size());
        assertNotNull(home.findViewById(R.id.coordinate_top_view_main_activity));
        assertNotNull(home.findViewById(R.id.main_scale));
        assertNotNull(home.findViewById(R.id.compass_pointer));
        // the debug line lies directly over the map, under every bar, key, panel and sidebar
        ViewGroup frame = home.findViewById(R.id.fl_main_content_main_activity);
        assertEquals(frame.indexOfChild(home.findViewById(R.id.localOSMMapView)) + 1, frame.indexOfChild(home.findViewById(R.id.debugview)));

        home.findViewById(R.id.kuaijietuceng).performClick();
        idle();
        ListView rows = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.kjtc_layer_drag_listview);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        // the panel lies within the screen: its last switch column whole
        int[] at = new int[2];
        row.findViewById(R.id.layer_labelling_shortcut_layer_setting).getLocationOnScreen(at);
        assertTrue(at[0] + row.findViewById(R.id.layer_labelling_shortcut_layer_setting).getWidth() <= home.getWindow().getDecorView().getWidth());
        tapUnderVisible(rows.getRootView().findViewById(R.id.title_item_shortcut_layer_setting), row);
        String title = ((TextView) row.findViewById(R.id.layer_shortcut_content)).getText().toString();
        for (Object layer : map.getFeatureLayers()) {
            assertEquals(title, ((FeatureLayer) layer).getTitle().equals(title), !((FeatureLayer) layer).isVisible());
        }

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.52);
        fix.setLatitude(30.27);
        fix.setAccuracy(3);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        home.findViewById(R.id.main_to_location).performClick();
        idle();
        assertEquals(113.52, map.getCenter().getX(), 1e-6);
        assertEquals(30.27, map.getCenter().getY(), 1e-6);
        // the coordinate bar's GNSS key opens the GNSS screen
        Shadows.shadowOf(home).clearNextStartedActivities();
        XhLoginActivityTest.tap(home.findViewById(R.id.ib_opengps), "GNSS");
        assertEquals(GpsControlActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The shortcut panel's titles and shortcut grid are a row or two tall: its layer list starts in the screen's upper half. */
    @Test
    public void theShortcutPanelShowsItsLayerListInTheUpperHalfOfTheScreen() {
        home.findViewById(R.id.kuaijietuceng).performClick();
        idle();
        int[] at = new int[2];
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.kjtc_layer_drag_listview).getLocationOnScreen(at);
        assertTrue(at[1] + " px", at[1] < home.getWindow().getDecorView().getHeight() / 2);
    }

    /** After the first fix, the receiver's satellites, 9 used then 2 of the 9: the bar (卫星 ticked in its settings) counts them, its GNSS icon drops from level 3 to 1. */
    @Test
    public void theCoordinateBarAndItsGnssIconFollowTheSatellitesUsed() {
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TextView bar = home.findViewById(R.id.coordinatesetting);
        tap(bar);
        android.app.AlertDialog settings = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.satellite).performClick();
        settings.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.52);
        fix.setLatitude(30.27);
        Shadows.shadowOf(lm).simulateLocation(new Location(fix));
        idle();
        int[] levels = new int[10];
        for (int used : new int[]{9, 2}) {
            android.location.GnssStatus.Builder status = new android.location.GnssStatus.Builder();
            for (int i = 1; i <= 9; i++) status.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, i, 40f, 40f, 40f * i, true, true, i <= used, false, 0f, false, 0f);
            Shadows.shadowOf(lm).simulateGnssStatus(status.build());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(lm).simulateLocation(new Location(fix));
            idle();
            assertTrue(bar.getText().toString(), bar.getText().toString().contains("卫  星 : (" + used + "/9)"));
            levels[used] = Shadows.shadowOf(((android.widget.ImageView) home.findViewById(R.id.gpsImage)).getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.ic_gnss3, levels[9]);
        assertEquals(R.drawable.ic_gnss1, levels[2]);
    }

    /** A tap on a view, which the user sees. */
    public static void tap(View view) {
        assertTrue(view.isShown());
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.assertUncovered(view, String.valueOf(view));
        view.performClick();
    }

    /** Scrolls the row into view and taps its switch that shares a column with its panel header's 可见. */
    static void tapUnderVisible(View header, View row) {
        row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), true);
        idle();
        View word = header.findViewById(R.id.layer_show_shortcut_layer_setting), under = row.findViewById(R.id.layer_select_shortcut_layer_setting);
        int[] a = new int[2], b = new int[2];
        word.getLocationInWindow(a);
        under.getLocationInWindow(b);
        assertEquals(a[0], b[0]);
        XhLoginActivityTest.tap(under, "可见");
    }

    /** The tool button of that text on the home's screen. */
    static ToolButton button(View view, String text) {
        if (view instanceof ToolButton && text.equals(((ToolButton) view).getText())) return (ToolButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ToolButton found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger tap on the map at the screen point. */
    public static void tap(MapControl control, PointF p) {
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** A finger drag across the map. */
    static void drag(MapControl control, PointF from, PointF to) {
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int i = 1; i <= 4; i++) {
            control.dispatchTouchEvent(MotionEvent.obtain(now, now + 30 * i, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4, 0));
        }
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, to.x, to.y, 0));
        idle();
    }

    @Test
    public void aPolygonCollectedWithTheCreateToolbarIsStoredAndItsFormOpens() {
        AppSettings.getInstance().setString("lastmap.mzmap", "PG");
        AppSettings.getInstance().setBoolean("autointodetail", true);
        tap(home.findViewById(R.id.create_feature_main_activity));
        idle();
        View screen = home.getWindow().getDecorView();
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        button(screen, "中心").performClick();
        GeoPoint first = control.getCenterPoint();
        // a drag away from the vertex pans the map; taps add the next vertices
        drag(control, new PointF(100, 1000), new PointF(200, 1000));
        PointF corner = control.toScreenPoint(first);
        assertEquals(100, corner.x - 360, 1);
        PointF[] taps = {new PointF(Math.round(corner.x) + 120, Math.round(corner.y)), new PointF(Math.round(corner.x) + 120, Math.round(corner.y) + 120)};
        GeoPoint b = control.toMapPoint(taps[0]), c = control.toMapPoint(taps[1]);
        tap(control, taps[0]);
        tap(control, taps[1]);
        button(screen, "完成").performClick();
        idle();
        TableInfo table = ConfigManager.getInstance().getTable("PG");
        assertEquals(2, table.query("*", "1=1").getCount());
        CheckErrorRecord record = (CheckErrorRecord) map.getNewRecords().get(0);
        double side = b.getX() - first.getX(), area = Math.abs(side * (c.getY() - b.getY())) / 2;
        assertEquals(area, ((Geometry2) table.getLayer().loadFeatureGeometry(record.getId())).toJts().getArea(), side * side * 1e-3);
        Intent form = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(record.getPrimaryKey(), form.getStringExtra("PRIMARY_KEY"));
        // a later tap adds no vertex: the shortcut panel header's 可见 hides PG too
        tap(control, new PointF(corner.x, corner.y + 200));
        tap(home.findViewById(R.id.kuaijietuceng));
        View header = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.title_item_shortcut_layer_setting);
        tap(header.findViewById(R.id.layer_show_shortcut_layer_setting));
        assertTrue(!((FeatureLayer) map.getLayerByName("PG")).isVisible());
    }

    /** The coordinate input's 添加点 adds the typed 经纬度 to the sketch being collected. */
    @Test
    public void theCoordinateInputsAddPointKeyAddsTheTypedPointToTheSketch() {
        AppSettings.getInstance().setString("lastmap.mzmap", "PG");
        tap(home.findViewById(R.id.create_feature_main_activity));
        idle();
        int before = MainPageStateBiz.getInstance().getCollectTool().getPoints().size();
        CollectCoordinateFragment input = new CollectCoordinateFragment();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_main_content_main_activity, input).commitNow();
        input.getView().findViewById(R.id.coordinate_collect_d).performClick();
        ((EditText) input.getView().findViewById(R.id.et_coordinate_collect_d_j)).setText("113.495");
        ((EditText) input.getView().findViewById(R.id.et_coordinate_collect_d_w)).setText("30.255");
        input.getView().findViewById(R.id.bt_addpoint_collect_cll).performClick();
        idle();
        assertEquals(before + 1, MainPageStateBiz.getInstance().getCollectTool().getPoints().size());
    }

    /** After a point is collected, a tap on it selects it and one beside it adds no row. */
    @Test
    public void afterAPointIsCollectedATapSelectsItAndATapBesideAddsNoRow() {
        AppSettings.getInstance().setString("lastmap.mzmap", "PT");
        tap(home.findViewById(R.id.create_feature_main_activity));
        idle();
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        PointF at = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.495, 30.255));
        tap(control, at);
        tap(control, at);
        assertEquals(1, map.getSelectedFeatures().size());
        tap(control, new PointF(at.x + 100, at.y));
        assertEquals(2, ConfigManager.getInstance().getTable("PT").query("*", "1=1").getCount());
    }

    @Test
    public void aFeatureTappedOnTheMapIsSelectedAndTheDeleteButtonRemovesItFromTheZdb() {
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        tap(control, control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255)));
        assertEquals(1, map.getSelectedFeatures().size());

        tap(home.findViewById(R.id.btn_delete_main_activity));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        idle();
        assertEquals(0, ConfigManager.getInstance().getTable("PG").query("*", "1=1").getCount());
        assertEquals(0, map.getSelectedFeatures().size());
    }

    /** The middle, across its width, of the last label {@link #drawn} saw. */
    static float drawnMiddle;

    /** The number before the unit in the last text one frame of the map draws with that unit. */
    static double drawn(MapControl control, String unit) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        control.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(control.getWidth(), control.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                if (text.endsWith(unit)) texts.add(text);
                if (text.endsWith(unit)) drawnMiddle = x + paint.measureText(text) / 2;
                // each label whole inside the map view
                assertTrue(text + " at " + x + "," + y, !text.endsWith(unit) || x >= 0 && x + paint.measureText(text) <= getWidth()
                        && y + paint.ascent() >= 0 && y + paint.descent() <= getHeight());
            }
        });
        return Double.parseDouble(texts.get(texts.size() - 1).replace(unit, ""));
    }

    /**
     * The toolbox of the home menu's "更多": coordinate location opens state 8's typed-XY input, which centres the map on
     * the typed longitude and latitude with no edit layer chosen yet; measuring goes back to state 0, whose measure tool
     * shows the tapped points, the edges between them, the tapped line's length and the tapped square's area, each label
     * inside the map; tree measuring opens its screen.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theToolboxCoordinateLocationShowsTheInputAndMeasuringShowsTheTappedLengthAndArea() {
        // as in a process just started, whose page state keeper holds no edit layer
        cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().setLayerName(null);
        MoreSettingsActivity more = ProjectPropertyActivityTest.openFromHomeMenu(home, "更多", MoreSettingsActivity.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.view_tool_content).getVisibility());
        android.widget.GridView toolbox = more.findViewById(R.id.gv_tool_box_more_activity);
        ProjectPropertyActivityTest.tapTool(toolbox, "坐标定位");
        idle();
        assertEquals(8, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        View input = home.getSupportFragmentManager().findFragmentById(R.id.main_bottom_navigation_input).getView();
        // the project's layers are geographic: the input opens on longitude and latitude
        assertEquals("经度纬度", ((TextView) input.findViewById(R.id.navigation_x)).getText() + "" + ((TextView) input.findViewById(R.id.navigation_y)).getText());
        ((TextView) input.findViewById(R.id.navigation_x_et)).setText("113.52");
        ((TextView) input.findViewById(R.id.navigation_y_et)).setText("30.27");
        XhLoginActivityTest.tap(input.findViewById(R.id.location_tv), "定位");
        idle();
        assertEquals(113.52, map.getCenter().getX(), 1e-6);
        assertEquals(30.27, map.getCenter().getY(), 1e-6);
        XhLoginActivityTest.tap(input.findViewById(R.id.close_iv), "关闭");
        idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.main_bottom_navigation_input));
        ProjectPropertyActivityTest.tapTool(toolbox, "测量");
        idle();
        assertEquals(0, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        assertTrue(control.getCurrentTool() instanceof app.map.draw.MeasureTool);
        PointF[] taps = {new PointF(200, 700), new PointF(500, 700), new PointF(500, 400), new PointF(200, 400)};
        GeoPoint[] at = new GeoPoint[4];
        android.graphics.Bitmap before = shot(control);
        for (int i = 0; i < 4; i++) {
            at[i] = control.toMapPoint(taps[i]);
            tap(control, taps[i]);
            if (i == 2) {
                double line = metres(at[0], at[1]) + metres(at[1], at[2]);
                assertEquals(line, drawn(control, "公里") * 1000, line * 0.005);
                // the length centred on the last point
                assertEquals(taps[i].x, drawnMiddle, 1);
            }
        }
        double area = metres(at[0], at[1]) * metres(at[1], at[2]);
        assertEquals(area, drawn(control, "公顷") * 10000, area * 0.005);
        // the area centred on the square's centre
        assertEquals(350, drawnMiddle, 1);
        // the bottom corners, the bottom edge and the left edge drawn over the map, as the collect tool draws its sketch
        android.graphics.Bitmap after = shot(control);
        for (PointF p : new PointF[]{taps[0], taps[1], new PointF(350, 700), new PointF(200, 550)}) {
            assertTrue(p.toString(), before.getPixel((int) p.x, (int) p.y) != after.getPixel((int) p.x, (int) p.y));
        }
        assertEquals(0, map.getSelectedFeatures().size());
        ProjectPropertyActivityTest.tapTool(toolbox, "树高测量");
        assertEquals(com.calvira.dradavo.treeheight.activity.SGMeasureActivity.class.getName(), Shadows.shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    static android.graphics.Bitmap shot(View view) {
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        return shot;
    }

    /** A new project whose map holds no layer: 坐标定位 is refused in 采集's words, and the home stays browsing. */
    @Test
    public void coordinateLocationOnAProjectWithNoLayerIsRefusedAsCollecting() throws Exception {
        File doc = new File(AppSettings.getInstance().getDataDir(), "new/map.mzmap");
        doc.getParentFile().mkdirs();
        assertTrue(new workspace.mapzone.WorkspaceImpl().load(new File(doc.getParentFile(), "data.zdb").getPath()));
        try (java.io.FileWriter w = new java.io.FileWriter(doc)) {
            w.write("<map title='new' srid='4490' centerX='113.5' centerY='30.25' scale='50000' zdb='data.zdb'></map>");
        }
        home.sendBroadcast(new Intent(BaseMainActivity.ACTION_MAIN_NAME).setPackage(home.getPackageName())
                .putExtra("intentFlag", 101).putExtra("xmlPath", doc.getPath()));
        idle();
        assertEquals(0, map.getFeatureLayers().size());
        MoreSettingsActivity more = ProjectPropertyActivityTest.openFromHomeMenu(home, "更多", MoreSettingsActivity.class);
        ProjectPropertyActivityTest.tapTool(more.findViewById(R.id.gv_tool_box_more_activity), "坐标定位");
        idle();
        assertEquals(0, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.main_bottom_navigation_input));
        assertTrue(XhLoginActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("没有可编辑的图层，请检查图层设置"));
    }

    /** The last text one draw of the view hands its canvas. */
    static String drawnText(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        return texts.get(texts.size() - 1);
    }

    /** The scale bar, shown as a ratio (a tap on its label), is the map's scale after each zoom button. */
    @Test
    public void theScaleBarFollowsTheZoomButtons() {
        XhLoginActivityTest.tap(home.findViewById(R.id.main_scale_click), "比例尺");
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        assertEquals("1:" + Math.round(control.getMapScale()), drawnText(home.findViewById(R.id.main_scale)));
        for (int button : new int[]{R.id.zoom_out_main_activity, R.id.zoom_out_main_activity, R.id.zoom_in_main_activity}) {
            tap(home.findViewById(button));
            idle();
            assertEquals("1:" + Math.round(control.getMapScale()), drawnText(home.findViewById(R.id.main_scale)));
        }
    }

    /** Zoomed out past the poles, the base map draws its tiles where the view lies within web mercator's latitudes. */
    @Test
    public void zoomedOutPastThePolesTheBaseMapDrawsThePartOfTheViewInItsRange() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        stubs.server.StubServer server = cn.dradavo.mapzone.ServerSetup.start();
        for (int z = 2; z <= 4; z++) {
            for (int x = 0; x < 1 << z; x++) {
                for (int y = 0; y < 1 << z; y++) server.tiles.addTile(TileLayerManager.KEY_YAMI, z, x, y, png.toByteArray());
            }
        }
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        while (control.getViewport().getBounds().getMaxY() < 90) {
            tap(home.findViewById(R.id.zoom_out_main_activity));
        }
        idle();
        // the tiles come from the tile server in the background: the map is drawn until the one at its centre is there
        PointF middle = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.5, 30.25));
        java.util.List<android.graphics.RectF> tiles = new java.util.ArrayList<>();
        for (int i = 0; i < 100 && tiles.stream().noneMatch(tile -> tile.contains(middle.x, middle.y)); i++) {
            Thread.sleep(50);
            tiles.clear();
            control.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(control.getWidth(), control.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(android.graphics.Bitmap bitmap, android.graphics.Rect src, android.graphics.RectF dst, android.graphics.Paint paint) {
                    tiles.add(dst);
                }
            });
        }
        assertTrue(tiles.stream().anyMatch(tile -> tile.contains(middle.x, middle.y)));
    }

    /** The distance on the sphere of the mean earth radius: a hand computation. */
    static double metres(GeoPoint a, GeoPoint b) {
        double p1 = Math.toRadians(a.getY()), p2 = Math.toRadians(b.getY());
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(b.getX() - a.getX()) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }
}
