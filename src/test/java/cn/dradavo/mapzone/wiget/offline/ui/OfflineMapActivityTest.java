package cn.dradavo.mapzone.wiget.offline.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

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

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.tile.MzWebTileSource;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.application.MapzoneApplication;
import lib.gis.map.engine.base.core.tile.TileSettings;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import map.tile.layers.TileLayer2;
import stubs.server.StubServer;
import stubs.server.TileHandler;

/** Offline imagery: a tile layer's tiles over the area are downloaded from the tile server, then cleared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapActivityTest {
    @Test
    public void tilesOfTheAreaAreDownloadedIntoTheLayersCacheAndCleared() throws Exception {
        StubServer server = ServerSetup.start();
        AppSettings settings = Screens.freshSettings();
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // the server has every tile around the area shown (113.49-113.51, 30.24-30.26) down to level 16
        for (int z = 0; z <= 16; z++) {
            int n = 1 << z;
            for (int x = (int) ((113.45 + 180) / 360 * n); x <= (int) ((113.55 + 180) / 360 * n); x++) {
                for (int y = tileY(30.30, n); y <= tileY(30.20, n); y++) {
                    server.tiles.addTile("sat", z, x, y, png.toByteArray());
                }
            }
        }
        Home.open();
        MapControl map = MapzoneApplication.getInstance().getMapControl();
        map.getGeoMap().zoomTo(new Envelope(CoordinateSystem.fromSrid(CoordinateSystem.CGCS2000), 113.49, 113.51, 30.24, 30.26));
        File cache = new File(settings.getDataDir(), "tilecache/sat");
        map.getTileLayerManager().addLayer(new TileLayer2("sat", "影像", new MzWebTileSource(map, "sat",
                TileHandler.template(server, "sat"), new TileSettings(cache.getParent()), false), cache));

        // the layer list: picking the layer asks for the area, sure starts the download
        OfflineMapActivity list = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        ListView layers = Home.find(list.getWindow().getDecorView(), ListView.class);
        layers.performItemClick(layers.getChildAt(0), 0, 0);
        Home.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_sure).performClick();
        File record = new File(cache.getParent(), "sat.record");
        for (int i = 0; i < 600 && !(record.isFile() && done(record)); i++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(record.toPath());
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
    }

    private static int tileY(double lat, int n) {
        double r = Math.toRadians(lat);
        return (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    private static boolean done(File record) throws Exception {
        List<String> lines = Files.readAllLines(record.toPath());
        return !lines.isEmpty() && lines.stream().allMatch(l -> l.endsWith(" 1"));
    }
}
