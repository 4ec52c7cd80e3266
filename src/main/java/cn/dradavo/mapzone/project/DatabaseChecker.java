/*
 * Validates an SQLite database in two passes and appends each problem it finds as a CheckResult to
 * a list the caller supplies. checkIntegrity inspects the schema table and then runs SQLite's
 * quick_check. checkAvailability runs the configured SQL probes, each of which must return rows,
 * and then an optional callback. Neither pass stops at the first failure, so the list collects
 * every problem and the boolean only says whether any occurred. The probes live on the single
 * shared instance and must be set with setItems before checkAvailability has anything to run.
 */
package cn.dradavo.mapzone.project;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvira.dradavo.common.RunLogger;

import app.map.data.CheckResult;

import java.util.List;

public class DatabaseChecker {

    /**
     * Created once in the static block, so getInstance never returns null and every caller shares
     * the same probe list.
     */
    private static DatabaseChecker instance;
    static {
        instance = new DatabaseChecker();
    }

    public static DatabaseChecker getInstance() {
        return instance;
    }

    private List<CheckItem> items;  // 检查项目列表

    // 检查项
    public static class CheckItem {
        /**
         * A probe passes when this query returns at least one row; an empty or null query is
         * skipped, and the title is the text reported on failure.
         */
        private String sql;
        private String title;

        public CheckItem(String sql, String title) {
            this.sql = sql;
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
        public String getSql() {
            return sql;
        }
    }

    /**
     * Runs after the SQL probes; returning false marks availability as failed, and the callback
     * may append its own entries to result.
     */
    public interface CheckCallback {
        boolean check(String mapName, SQLiteDatabase database, List<CheckResult> result);
    }

    private CheckCallback extraCheck;

    /**
     * Keeps the given list itself; null or an empty list leaves checkAvailability with only the
     * callback to run.
     */
    public void setItems(List<CheckItem> items) {
        this.items = items;
    }

    /**
     * 检查数据库完整性
     * @return true-表示数据库完整性很好，false-表示数据库完整性不好
     */
    public boolean checkIntegrity(SQLiteDatabase database, List<CheckResult> result) {
        boolean ret = true;
        try {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master", null);
            // Fewer than two schema entries counts as damage, and a null cursor is treated the
            // same way; code -200 separates this case from a query that throws (-201).
            if (cursor == null || cursor.getCount() <= 1) {
                RunLogger.log("数据完整性、有效性检查:数据库已损坏:sqlite_master 没有记录");
                result.add(new CheckResult("dataIntegrityCheck",
                        "数据库已损坏:sqlite_master 没有记录", -200));
                ret = false;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            RunLogger.log("数据完整性、有效性检查:数据库已损坏:sqlite_master 没有记录");
            result.add(new CheckResult("dataIntegrityCheck",
                    "数据库已损坏:sqlite_master 已损坏", -201));
            e.printStackTrace();
            ret = false;
        }

        // Runs outside the try, so an exception here reaches the caller. A clean database gives a
        // single "ok" row; otherwise each row is a problem and adds two entries, -202 plus -31
        // with the row text, so two bad rows add four.
        Cursor cursor = database.rawQuery("PRAGMA quick_check;", null);
        while (cursor.moveToNext()) {
            String value = cursor.getString(0);
            if (value.equalsIgnoreCase("ok")) {
                break;
            }
            result.add(new CheckResult("dataIntegrityCheck",
                    "数据库完整性错误", -202));
            result.add(new CheckResult("dataIntegrityCheck",
                    value, -31));
            ret = false;
        }
        cursor.close();

        return ret;
    }

    public boolean checkAvailability(String mapName, SQLiteDatabase database, List<CheckResult> result) {
        boolean ret = true;

        if (items != null && items.size() > 0) {
            for (CheckItem item : items) {
                String sql = item.getSql();
                if (TextUtils.isEmpty(sql)) {
                    continue;
                }
                // Every probe runs even after one fails, so result lists each failing title with
                // code -200.
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor.getCount() <= 0) {
                    RunLogger.log("数据可用性检查结果错误:" + item.getTitle());
                    result.add(new CheckResult("数据可用性检查", item.getTitle(), -200));
                    ret = false;
                }
                cursor.close();
            }
        }

        if (extraCheck != null && !extraCheck.check(mapName, database, result)) {
            ret = false;
        }
        return ret;
    }

}
