package com.draderio.base.data.form.history;

import java.io.File;

/**
 * Where the values last entered into forms are kept: one folder, made when it is set.
 */
public class FormHistoryManager {

    private static final FormHistoryManager instance = new FormHistoryManager();
    private File historyDir;

    public static FormHistoryManager getInstance() {
        return instance;
    }

    public void setHistoryDir(String dir) {
        historyDir = new File(dir);
        historyDir.mkdirs();
    }
}
