/*
 * Checks a sync's upload step. changedRows builds a data.zdb with changed PT rows, and
 * openConnection opens it. uploadTables writes the rows B and C into an existing, empty increment
 * file. clearTableStates leaves both PT_M rows in place, and applyUpdate then sets every
 * RecordState in PT_M to 0. The steps run in the order upload, clear, apply, all on the same
 * connection, which is closed at the end.
 */
package com.tornelor.utils;

import static com.lorvetec.api.replica.mzMCDBDataManagerTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvetec.api.replica.mzMCDBDataManagerTest;
import com.lorvetec.api.replica.mzReplicaConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The upload step of a sync: changed rows go to the increment file, then the _M states are set back to edit. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaTransactionHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changedRowsAreWrittenToTheIncrementAndStatesReset() throws Exception {
        File dir = folder.newFolder("p");
        String zdb = dir + "/data.zdb";
        mzMCDBDataManagerTest.changedRows(zdb);
        // A missing database file yields null rather than a connection.
        assertNull(ReplicaTransactionHelper.openConnection(dir + "/missing.zdb", null));
        mzReplicaConnection connection = ReplicaTransactionHelper.openConnection(zdb, null);
        File adu = new File(dir, "up0001.zdb");
        // The increment file must exist before the upload, so it is created empty here.
        assertTrue(adu.createNewFile());

        assertTrue(ReplicaTransactionHelper.uploadTables(connection, new String[]{"PT"}, adu.getPath(), null));
        assertEquals(2, count(adu.getPath(), "SELECT count(*) FROM PT_A WHERE NAME IN ('B','C')"));

        assertTrue(ReplicaTransactionHelper.clearTableStates(connection, new String[]{"PT"}));
        // Clearing the states keeps both PT_M rows; only the following applyUpdate resets their
        // RecordState.
        assertEquals(2, count(zdb, "SELECT count(*) FROM PT_M"));
        assertTrue(ReplicaTransactionHelper.applyUpdate(connection, new String[]{"PT"}));
        assertEquals(0, count(zdb, "SELECT count(*) FROM PT_M WHERE RecordState<>0"));
        ReplicaTransactionHelper.closeConnection(connection);
        // A null connection and null table list give false.
        assertFalse(ReplicaTransactionHelper.applyUpdate(null, null));
    }
}
