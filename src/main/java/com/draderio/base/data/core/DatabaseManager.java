package com.draderio.base.data.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.draderio.core.data.table.ConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a .zdb before its data is imported into the open project. openDatabase gives 0 when the
 * file can be used, -2 when its folder holds more than one .zdb, -3 when it can't be opened
 * (getLastError says why), and -10, -11 or -12 when FL_SYS_DATAREG, FL_SYS_TABLE or
 * FL_SYS_TABLEMETADATA is missing.
 */
public class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();
    private static String lastError = "";
    /** What the last check found wrong, one message each. */
    private final List<String> errorList = new ArrayList<>();

    public static DatabaseManager getInstance() {
        return instance;
    }

    public static String getLastError() {
        return lastError;
    }

    /** Whether the folder is the one of the open project's database. */
    public boolean isOpenedDirectory(String directory) {
        String path = ConfigManager.getInstance().getCurrentDataPath();
        return path != null && directory != null
                && new File(path).getAbsoluteFile().getParentFile().equals(new File(directory).getAbsoluteFile());
    }

    public List<String> getErrorList() {
        return errorList;
    }

    public int openDatabase(String zdbPath) {
        errorList.clear();
        File[] siblings = new File(zdbPath).getAbsoluteFile().getParentFile()
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".zdb"));
        if (siblings != null && siblings.length > 1) {
            return -2;
        }
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(zdbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            lastError = e.getMessage();
            errorList.add(lastError);
            return -3;
        }
        try {
            String[] tables = {"FL_SYS_DATAREG", "FL_SYS_TABLE", "FL_SYS_TABLEMETADATA"};
            for (int i = 0; i < tables.length; i++) {
                try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND UPPER(name)=?",
                        new String[]{tables[i]})) {
                    if (c.getCount() == 0) {
                        errorList.add("缺少表 " + tables[i]);
                        return -10 - i;
                    }
                }
            }
            return 0;
        } finally {
            db.close();
        }
    }
}
