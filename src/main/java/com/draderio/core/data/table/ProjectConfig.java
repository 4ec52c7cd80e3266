package com.draderio.core.data.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The open project's settings, read from project_config.conf (key=value lines, UTF-8) in the
 * project's folder: the tables of the fuzzy search and its hint and page size, the tables and
 * layers an increment or upload takes, and the files an upload deletes on the server. A missing
 * file or key reads as "".
 */
public class ProjectConfig {

    public static final String FILE_NAME = "project_config.conf";

    private final Properties values = new Properties();

    /** Reads the settings of the project whose database is zdbPath; none when there is no file. */
    public ProjectConfig(String zdbPath) {
        File folder = zdbPath == null ? null : new File(zdbPath).getAbsoluteFile().getParentFile();
        File file = folder == null ? null : new File(folder, FILE_NAME);
        if (file != null && file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException ignored) {
                values.clear();
            }
        }
    }

    private String get(String key) {
        return values.getProperty(key, "").trim();
    }

    /** The tables the fuzzy search looks in, ',' between; "" hides the search. */
    public String getFuzzySearchTables() {
        return get("FuzzySearchTables");
    }

    /** The fuzzy search's tables, by default those of FuzzySearchTables. */
    public String getTableNames() {
        return values.getProperty("SearchTableNames", getFuzzySearchTables()).trim();
    }

    public String getHint() {
        return get("SearchHint");
    }

    public String getPageSize() {
        return get("SearchPageSize");
    }

    /** The table ids an increment takes, ';' between; "" for all. */
    public String getSelectedTables() {
        return get("SelectedTables");
    }

    /** The layers whose attachments an upload adds, ';' between. */
    public String getLayerNames() {
        return get("LayerNames");
    }

    /** The files an upload deletes, ';' between. */
    public String getDeleteFileList() {
        return get("DeleteFileList");
    }
}
