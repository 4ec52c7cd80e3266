/*
 * Exercises the replica data manager on a project with three PT rows, one of them marked with
 * state 1. The static helpers build that project and count rows in any database file, and other
 * tests reuse them. A connection is opened on the project, and an empty increment file is attached
 * under an alias. One table's client rows are exported into it, and the file is detached and
 * counted. The state-1 metadata rows are then deleted in a transaction, and the rest are reset to
 * state 0.
 */
package com.lorvetec.api.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class mzMCDBDataManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens its own read-only SQLite connection, so it reads what is committed on disk, and
     * returns the first column of the first row. An empty result makes getInt fail.
     */
    public static int count(String path, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    /** The project opened, its PT rows A, B and C added and A's change already sent (its state 1). */
    public static void changedRows(String zdb) throws Exception {
        WorkspaceImplTest.openProject(zdb);
        for (String name : new String[]{"A", "B", "C"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            assertTrue(record.save());
        }
        // Only A's metadata row gets state 1; B and C keep the state they were saved with.
        ConfigManager.getInstance().getDataProvider().execSql("UPDATE PT_M SET RecordState=1 WHERE MZGUID IN (SELECT MZGUID FROM PT WHERE NAME='A')");
    }

    /**
     * Exports the rows that are not in state 1 to an increment file and then clears the state
     * table through mzMCDBDataManager.
     */
    @Test
    public void changedRowsAreExportedToAnIncrementalZdbAndTheirStatesCleared() throws Exception {
        File dir = folder.newFolder("p");
        String zdb = dir + "/data.zdb";
        changedRows(zdb);

        mzReplicaConnection connection = new mzReplicaConnection();
        // connect fails for a path that does not exist, so the next connect must succeed on the
        // real file.
        assertFalse(connection.connect(dir + "/missing.zdb"));
        assertTrue(connection.connect(zdb));
        File increment = new File(dir, "inc.zdb");
        // The increment file must exist, even empty, before it is attached under the alias
        // utmp_name.
        assertTrue(increment.createNewFile());
        mzMCDBDataManager manager = mzReplicaFactory.getDataManager();
        mzReplica replica = mzReplicaFactory.createReplica();
        assertTrue(manager.attachTables(connection, increment.getPath(), "utmp_name"));
        // Returns 2, the number of PT rows (B and C) exported, and -1 for a table the project
        // lacks.
        assertEquals(2, manager.getOneTableClientInfo(connection, "PT", "utmp_name", replica));
        assertEquals(-1, manager.getOneTableClientInfo(connection, "NO_TABLE", "utmp_name", replica));
        assertTrue(manager.detachTables(connection, "utmp_name"));
        // Read after detaching, so the exported rows are checked from the increment file itself,
        // in its PT_A table.
        assertEquals(2, count(increment.getPath(), "SELECT count(*) FROM PT_A WHERE NAME IN ('B','C')"));

        assertTrue(manager.beginTransaction(connection));
        // Removes only A's state-1 metadata row, leaving 2 of the 3.
        assertTrue(manager.deleteAllTableMtableState(connection, 1));
        assertTrue(manager.commitTransaction(connection));
        assertEquals(2, count(zdb, "SELECT count(*) FROM PT_M"));
        assertTrue(manager.updateAllTableStateToEdit(connection));
        // Every remaining metadata row now has state 0.
        assertEquals(2, count(zdb, "SELECT count(*) FROM PT_M WHERE RecordState=0"));
        manager.destroy();
        assertTrue(connection.close());
        connection.destroy();
    }
}
