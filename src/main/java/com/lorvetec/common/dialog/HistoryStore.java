/*
 * Keeps, for each key, a list of recent string values in its own text file, one value per line.
 * The files live under a directory set through setHistoryDir on a shared singleton. Until that
 * directory is set, every load returns an empty list and every add or delete returns false.
 * addHistory reads the current list through loadHistory, moves the value to the front, trims the
 * list and rewrites the whole file.
 */
package com.lorvetec.common.dialog;

import android.text.TextUtils;

import com.calvira.dradavo.common.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryStore {

    /**
     * Upper limit on stored entries per key. On each add, entries beyond it are cut from the end.
     */
    private int maxSize = 50;

    private static HistoryStore instance = new HistoryStore();

    private String separator = ",";

    private String historyDir;

    public static HistoryStore getInstance() {
        return instance;
    }

    /**
     * An empty result means no directory is configured, and callers test for that. Key "city" with
     * directory "/data/h/" gives "/data/h/city.history".
     */
    private String historyFile(String key) {
        if (TextUtils.isEmpty(historyDir)) {
            return "";
        }
        return historyDir + key + ".history";
    }

    public boolean addHistory(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        List<String> values = loadHistory(key);
        // Removing the old copy first moves a repeated value to the front instead of storing it
        // twice.
        if (values.contains(value)) {
            values.remove(value);
        }
        values.add(0, value);
        while (values.size() > maxSize) {
            values.remove(values.size() - 1);
        }
        String file = historyFile(key);
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        boolean result = false;
        try {
            FileUtils2.writeLines(file, values);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setHistoryDir(String historyDir) {
        this.historyDir = historyDir;
        if (TextUtils.isEmpty(this.historyDir)) {
            return;
        }
        File dir = null;
        try {
            dir = new File(historyDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Adds a trailing separator so that historyFile can append the key directly.
            if (!historyDir.endsWith("/") && !historyDir.endsWith("\\")) {
                this.historyDir = historyDir + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> loadHistory(String key) {
        List<String> values = new ArrayList<String>();
        String file = historyFile(key);
        if (TextUtils.isEmpty(file)) {
            return values;
        }
        File dataFile = new File(file);
        if (!dataFile.exists()) {
            return values;
        }
        values = FileUtils2.readLines(dataFile);
        for (int i = 0; i < values.size(); i++) {
            // Trimming strips whitespace around each line, so a value read back compares equal to
            // the one that was added.
            values.set(i, values.get(i).trim());
        }
        return values;
    }

    public boolean deleteHistory(String key) {
        String file = historyFile(key);
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        File dataFile = new File(file);
        boolean result = false;
        // A missing file yields false, the same as a failed delete.
        if (dataFile.exists()) {
            result = dataFile.delete();
        }
        return result;
    }

    public String getSeparator() {
        return separator;
    }
}
