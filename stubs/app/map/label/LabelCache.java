// Stand-in for the map engine's label text cache of a layer, by feature id.
package app.map.label;

import java.util.HashMap;
import java.util.Map;

public class LabelCache {
    private final Map<String, String> texts = new HashMap<>();

    public synchronized String get(String id) {
        return texts.get(id);
    }

    public synchronized void put(String id, String text) {
        texts.put(id, text);
    }

    public synchronized void clear() {
        texts.clear();
    }
}
