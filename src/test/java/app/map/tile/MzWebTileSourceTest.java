package app.map.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvira.dradavo.Screens;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.dradavo.mapzone.ServerSetup;
import lib.gis.map.engine.base.core.tile.TileCache;
import lib.gis.map.engine.base.core.tile.TileSettings;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import map.tile.layers.TileIndex;
import stubs.server.StubServer;
import stubs.server.TileHandler;

/** Web tiles: fetched from the tile server once, then read from the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MzWebTileSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A tile of one colour, as PNG. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void tileIsFetchedOnceThenReadFromTheCache() throws Exception {
        Screens.freshSettings();
        StubServer server = ServerSetup.start();
        server.tiles.addTile("sat", 5, 26, 12, png(Color.RED));
        MzWebTileSource source = new MzWebTileSource(new MapControl(RuntimeEnvironment.getApplication()), "sat",
                TileHandler.template(server, "sat"), new TileSettings(folder.getRoot().getPath()), false);
        TileCache cache = new TileCache(folder.newFolder("cache"));
        TileIndex tile = new TileIndex(26, 12, 5);

        assertEquals(Color.RED, source.loadTile(cache, tile, false, true).getBitmap().getPixel(10, 10));
        // the server now has another picture for that tile: the second load still shows the cached one
        server.tiles.addTile("sat", 5, 26, 12, png(Color.BLUE));
        assertEquals(Color.RED, source.loadTile(cache, tile, false, true).getBitmap().getPixel(10, 10));
        // a tile never fetched gives nothing offline, and nothing online when the server lacks it
        assertNull(source.loadTile(cache, new TileIndex(1, 1, 3), false, false));
        assertNull(source.loadTile(cache, new TileIndex(1, 1, 3), false, true));
    }
}
