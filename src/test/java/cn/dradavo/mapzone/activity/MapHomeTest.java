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
import app.map.layer.FeatureLayer;
import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.project.StateHolder;
import cn.dradavo.mapzone.application.MapzoneApplication;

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

        home.findViewById(R.id.kuaijietuceng).performClick();
        idle();
        ListView rows = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.kjtc_layer_drag_listview);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.layer_select_shortcut_layer_setting).performClick();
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
    }

    /** A tap on a view, which the user sees. */
    public static void tap(View view) {
        assertTrue(view.isShown());
        view.performClick();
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

    @Test
    public void aPolygonCollectedWithTheCreateToolbarIsStoredAndItsFormOpens() {
        AppSettings.getInstance().setString("lastmap.mzmap", "PG");
        AppSettings.getInstance().setBoolean("autointodetail", true);
        tap(home.findViewById(R.id.create_feature_main_activity));
        idle();
        View screen = home.getWindow().getDecorView();
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        button(screen, "中心").performClick();
        control.panBy(60, 0);
        button(screen, "中心").performClick();
        control.panBy(0, 60);
        button(screen, "中心").performClick();
        button(screen, "完成").performClick();
        idle();
        TableInfo table = ConfigManager.getInstance().getTable("PG");
        assertEquals(2, table.query("*", "1=1").getCount());
        CheckErrorRecord record = (CheckErrorRecord) map.getNewRecords().get(0);
        double side = control.toMapPoint(new PointF(60, 0)).getX() - control.toMapPoint(new PointF(0, 0)).getX();
        assertEquals(side * side / 2, ((Geometry2) table.getLayer().loadFeatureGeometry(record.getId())).toJts().getArea(), side * side * 1e-3);
        Intent form = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(record.getPrimaryKey(), form.getStringExtra("PRIMARY_KEY"));
    }

    @Test
    public void aFeatureTappedOnTheMapIsSelectedAndTheDeleteButtonRemovesItFromTheZdb() {
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        PointF inside = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, inside.x, inside.y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, inside.x, inside.y, 0));
        idle();
        assertEquals(1, map.getSelectedFeatures().size());

        tap(home.findViewById(R.id.btn_delete_main_activity));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        idle();
        assertEquals(0, ConfigManager.getInstance().getTable("PG").query("*", "1=1").getCount());
        assertEquals(0, map.getSelectedFeatures().size());
    }
    /**
     * The toolbox of the home menu's "更多": coordinate location opens state 8's typed-XY input; measuring goes back to
     * state 0, whose tool is the measure tool; tree measuring opens its screen.
     */
    @Test
    public void theToolboxCoordinateLocationShowsTheInputAndMeasuringMakesTheMeasureToolCurrent() {
        MoreSettingsActivity more = ProjectPropertyActivityTest.openFromHomeMenu(home, "更多", MoreSettingsActivity.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.view_tool_content).getVisibility());
        android.widget.GridView toolbox = more.findViewById(R.id.gv_tool_box_more_activity);
        ProjectPropertyActivityTest.clickTool(toolbox, "坐标定位");
        idle();
        assertEquals(8, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_bottom_navigation_input)
                instanceof cn.dradavo.mapzone.fragment.InputFragment);
        ProjectPropertyActivityTest.clickTool(toolbox, "测量");
        idle();
        assertEquals(0, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        assertTrue(MapzoneApplication.getInstance().getMapControl().getCurrentTool() instanceof app.map.draw.MeasureTool);
        ProjectPropertyActivityTest.clickTool(toolbox, "树高测量");
        assertEquals(com.calvira.dradavo.treeheight.activity.SGMeasureActivity.class.getName(), Shadows.shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
