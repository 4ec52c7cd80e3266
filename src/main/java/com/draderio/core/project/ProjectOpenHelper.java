package com.draderio.core.project;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.task2.AsyncTaskBase;

import java.io.File;

/**
 * Checks a project folder before it is opened, off the calling thread: it must hold a .zdb, whose
 * system tables are either the plain ones or ones named with a suffix (FL_SYS_TABLEMETADATA_X),
 * which switches suffixMode on. The task then gets the outcome and a message (the .zdb path on
 * success).
 */
public class ProjectOpenHelper {

    public static boolean suffixMode = false;
    private static String tableSuffix = "";

    public static String getTableSuffix() {
        return tableSuffix;
    }

    public static String getGeodatasetTableName() {
        return "FL_SYS_GEODATASET" + (suffixMode ? tableSuffix : "");
    }

    public static void prepare(final Context context, final String projectDir, final AsyncTaskBase<String> task) {
        new Thread(() -> {
            File zdb = findZdb(new File(projectDir));
            if (zdb == null) {
                task.notifyResult(false, "工程目录中没有数据库文件：" + projectDir);
                return;
            }
            try {
                detectSuffix(zdb);
            } catch (RuntimeException e) {
                task.notifyResult(false, "数据库无法打开：" + e.getMessage());
                return;
            }
            task.notifyResult(true, zdb.getAbsolutePath());
        }).start();
    }

    /** Takes a map document (its folder is checked) or, as the patrol map data's download reports it, the project folder itself. */
    public static void openWithCallback(Context context, String mzmapPath, AsyncTaskBase<String> task) {
        prepare(context, new File(mzmapPath).isDirectory() ? mzmapPath : new File(mzmapPath).getParent(), task);
    }

    /** Another app's project may come next: the suffix is found again on the next prepare. */
    public static void onAppSwitched(Context context) {
        suffixMode = false;
        tableSuffix = "";
    }

    private static File findZdb(File dir) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".zdb"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static void detectSuffix(File zdb) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'FL_SYS_TABLEMETADATA%'", null)) {
            suffixMode = false;
            tableSuffix = "";
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (name.equalsIgnoreCase("FL_SYS_TABLEMETADATA")) {
                    suffixMode = false;
                    tableSuffix = "";
                    return;
                }
                suffixMode = true;
                tableSuffix = name.substring("FL_SYS_TABLEMETADATA".length());
            }
        } finally {
            db.close();
        }
    }
}
