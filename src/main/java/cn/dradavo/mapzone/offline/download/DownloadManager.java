package cn.dradavo.mapzone.offline.download;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import cn.dradavo.mapzone.tiles.model.Tile;
import cn.dradavo.mapzone.tiles.model.TileQueue;
import map.tile.layers.TileLayer2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

/**
 * The offline download tasks of this run, by id. A download hands the tiles of an area to one
 * TileBatchWorker that fills the queue and TASK_COUNT TileDownloadTasks that empty it, each on its
 * own thread; the tiles go into the layer's tile cache folder, where the map reads them offline.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private static final int TASK_COUNT = 2;
    private static final double ORIGIN = 20037508.342789244;
    private final Map<Long, DownloadTaskInfo> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadTaskInfo getTaskInfo(long taskId) {
        return tasks.get(taskId);
    }

    /** The last download into the given tile cache folder name, or null. */
    public DownloadTaskInfo findTask(String directory) {
        DownloadTaskInfo found = null;
        for (DownloadTaskInfo task : tasks.values()) {
            if (task.getDirectory().equals(directory) && (found == null || task.getId() > found.getId())) {
                found = task;
            }
        }
        return found;
    }

    /** Starts downloading the layer's tiles over the area (any CRS) for the levels fromZoom to toZoom. */
    public DownloadTaskInfo download(TileLayer2 layer, Envelope area, int fromZoom, int toZoom,
                                     TileDownloadTask.DownloadListener2 listener) throws IOException {
        Envelope b = CoordinateSystem.transform(area.getCoordinateSystem(), layer.getCoordinateSystem(), area);
        List<Tile> tiles = new ArrayList<>();
        for (int z = fromZoom; z <= toZoom; z++) {
            double size = 2 * ORIGIN / (1 << z);
            int max = (1 << z) - 1;
            for (int x = Math.max(0, (int) Math.floor((b.getMinX() + ORIGIN) / size)); x <= Math.min(max, (int) Math.floor((b.getMaxX() + ORIGIN) / size)); x++) {
                for (int y = Math.max(0, (int) Math.floor((ORIGIN - b.getMaxY()) / size)); y <= Math.min(max, (int) Math.floor((ORIGIN - b.getMinY()) / size)); y++) {
                    tiles.add(new Tile(x, y, z, layer.getSource().getUrl()));
                }
            }
        }
        File folder = layer.getTileCache().getFolder();
        DownloadTaskInfo task = new DownloadTaskInfo(nextId.getAndIncrement(), folder.getParent(), folder.getName(), tiles.size() * 20000L);
        task.setState(DownloadTaskInfo.STATE_RUNNING);
        tasks.put(task.getId(), task);
        DownloadProgressRecorder recorder = new DownloadProgressRecorder(new File(folder.getParent(), folder.getName() + ".record"), tiles);
        TileQueue queue = new TileQueue(TASK_COUNT * 2);
        List<Thread> threads = new ArrayList<>();
        threads.add(new Thread(new TileBatchWorker(queue, recorder, task, 10)));
        TileDownloadTask.activeTaskCount = new AtomicInteger();
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < TASK_COUNT; i++) {
            TileDownloadTask download = new TileDownloadTask(queue, client, task, recorder, 10);
            download.setListener(listener);
            threads.add(new Thread(download));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        return task;
    }
}
