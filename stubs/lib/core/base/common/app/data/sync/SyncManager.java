// Stand-in for the map engine's background sync switch.
package lib.core.base.common.app.data.sync;

public class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();
    private volatile boolean running;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
}
