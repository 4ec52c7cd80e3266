// Stand-in for the map engine's queue of background tasks, run one at a time.
package lib.core.base.common.data.service.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueueManager {
    private static final TaskQueueManager INSTANCE = new TaskQueueManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<Future<?>> pending = new LinkedBlockingQueue<>();

    public static TaskQueueManager getInstance() {
        return INSTANCE;
    }

    public void add(Runnable task) {
        pending.add(executor.submit(task));
    }

    /** Cancels the tasks not yet run. */
    public void clear() {
        Future<?> f;
        while ((f = pending.poll()) != null) f.cancel(false);
    }
}
