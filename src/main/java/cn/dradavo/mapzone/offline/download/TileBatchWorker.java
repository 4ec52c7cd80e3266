/*
 * Feeds tiles to the download tasks. It pulls up to batchSize pending tiles at a time from the
 * progress recorder and offers each batch to the shared tile queue, retrying the offer until the
 * queue accepts it or the task stops. When the recorder runs dry, the queue is marked finished
 * unless the task was cancelled. The recorder is then saved and closed.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.Context;

import com.calvira.dradavo.error.ContextTask;

import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import cn.dradavo.mapzone.tiles.model.Tile;
import cn.dradavo.mapzone.tiles.model.TileQueue;

import java.util.List;

public class TileBatchWorker extends ContextTask {
    private final int batchSize;
    private TileQueue tileSource;
    private DownloadProgressRecorder taskMonitor;
    private DownloadTaskInfo task;

    public TileBatchWorker(TileQueue source, DownloadProgressRecorder taskMonitor, DownloadTaskInfo taskInfo, int batchSize) {
        super(null);
        this.tileSource = source;
        this.batchSize = batchSize;
        this.taskMonitor = taskMonitor;
        taskMonitor.start();
        this.task = taskInfo;
    }

    private void finishRun() {
        taskMonitor.save();
        taskMonitor.close();
    }

    @Override
    public void run_try(Context context) throws Exception {
        while (task.isRunning()) {
            List<Tile> batch = taskMonitor.nextTiles(batchSize);
            if (batch.isEmpty()) {
                break;
            }
            // keep offering until the queue accepts the batch or the task stops
            while (!tileSource.offer(batch)) {
                if (!task.isRunning()) {
                    // This exits only the offer loop; the outer loop then sees that the task has
                    // stopped and exits too.
                    break;
                }
            }
        }
        if (!task.isCancelled()) {
            tileSource.finish();
        }
        finishRun();
    }
}
