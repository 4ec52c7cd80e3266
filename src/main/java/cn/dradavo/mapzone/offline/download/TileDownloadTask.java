/*
 * Downloads tiles taken from the shared queue, one batch at a time, and records the outcome of
 * each tile. Every tile is fetched over HTTP, decoded, and stored in the cache as WEBP. Failed
 * attempts are retried, and a batch is abandoned when most of its tiles fail. Successes and
 * failures are flushed to the progress recorder after each batch. A static counter tracks how many
 * instances are running, so that only the last one to finish reports completion.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.util.Log;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;

import cn.dradavo.mapzone.tiles.NetworkState;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import cn.dradavo.mapzone.tiles.model.Tile;
import cn.dradavo.mapzone.tiles.model.TileQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TileDownloadTask extends ContextTask {
    private final TileQueue tileSource;
    private DownloadTaskInfo task;
    private final OkHttpClient httpClient;
    private Bitmap.CompressFormat imageFormat;
    private int imageQuality;
    private final TileCacheStore cacheStore;
    private final DownloadProgressRecorder progressRecorder;
    private List<Tile> successTiles, failedTiles;
    private DownloadListener2 listener;
    private int flushThreshold;
    /**
     * This counter is shared by all instances. run_try increments it and finishTask decrements it,
     * so onFinished fires only when the count returns to zero.
     */
    public static AtomicInteger activeTaskCount;

    public TileDownloadTask(TileQueue source, OkHttpClient httpClient, DownloadTaskInfo task, DownloadProgressRecorder progressRecorder, int successFailedTileCount) {
        super(null);
        tileSource = source;
        this.httpClient = httpClient;
        this.progressRecorder = progressRecorder;
        progressRecorder.start();
        this.task = task;
        imageFormat = Bitmap.CompressFormat.WEBP;
        imageQuality = 78;
        cacheStore = new TileCacheStore(task.getCacheRoot(), task.getDirectory() + File.separator);
        successTiles = new ArrayList<>(successFailedTileCount);
        failedTiles = new ArrayList<>(successFailedTileCount);
        // Sets how many successes are reported in one onProgress call, at one per 50000 units of
        // total size, rounded. A total of 120000 gives 2.4 + 0.5, which truncates to 2. Any total
        // under 25000 gives 0, so progress is then reported after every success.
        flushThreshold = (int) (task.getTotalSize() / 50000.0 + 0.5);
        if (flushThreshold < 0) {
            flushThreshold = 1;
        }
    }

    private void finishTask() {
        flushPending();
        // Only the last running task reports completion, using the elapsed time from its own
        // recorder.
        if (activeTaskCount.decrementAndGet() == 0) {
            long time = progressRecorder.getElapsed();
            listener.onFinished(task, time);
        }
        progressRecorder.save();
        progressRecorder.close();
    }

    private void flushPending() {
        if (!successTiles.isEmpty()) {
            // 1: downloaded tiles
            progressRecorder.record(successTiles, DownloadProgressRecorder.STATE_DOWNLOADED);
            successTiles.clear();
        }
        if (!failedTiles.isEmpty()) {
            // 3: tiles that failed after all retries
            progressRecorder.record(failedTiles, DownloadProgressRecorder.STATE_FAILED);
            failedTiles.clear();
        }
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void run_try(Context context) throws Exception {
        activeTaskCount.getAndIncrement();
        int failCount = 0;
        int ret;
        int successCount = 0;
        List<Tile> tiles;
        // The queue returns null when no batches are left, which ends this task.
        while (task.isRunning() && ((tiles = tileSource.nextBatch()) != null)) {
            int tileCount = tiles.size();
            for (int i = 0; i < tileCount; ++i) {
                final Tile tile = tiles.get(i);
                if (!task.isRunning()) {
                    break;
                }
                ret = downloadTile(tile);
                if (ret == 0) {
                    ++successCount;
                    failCount = 0;
                    successTiles.add(tile);
                    // onProgress receives the count since the last report, not a running total,
                    // because the count is reset to zero here.
                    if (successCount >= flushThreshold) {
                        if (listener != null) {
                            listener.onProgress(successCount);
                        }
                        successCount = 0;
                    }
                } else {
                    ++failCount;
                    // While the network is down, the tile is neither retried nor added to either
                    // list, and failCount is not reset.
                    if (NetworkState.getInstance().getStatus() != NetworkState.CONNECTED) {
                        listener.onNetworkWait(task);
                    } else {
                        Log.e("TAG", "下载失败第" + failCount + "次");
                        // Counting from the last reset, the sixth consecutive failure gives up on
                        // the tile. Decrementing i makes the loop fetch the same tile again.
                        if (failCount < 6) {
                            // retry the same tile
                            --i;
                        } else {
                            failedTiles.add(tile);
                            // The failed list is cleared after each batch, so this compares
                            // failures within the current batch. For example, a batch of 10 aborts
                            // at its 9th failure. The break leaves only this batch; the outer loop
                            // goes on while the task still reports running.
                            if (failedTiles.size() > tileCount * 0.8) {
                                listener.onAborted(task);
                                break;
                            }
                            failCount = 0;
                        }
                    }
                }
            }
            // Flushing after every batch persists results batch by batch instead of only at the
            // end.
            flushPending();
        }
        finishTask();
    }

    /**
     * Returns 0 when the tile is stored or already cached, a negative code otherwise.
     */
    private int downloadTile(Tile tile) {
        String url = cacheStore.urlOf(tile);
        String path = cacheStore.pathOf(tile);
        int ret = 0;
        File file = new File(path);
        // A tile already on disk counts as a success, and no request is made for it.
        if (file.exists()) {
            return ret;
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Request request = new Request.Builder().
                url(url).
                addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.70 Safari/537.36").
                build();
        Call call = httpClient.newCall(request);
        FileOutputStream out = null;
        Response response = null;
        Bitmap bitmap = null;
        ResponseBody responseBody;
        try {
            TrafficStats.setThreadStatsTag(13823);
            response = call.execute();
            // The caller treats any nonzero code as a failure; the distinct values appear only
            // here.
            if (!response.isSuccessful()) {
                //http error
                ret = -2;
                String log = "网络请求失败:\n http 返回码" + response.code() + "\n http 地址：" + url;
                RunLogger.log(log);
            } else if (isImageResponse(response)) {
                responseBody = response.body();
                // The image is decoded and then re-encoded with imageFormat and imageQuality, so
                // the stored file never keeps the server's original encoding.
                bitmap = BitmapFactory.decodeStream(responseBody.byteStream(), null, null);
                if (bitmap != null) {
                    out = new FileOutputStream(file, false);
                    bitmap.compress(imageFormat, imageQuality, out);
                    bitmap.recycle();
                } else {
                    String errMsg = responseBody.string();
                    // A body containing "Can not find" leaves ret at 0. Such a tile is therefore
                    // counted as downloaded even though no file is written.
                    if (!errMsg.contains("Can not find")) {
                        ret = -1;
                    }
                    String log = "获取瓦片失败:\n 返回信息" + errMsg + "\n http 地址：" + url;
                    RunLogger.log(log);
                }
            } else {
                responseBody = response.body();
                String errMsg = responseBody.string();
                if (!errMsg.contains("Can not find")) {
                    ret = -1;
                }
                String log = "获取瓦片失败:\n 返回信息" + errMsg + "\n http 地址：" + url;
                RunLogger.log(log);
            }
        } catch (FileNotFoundException e) {
            ret = -1;
            e.printStackTrace();
            String log = "下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e) + "\n http 地址：" + url;
            RunLogger.log(log);
        } catch (InterruptedIOException e) {
            ret = -1;
            e.printStackTrace();
            String log = "下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e) + "\n http 地址：" + url;
            RunLogger.log(log);
        } catch (ConnectException exp) {
            ret = -3;
            exp.printStackTrace();
            String log = "下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(exp) + "\n http 地址：" + url;
            RunLogger.log(log);
        } catch (SocketException socketException) {
            ret = -3;
            socketException.printStackTrace();
            String log = "下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(socketException) + "\n http 地址：" + url;
            RunLogger.log(log);
        } catch (IOException e) {
            ret = -1;
            e.printStackTrace();
            String log = "下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e) + "\n http 地址：" + url;
            RunLogger.log(log);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (response != null) {
                response.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exp) {
                    exp.printStackTrace();
                }
            }
        }
        return ret;
    }

    private boolean isImageResponse(Response response) {
        boolean isImage = false;
        try {
            // Only the first Content-Type header is checked. If there is no such header, get(0)
            // throws, the exception is caught, and the response is treated as non-image.
            String contentType = response.headers("Content-Type").get(0).toLowerCase();
            isImage = contentType.contains("image/");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return isImage;
    }


    /**
     * The task calls these callbacks for completion, network waits, batch aborts and periodic
     * success counts.
     */
    public interface DownloadListener2 {
        void onFinished(DownloadTaskInfo task, long elapsedTime);

        void onNetworkWait(DownloadTaskInfo task);

        void onAborted(DownloadTaskInfo task);

        void onProgress(long tileCount);
    }
}
