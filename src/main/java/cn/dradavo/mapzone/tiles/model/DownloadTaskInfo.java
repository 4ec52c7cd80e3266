package cn.dradavo.mapzone.tiles.model;

/**
 * One offline tile download: its tiles go to cacheRoot/directory; the workers run while the task
 * is running and skip the queue's end when it was cancelled.
 */
public class DownloadTaskInfo {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_CANCELLED = 2;

    private final long id;
    private final String cacheRoot;
    private final String directory;
    private final long totalSize;
    private volatile int state;

    public DownloadTaskInfo(long id, String cacheRoot, String directory, long totalSize) {
        this.id = id;
        this.cacheRoot = cacheRoot;
        this.directory = directory;
        this.totalSize = totalSize;
    }

    public long getId() {
        return id;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public String getDirectory() {
        return directory;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    public boolean isCancelled() {
        return state == STATE_CANCELLED;
    }
}
