/*
 * Runs SQL statements and queries on the SQLite database a subclass supplies, and never throws
 * SQLException to the caller: it logs a warning and returns false, -1 or null instead. Every call
 * goes through db(), so a missing or closed database takes the same failure path as bad SQL.
 * execute, executeSql and executeUpdate all end in execSql(String), and the query, rawQuery and
 * executeQuery forms end in queryTable. Each cursor and compiled statement is closed by
 * try-with-resources before the method returns.
 */
package com.draderio.mapzone.data.provider;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import android.util.Log;
import com.draderio.core.data.table.QueryResult;

/**
 * DataProvider over a local SQLite database. A failed statement is logged and gives false, a failed
 * query null.
 */
public abstract class LocalDataProvider implements DataProvider {

    /**
     * Called again on every statement, so it may return null or a closed database; db() turns both
     * into an SQLException.
     */
    protected abstract SQLiteDatabase getDatabase();

    /** The open database; a closed one fails the statement like any other SQL error. */
    private SQLiteDatabase db() {
        SQLiteDatabase db = getDatabase();
        // A database closed between calls therefore fails at its next statement, not earlier.
        if (db == null || !db.isOpen()) {
            throw new SQLException("database is not open: " + getPath());
        }
        return db;
    }

    @Override
    public boolean execSql(String sql) {
        try {
            db().execSQL(sql);
            return true;
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL执行失败：" + sql + " " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean execSql(String sql, Object... args) {
        try {
            db().execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL执行失败：" + sql + " " + e.getMessage());
            return false;
        }
    }

    @Override
    public long executeInsert(String sql, Object... args) {
        // The statement is compiled so each argument can be bound by index, and SQLite bind
        // positions start at 1: args[0] binds to ?1, args[1] to ?2.
        try (SQLiteStatement statement = db().compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            // SQLiteStatement.executeInsert gives the new row ID, or -1 when nothing was inserted,
            // which is the same value the catch returns.
            return statement.executeInsert();
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL执行失败：" + sql + " " + e.getMessage());
            return -1;
        }
    }

    @Override
    public boolean execute(String sql) {
        return execSql(sql);
    }

    @Override
    public boolean executeSql(String sql) {
        return execSql(sql);
    }

    @Override
    public boolean executeUpdate(String sql) {
        return execSql(sql);
    }

    @Override
    public QueryResult query(String sql) {
        return queryTable(null, sql, null);
    }

    @Override
    public QueryResult query(String sql, String[] args) {
        return queryTable(null, sql, args);
    }

    @Override
    public QueryResult queryTable(String table, String sql, String[] args) {
        // The cursor closes as this block exits, after fromCursor has read it; the two query
        // overloads above pass a null table.
        try (Cursor c = db().rawQuery(sql, args)) {
            return QueryResult.fromCursor(table, c);
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL查询失败：" + sql + " " + e.getMessage());
            return null;
        }
    }

    @Override
    public QueryResult rawQuery(String sql) {
        return query(sql);
    }

    @Override
    public QueryResult executeQuery(String sql) {
        return query(sql);
    }

    /**
     * Example: table T, filter A=1, orderBy B, empty fields and filterSql " LIMIT 10 OFFSET 0"
     * build SELECT * FROM [T] WHERE A=1 ORDER BY B LIMIT 10 OFFSET 0.
     */
    @Override
    public QueryResult query(String table, String filter, String orderBy, String fields, String filterSql) {
        // filterSql is appended after the ordering (the paging of QueryData: " LIMIT n OFFSET m").
        String sql = "SELECT " + (TextUtils.isEmpty(fields) ? "*" : fields) + " FROM [" + table + "]"
                + (TextUtils.isEmpty(filter) ? "" : " WHERE " + filter)
                + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy)
                + (TextUtils.isEmpty(filterSql) ? "" : filterSql);
        // Unlike queryTable, a failed query here gives an empty result for the table, never null.
        QueryResult result = queryTable(table, sql, null);
        return result == null ? new QueryResult(table) : result;
    }

    @Override
    public void query(CursorCallback callback, String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            callback.onCursor(c);
            // onCursor may have moved the cursor, so the wrapper's moveToNext loop starts again
            // from the first row.
            c.moveToPosition(-1);
            callback.onRecordCursor(new UniNativeDBCursor(c));
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL查询失败：" + sql + " " + e.getMessage());
        }
    }

    @Override
    public void query(QueryCallback callback, String sql) {
        rawQuery(callback, sql);
    }

    @Override
    public void rawQuery(QueryCallback callback, String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            callback.onCursor(c);
            c.moveToPosition(-1);
            callback.onNativeCursor(new UniNativeDBCursor(c));
        } catch (SQLException e) {
            Log.w("DataProvider", "SQL查询失败：" + sql + " " + e.getMessage());
        }
    }

    @Override
    public boolean tableExists(String tableName) {
        // UPPER on both sides makes the name match ignore ASCII case, and the name is bound as a
        // parameter.
        try (Cursor c = db().rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND UPPER(name)=UPPER(?)",
                new String[]{tableName})) {
            return c.getCount() > 0;
        } catch (SQLException e) {
            return false;
        }
    }
}
