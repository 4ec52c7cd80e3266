/*
 * Stand-in for the native half of com.lorvetec.api.replica.mzMCDBDataManager (Robolectric shadow):
 * transactions on a replica connection, the <table>_M change states of the tables registered in
 * FL_SYS_DATAREG, and the export of the changed rows into an attached incremental .zdb.
 */
package com.lorvetec.api.natives;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.replica.mzMCDBDataManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(mzMCDBDataManager.class)
public class ShadowMzMCDBDataManager {

    /** The rows each table gave to the replica, in call order. */
    public static final class Replica {
        public final List<String> tables = new ArrayList<>();
        public final List<Integer> counts = new ArrayList<>();
    }

    private String lastError = "";

    private SQLiteDatabase db(long connection) {
        ShadowMzReplicaConnection.Connection c = ShadowMzReplicaConnection.connection(connection);
        return c == null ? null : c.db;
    }

    private int run(long connection, String... sqls) {
        SQLiteDatabase db = db(connection);
        if (db == null) {
            lastError = "connection is not open";
            return 0;
        }
        try {
            for (String sql : sqls) {
                db.execSQL(sql);
            }
            return 1;
        } catch (RuntimeException e) {
            lastError = String.valueOf(e.getMessage());
            return 0;
        }
    }

    /** Tables registered in FL_SYS_DATAREG that have a change table. */
    private static List<String> changeTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT S_TABLENAME FROM FL_SYS_DATAREG WHERE EXISTS (SELECT 1 FROM sqlite_master "
                + "WHERE type='table' AND UPPER(name)=UPPER(S_TABLENAME||'_M'))", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return tables;
    }

    @Implementation
    protected int IMZMCDBDataManager_BeginTransaction(long _this, long conn) {
        SQLiteDatabase db = db(conn);
        if (db == null) {
            return 0;
        }
        db.beginTransaction();
        return 1;
    }

    @Implementation
    protected int IMZMCDBDataManager_CommitTransaction(long _this, long conn) {
        SQLiteDatabase db = db(conn);
        if (db == null || !db.inTransaction()) {
            return 0;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return 1;
    }

    @Implementation
    protected int IMZMCDBDataManager_RollbackTransaction(long _this, long conn) {
        SQLiteDatabase db = db(conn);
        if (db == null || !db.inTransaction()) {
            return 0;
        }
        db.endTransaction();
        return 1;
    }

    @Implementation
    protected int IMZMCDBDataManager_UpDateAllTableMtableStateToEditSimplify(long _this, long conn) {
        SQLiteDatabase db = db(conn);
        if (db == null) {
            return 0;
        }
        List<String> sqls = new ArrayList<>();
        for (String table : changeTables(db)) {
            sqls.add("UPDATE [" + table + "_M] SET RecordState = 0");
        }
        return run(conn, sqls.toArray(new String[0]));
    }

    @Implementation
    protected int IMZMCDBDataManager_DeleteAllTableMtableStateSimplify(long _this, long conn, int saveNodeData) {
        SQLiteDatabase db = db(conn);
        if (db == null) {
            return 0;
        }
        List<String> sqls = new ArrayList<>();
        for (String table : changeTables(db)) {
            sqls.add("DELETE FROM [" + table + "_M]" + (saveNodeData == 1 ? " WHERE RecordState = 1" : ""));
        }
        return run(conn, sqls.toArray(new String[0]));
    }

    @Implementation
    protected int IMZMCDBDataManager_AttachTables(long _this, long conn, String dbPath, String alias) {
        return run(conn, "ATTACH DATABASE '" + dbPath.replace("'", "''") + "' AS [" + alias + "]");
    }

    @Implementation
    protected int IMZMCDBDataManager_DetachTables(long _this, long conn, String alias) {
        return run(conn, "DETACH DATABASE [" + alias + "]");
    }

    /**
     * Copies the rows of the table whose MZGUID has RecordState 0 in its change table, and those
     * change rows, into the attached database; returns the number of changed rows, or -1.
     */
    @Implementation
    protected short IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(long _this, long conn, String table,
                                                                            String alias, long replica) {
        SQLiteDatabase db = db(conn);
        if (db == null) {
            return -1;
        }
        String changed = "SELECT MZGUID FROM main.[" + table + "_M] WHERE RecordState = 0";
        int ok = run(conn,
                "CREATE TABLE IF NOT EXISTS [" + alias + "].[" + table + "] AS SELECT * FROM main.[" + table + "] WHERE 0",
                "CREATE TABLE IF NOT EXISTS [" + alias + "].[" + table + "_M] AS SELECT * FROM main.[" + table + "_M] WHERE 0",
                "INSERT INTO [" + alias + "].[" + table + "] SELECT * FROM main.[" + table + "] WHERE MZGUID IN (" + changed + ")",
                "INSERT INTO [" + alias + "].[" + table + "_M] SELECT * FROM main.[" + table + "_M] WHERE RecordState = 0");
        if (ok != 1) {
            return -1;
        }
        Cursor c = db.rawQuery("SELECT count(*) FROM main.[" + table + "_M] WHERE RecordState = 0", null);
        short count;
        try {
            count = c.moveToFirst() ? c.getShort(0) : 0;
        } finally {
            c.close();
        }
        Replica r = ZdbNative.lookup(replica, Replica.class);
        if (r != null) {
            r.tables.add(table);
            r.counts.add((int) count);
        }
        return count;
    }

    @Implementation
    protected String IMZMCDBDataManager_GetLastError(long _this) {
        return lastError;
    }

    @Implementation
    protected void IMZMCDBDataManager_Destory(long _this) {
        ZdbNative.release(_this);
    }
}
