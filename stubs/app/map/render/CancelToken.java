// Stand-in for the map engine's cancel flag of a query or draw task.
package app.map.render;

public class CancelToken {
    private volatile boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public void reset() {
        canceled = false;
    }
}
