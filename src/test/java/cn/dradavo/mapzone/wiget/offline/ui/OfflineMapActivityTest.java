package cn.dradavo.mapzone.wiget.offline.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MapHomeTest;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.offline.download.TileDownloadTask;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import map.tile.layers.TileLayer2;
import map.tile.layers.TileLayerManager;
import stubs.server.StubServer;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;

/** The base map a project's document names: the home draws its tiles; the offline imagery screen, under its title bar, downloads them over the area, then clears them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapActivityTest {
    /** The base map's tiles on the tile server: one colour over 113.45-113.55 x 30.20-30.30 down to level 16. */
    public static void serveTiles(StubServer server, int colour) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int z = 0; z <= 16; z++) {
            int n = 1 << z;
            for (int x = (int) ((113.45 + 180) / 360 * n); x <= (int) ((113.55 + 180) / 360 * n); x++) {
                for (int y = tileY(30.30, n); y <= tileY(30.20, n); y++) {
                    server.tiles.addTile(TileLayerManager.KEY_YAMI, z, x, y, png.toByteArray());
                }
            }
        }
    }

    @Test
    public void theHomeDrawsTheBaseMapWhoseTilesAreDownloadedIntoItsCacheAndCleared() throws Exception {
        StubServer server = ServerSetup.start();
        serveTiles(server, Color.RED);
        View home = MapHomeTest.startHome(() -> { }).get().getWindow().getDecorView();
        MapControl map = MapzoneApplication.getInstance().getMapControl();
        int shown = 0;
        for (int i = 0; i < 50 && shown != Color.RED; i++) {
            Bitmap screen = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
            home.draw(new Canvas(screen));
            PointF p = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(CoordinateSystem.CGCS2000), 113.495, 30.245));
            shown = screen.getPixel(Math.round(p.x), Math.round(p.y));
            Thread.sleep(100);
        }
        assertEquals(Color.RED, shown);

        map.getGeoMap().zoomTo(new Envelope(CoordinateSystem.fromSrid(CoordinateSystem.CGCS2000), 113.49, 113.51, 30.24, 30.26));
        File cache = ((TileLayer2) map.getTileLayerManager().findLayer(TileLayerManager.KEY_YAMI)).getTileCache().getFolder();

        // the layer list: picking the layer asks for the area, sure starts the download
        OfflineMapActivity list = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        ListView layers = Home.find(list.getWindow().getDecorView(), ListView.class);
        layers.performItemClick(layers.getChildAt(0), 0, 0);
        Home.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_sure).performClick();
        // the area panel closed: the home's bars and keys show again
        for (int bar : new int[]{R.id.rl_top_area_main_content, R.id.rl_left_bar_main_activity, R.id.rl_right_bar_main_activity, R.id.fl_bottom_bar_main_activity}) {
            assertTrue(home.findViewById(bar).isShown());
        }
        File record = new File(cache.getParent(), TileLayerManager.KEY_YAMI + ".record");
        // the download has ended when its last task has (TileDownloadTask.activeTaskCount back at 0, where the program
        // reports onFinished): each of its workers rewrites the record, the batch worker's once it has handed out every
        // tile, while the tasks still download (and a clear then would race them). The lines read are the ones that showed it done
        List<String> lines = new java.util.ArrayList<>();
        for (int i = 0; i < 600 && !(TileDownloadTask.activeTaskCount.get() == 0 && record.isFile() && done(lines = Files.readAllLines(record.toPath()))); i++) {
            Thread.sleep(100);
        }
        assertFalse(lines.isEmpty());
        for (String line : lines) {
            File tile = new File(cache, line.split(" ")[0] + ".png");
            byte[] image = Files.readAllBytes(tile.toPath());
            Bitmap stored = BitmapFactory.decodeByteArray(image, 0, image.length);
            assertEquals(255, Color.red(stored.getPixel(5, 5)), 8);
        }

        // a long press on the downloaded layer asks to clear it; sure deletes its tiles
        list = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        layers = Home.find(list.getWindow().getDecorView(), ListView.class);
        layers.getOnItemLongClickListener().onItemLongClick(layers, layers.getChildAt(0), 0, 0);
        Home.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        assertFalse(cache.exists());

        // the list lies under the page's title bar, whose back key leaves it
        list = Robolectric.buildActivity(OfflineMapActivity.class).setup().visible().get();
        XhLoginActivityTest.tap(list.findViewById(R.id.btn_title_base_activity), "返回");
        assertTrue(list.isFinishing());
    }

    private static int tileY(double lat, int n) {
        double r = Math.toRadians(lat);
        return (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    private static boolean done(List<String> lines) {
        return !lines.isEmpty() && lines.stream().allMatch(l -> l.endsWith(" 1"));
    }
}
