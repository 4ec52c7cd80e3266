/*
 * Starts the stub server with two features on one square in table XB_Q that differ only in county
 * code, and logs a user of county 330000 in to the tile login. It adds a tile layer naming XB_Q to
 * the home's map document before the home starts. A tap at the square's centre with the
 * point-query tool must show the 330000 feature's attributes and not the 340000 one.
 */
package cn.dradavo.mapzone.pointquery;

import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.calvira.dradavo.common.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.MapHomeTest;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import stubs.server.StubServer;

/** The home's point query: a tap asks the point-query server about the table a tile layer of the project names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PointQueryToolTest {
    /** The tile login is process-wide: it logs out again, as the login state screen's logout does. */
    @After
    public void logOut() {
        // Clearing the login info undoes the tile login made in the test, so no later test starts
        // logged in.
        LoginSet.tileLogin.setLoginInfo(null);
    }

    @Test
    public void aTapShowsTheAttributesOfTheServersStandUnderItInTheTileLoginsCounty() throws Exception {
        StubServer server = ServerSetup.start();
        // A square 0.01 degrees on a side whose centre, (113.505, 30.255), is where the tap lands.
        String square = "POLYGON((113.50 30.25, 113.51 30.25, 113.51 30.26, 113.50 30.26, 113.50 30.25))";
        server.pointQuery.addFeature("XB_Q", square, Map.of("NAME", "外县小班", "XIAN", "340000"));
        server.pointQuery.addFeature("XB_Q", square, Map.of("NAME", "杉木二号", "XIAN", "330000"));
        // The user's county, 330000, matches the XIAN of the feature expected in the popup.
        server.mapzone.addUser("tiler", "pw", "u-51", "Tile User", "330000", "13900000051");
        LoginSet.tileLogin.init(ServerConfig.getTileLoginServer(), "1001", 1001, 1001, "device");
        // Logs in on the calling thread; the callback is left empty and the boolean result is
        // asserted.
        assertTrue(LoginSet.tileLogin.getPublicKeyNotOpenThread("tiler", "pw", (code, message) -> { }));
        // the project's document names a web tile layer whose stands the server's table XB_Q holds
        MainActivity home = MapHomeTest.startHome(() -> {
            File doc = new File(AppSettings.getInstance().getDataDir(), "home/map.mzmap");
            try {
                // The layer element is inserted just before the document's closing map tag, and a
                // failure to rewrite the file fails the test.
                Files.writeString(doc.toPath(), Files.readString(doc.toPath())
                        .replace("</map>", "<layer type='tile' name='林地' key='forest_q' table='XB_Q'/></map>"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).get();

        XhLoginActivityTest.tap(home.findViewById(R.id.querybypoint_main), "点查");
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        PointF p = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(CoordinateSystem.CGCS2000), 113.505, 30.255));
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // A down and an up at the same point 50 ms apart make one tap.
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        String shown = "";
        // Idles the home up to 20 times and stops once the latest popup shows the expected name; a
        // missing popup counts as no text.
        for (int i = 0; i < 20 && !shown.contains("杉木二号"); i++) {
            MapHomeTest.idle();
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            shown = popup == null ? "" : XhLoginActivityTest.texts(popup.getContentView());
        }
        // The shown text serves as the failure message.
        assertTrue(shown, shown.contains("杉木二号") && !shown.contains("外县小班"));
    }
}
