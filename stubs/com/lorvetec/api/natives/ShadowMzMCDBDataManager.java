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
     * Copies the changed rows of the table (RecordState 0 in its change table) into the attached
     * database, split by the change table's OPTYPE: added (1) rows into <table>_A, updated (2)
     * rows into <table>_U, and the change rows of deleted (3) ones into <table>_D; a table is made
     * only when it gets rows. Returns the number of changed rows, or -1.
     */
    @Implementation
    protected short IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(long _this, long conn, String table,
                                                                            String alias, long replica) {
        SQLiteDatabase db = db(conn);
        if (db == null) {
            return -1;
        }
        String[] suffixes = {"_A", "_U", "_D"};
        String[] kinds = {"IFNULL(OPTYPE, 1) NOT IN (2, 3)", "OPTYPE = 2", "OPTYPE = 3"};
        short count = 0;
        for (int i = 0; i < suffixes.length; i++) {
            String changed = "SELECT MZGUID FROM main.[" + table + "_M] WHERE RecordState = 0 AND " + kinds[i];
            String rows = i < 2 ? "SELECT * FROM main.[" + table + "] WHERE MZGUID IN (" + changed + ")"
                    : "SELECT * FROM main.[" + table + "_M] WHERE RecordState = 0 AND " + kinds[i];
            int n;
            try (Cursor c = db.rawQuery("SELECT count(*) FROM (" + rows + ")", null)) {
                n = c.moveToFirst() ? c.getInt(0) : 0;
            } catch (RuntimeException e) {
                lastError = String.valueOf(e.getMessage());
                return -1;
            }
            if (n > 0 && run(conn, "CREATE TABLE IF NOT EXISTS [" + alias + "].[" + table + suffixes[i] + "] AS " + rows + " AND 0",
                    "INSERT INTO [" + alias + "].[" + table + suffixes[i] + "] " + rows) != 1) {
                return -1;
            }
            count += n;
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
