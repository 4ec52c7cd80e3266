// Stand-in for the map engine's cache of open workspaces, by path: registered by the project
// opener, locked by each layer while it queries.
package geo.map.base.core.sdk.cache.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MapCache {
    private static final MapCache INSTANCE = new MapCache();
    private final Map<String, Object> workspaces = new LinkedHashMap<>();
    private final Map<String, ReentrantLock> locks = new LinkedHashMap<>();
    private Object active;

    public static MapCache getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String path, Object workspace) {
        workspaces.put(path, workspace);
    }

    public synchronized void remove(String path) {
        workspaces.remove(path);
    }

    public synchronized Object get(String path) {
        return workspaces.get(path);
    }

    public Object getWorkspace(String path) {
        return get(path);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getWorkspaces() {
        return (List<T>) new ArrayList<>(workspaces.values());
    }

    public synchronized void setActive(Object workspace) {
        active = workspace;
    }

    public synchronized Object getActive() {
        return active;
    }

    public synchronized void clear() {
        workspaces.clear();
        active = null;
    }

    private synchronized ReentrantLock lockOf(String path) {
        return locks.computeIfAbsent(path, p -> new ReentrantLock());
    }

    /** Takes the workspace of the path for this thread until unlock. */
    public Object lock(String path) {
        lockOf(path).lock();
        return get(path);
    }

    public void unlock(String path, Object workspace) {
        ReentrantLock l = lockOf(path);
        if (l.isHeldByCurrentThread()) l.unlock();
    }
}
