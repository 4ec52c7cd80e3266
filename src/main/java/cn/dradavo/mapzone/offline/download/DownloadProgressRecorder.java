package cn.dradavo.mapzone.offline.download;

import android.os.SystemClock;

import cn.dradavo.mapzone.tiles.model.Tile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of each tile of one download, kept in a file (one "z/x/y state" line per tile that
 * has a result) so that a later run goes on where this one stopped. The batch worker and the
 * download tasks share one recorder: each starts it when built and saves and closes it when done.
 * nextTiles hands out the tiles not downloaded yet, each once while the recorder is open.
 */
public class DownloadProgressRecorder {
    public static final int STATE_PENDING = 0;
    public static final int STATE_DOWNLOADED = 1;
    public static final int STATE_FAILED = 3;

    private final File file;
    private final Map<Tile, Integer> states = new LinkedHashMap<>();
    private final List<Tile> tiles;
    private int next;
    private int users;
    private long startTime;

    public DownloadProgressRecorder(File file, List<Tile> tiles) throws IOException {
        this.file = file;
        this.tiles = new ArrayList<>(tiles);
        Map<String, Integer> saved = new LinkedHashMap<>();
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split(" ");
                    if (parts.length == 2) {
                        saved.put(parts[0], Integer.parseInt(parts[1]));
                    }
                }
            }
        }
        for (Tile tile : tiles) {
            Integer state = saved.get(tile.toString());
            states.put(tile, state == null ? STATE_PENDING : state);
        }
    }

    public synchronized void start() {
        if (users++ == 0) {
            startTime = SystemClock.elapsedRealtime();
            next = 0;
        }
    }

    /** Up to count tiles not downloaded yet (failed ones are tried again); empty when none is left. */
    public synchronized List<Tile> nextTiles(int count) {
        List<Tile> batch = new ArrayList<>(count);
        while (next < tiles.size() && batch.size() < count) {
            Tile tile = tiles.get(next++);
            if (states.get(tile) != STATE_DOWNLOADED) {
                batch.add(tile);
            }
        }
        return batch;
    }

    public synchronized void record(List<Tile> done, int state) {
        for (Tile tile : done) {
            states.put(tile, state);
        }
    }

    /** Milliseconds since the first start of this run. */
    public synchronized long getElapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public synchronized void save() {
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, false))) {
            for (Map.Entry<Tile, Integer> entry : states.entrySet()) {
                if (entry.getValue() != STATE_PENDING) {
                    writer.println(entry.getKey() + " " + entry.getValue());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The last of the workers to close ends the run; a later start hands the tiles out again. */
    public synchronized void close() {
        if (users > 0) {
            users--;
        }
    }
}
