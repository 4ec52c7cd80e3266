/*
 * Serves three tiles of a 2 × 2 block at zoom 3 from the stub server and runs a batch worker and a
 * download task over a shared queue and progress recorder. It then checks the stored files, the
 * listener's events and the record file's lines. A second run on the same record must hand out
 * only the tile still missing. Runs against an unserved layer check the abort path and, with no
 * active network, the wait path.
 */
package cn.dradavo.mapzone.offline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.calvira.dradavo.Screens;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.robolectric.Shadows.shadowOf;

import app.map.tile.MzWebTileSourceTest;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import cn.dradavo.mapzone.tiles.model.Tile;
import cn.dradavo.mapzone.tiles.model.TileQueue;
import stubs.server.StubServer;
import stubs.server.TileHandler;

/** Offline download: the batch worker hands out the tiles left, the download task fetches and records them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileDownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    /**
     * The listener's callbacks in the order they arrive, shared by every download in one test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Screens.freshSettings();
        server = ServerSetup.start();
    }

    /** The server is one per process: the tiles served here are not left for later tests. */
    @After
    public void tearDown() {
        server.tiles.removeLayer("sat");
    }

    /**
     * Four tiles, (0,0), (0,1), (1,0) and (1,1), all at zoom 3, each carrying the server's URL
     * template for the layer.
     */
    private List<Tile> tiles(String layer) {
        List<Tile> tiles = new ArrayList<>();
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                tiles.add(new Tile(x, y, 3, TileHandler.template(server, layer)));
            }
        }
        return tiles;
    }

    /** One run as the program joins it: a batch worker fills the queue, then one download task empties it. */
    private void download(String layer, File record) throws Exception {
        DownloadProgressRecorder recorder = new DownloadProgressRecorder(record, tiles(layer));
        // The task is set running before either the worker or the download starts.
        DownloadTaskInfo task = new DownloadTaskInfo(1, folder.getRoot().getPath(), layer, 4 * 20000);
        task.setState(DownloadTaskInfo.STATE_RUNNING);
        TileQueue queue = new TileQueue(4);
        TileBatchWorker worker = new TileBatchWorker(queue, recorder, task, 3);
        // activeTaskCount is static, so a fresh counter keeps one run's count from carrying into
        // the next.
        TileDownloadTask.activeTaskCount = new AtomicInteger();
        TileDownloadTask download = new TileDownloadTask(queue, new okhttp3.OkHttpClient(), task, recorder, 4);
        download.setListener(new TileDownloadTask.DownloadListener2() {
            public void onFinished(DownloadTaskInfo t, long elapsedTime) { events.add("finished"); }
            public void onNetworkWait(DownloadTaskInfo t) { events.add("wait"); }
            public void onAborted(DownloadTaskInfo t) { events.add("aborted"); }
            public void onProgress(long tileCount) { events.add("progress"); }
        });
        worker.execute();
        download.execute();
    }

    private File tileFile(String layer, int x, int y) {
        // Tiles are stored under the folder root as layer/zoom/x/y.png, e.g. sat/3/0/1.png.
        return new File(folder.getRoot(), layer + "/3/" + x + "/" + y + ".png");
    }

    /** The stored tile shows the colour served (it is kept as lossy WEBP, so within a few steps). */
    private void assertTileColor(int color, String layer, int x, int y) throws Exception {
        byte[] image = Files.readAllBytes(tileFile(layer, x, y).toPath());
        int stored = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(5, 5);
        // Sums the red, green and blue differences and allows a total under 16. For example, a
        // stored (250, 3, 2) against pure red gives 5 + 3 + 2 = 10 and passes.
        assertTrue(Math.abs(Color.red(stored) - Color.red(color)) + Math.abs(Color.green(stored) - Color.green(color))
                + Math.abs(Color.blue(stored) - Color.blue(color)) < 16);
    }

    @Test
    public void tilesAreStoredAndAFailedOneIsFetchedOnTheNextRun() throws Exception {
        server.tiles.addTile("sat", 3, 0, 0, MzWebTileSourceTest.png(Color.RED));
        server.tiles.addTile("sat", 3, 0, 1, MzWebTileSourceTest.png(Color.GREEN));
        server.tiles.addTile("sat", 3, 1, 0, MzWebTileSourceTest.png(Color.BLUE));
        File record = new File(folder.getRoot(), "sat.record");

        download("sat", record);
        assertTileColor(Color.GREEN, "sat", 0, 1);
        // The unserved tile (1,1) leaves no file.
        assertFalse(tileFile("sat", 1, 1).exists());
        assertEquals("finished", events.get(events.size() - 1));
        List<String> lines = Files.readAllLines(record.toPath());
        // Each record line is zoom/x/y followed by a number: the three served tiles carry 1, the
        // unserved one 3.
        assertEquals(List.of("3/0/0 1", "3/0/1 1", "3/1/0 1", "3/1/1 3"), lines);

        // the next run hands out only the tile left and stores it
        server.tiles.addTile("sat", 3, 1, 1, MzWebTileSourceTest.png(Color.YELLOW));
        // A new recorder over the existing record; start comes before nextTiles, and close comes
        // before the next download uses the same record.
        DownloadProgressRecorder again = new DownloadProgressRecorder(record, tiles("sat"));
        again.start();
        assertEquals(List.of(new Tile(1, 1, 3, "")), again.nextTiles(10));
        again.close();
        download("sat", record);
        assertTileColor(Color.YELLOW, "sat", 1, 1);
        assertTrue(Files.readAllLines(record.toPath()).contains("3/1/1 1"));
    }

    @Test
    public void missingTilesAbortTheBatchButWaitForTheNetworkWhenItIsDown() throws Exception {
        // the server has none of them: after the retries most of each batch failed
        download("none", new File(folder.getRoot(), "none.record"));
        assertTrue(events.contains("aborted"));
        // Every tile ends with 3 when the server has none of them.
        assertEquals(List.of("3/0/0 3", "3/0/1 3", "3/1/0 3", "3/1/1 3"),
                Files.readAllLines(new File(folder.getRoot(), "none.record").toPath()));

        // with no network a failed tile waits and is not recorded as failed
        events.clear();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // The second run has no active network.
        connectivity.setActiveNetworkInfo(null);
        File offline = new File(folder.getRoot(), "offline.record");
        download("none", offline);
        assertTrue(events.contains("wait"));
        assertFalse(events.contains("aborted"));
        // The record stays empty, because a tile waiting on the network is not written to it.
        assertTrue(Files.readAllLines(offline.toPath()).isEmpty());
    }
}
