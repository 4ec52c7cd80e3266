package cn.dradavo.mapzone.offline.download;

import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline download tasks of this run, by id.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<Long, DownloadTaskInfo> tasks = new ConcurrentHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadTaskInfo getTaskInfo(long taskId) {
        return tasks.get(taskId);
    }
}
