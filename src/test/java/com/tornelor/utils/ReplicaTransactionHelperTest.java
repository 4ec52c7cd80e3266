package com.tornelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.lorvetec.api.replica.mzReplicaConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import workspace.mapzone.WorkspaceImplTest;

/** The upload step of a sync: changed rows go to the increment file, then the _M states are set back to edit. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaTransactionHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int count(String path, String sql) {
        DbHelper db = new DbHelper(path);
        try (android.database.Cursor cursor = db.query(sql)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void changedRowsAreWrittenToTheIncrementAndStatesReset() throws Exception {
        File dir = folder.newFolder("p");
        String zdb = dir + "/data.zdb";
        WorkspaceImplTest.openProject(zdb);
        for (String name : new String[]{"A", "B", "C"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            assertTrue(record.save());
        }
        ConfigManager.getInstance().getDataProvider().execSql("UPDATE PT_M SET RecordState=1 WHERE MZGUID IN (SELECT MZGUID FROM PT WHERE NAME='A')");
        assertNull(ReplicaTransactionHelper.openConnection(dir + "/missing.zdb", null));
        mzReplicaConnection connection = ReplicaTransactionHelper.openConnection(zdb, null);
        File adu = new File(dir, "up0001.zdb");
        assertTrue(adu.createNewFile());

        assertTrue(ReplicaTransactionHelper.uploadTables(connection, new String[]{"PT"}, adu.getPath(), null));
        assertEquals(2, count(adu.getPath(), "SELECT count(*) FROM PT_A WHERE NAME IN ('B','C')"));

        assertTrue(ReplicaTransactionHelper.clearTableStates(connection, new String[]{"PT"}));
        assertEquals(2, count(zdb, "SELECT count(*) FROM PT_M"));
        assertTrue(ReplicaTransactionHelper.applyUpdate(connection, new String[]{"PT"}));
        assertEquals(0, count(zdb, "SELECT count(*) FROM PT_M WHERE RecordState<>0"));
        ReplicaTransactionHelper.closeConnection(connection);
        assertFalse(ReplicaTransactionHelper.applyUpdate(null, null));
    }
}
