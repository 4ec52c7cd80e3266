/*
 * Runs the increment job on a freshly opened project. Two CheckErrorRecord rows named A and B are
 * saved into PT, and an empty FS_SYN_COPYBACKTABLES table is created. generateIncremental then
 * runs for PT with the last argument 0. The test checks the zip's location under the root's
 * 增量/<project folder> path and its entry name. Finally it unzips the package and counts the two
 * rows in its PT_A table.
 */
package com.tornelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.utils.DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

import cn.dradavo.mapzone.project.FileUtils;
import workspace.mapzone.WorkspaceImplTest;

/** The increment job: the changed rows are written to a package database and zipped beside the package folder. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalPackageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changedRowsArePackedIntoANumberedZip() throws Exception {
        File dir = folder.newFolder("proj");
        String zdb = dir + "/data.zdb";
        // The records and the execSql below are saved only after the project is opened. The final
        // count of 2 refers to these two rows.
        WorkspaceImplTest.openProject(zdb);
        for (String name : new String[]{"A", "B"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            assertTrue(record.save());
        }
        ConfigManager.getInstance().getDataProvider().execSql("CREATE TABLE FS_SYN_COPYBACKTABLES (S_TABLENAME TEXT)");
        File root = folder.newFolder("root");

        IncrementalPackage pack = new IncrementalPackage(root.getPath());
        // The job returns 0 when it succeeds.
        assertEquals(0, pack.generateIncremental(zdb, new String[]{"PT"}, 0));

        File zip = new File(pack.getZipPath());
        // The expected path is root/增量/<project folder name, here proj>/0_默认副本_U_0.zip. Comparing
        // canonical paths ignores differences in how the two paths are spelled.
        assertEquals(new File(root, "增量/proj/0_默认副本_U_0.zip").getCanonicalPath(), zip.getCanonicalPath());
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertTrue(zipFile.getEntry("0_默认副本_U_0.zdb") != null);
        }
        File out = folder.newFolder("out");
        // unzip returns the folder the entries were written to. Here that folder is out itself, so
        // the .zdb sits directly inside it.
        String top = FileUtils.unzip(zip, out.getPath());
        assertEquals(out.getAbsolutePath(), top);
        DbHelper db = new DbHelper(out + "/0_默认副本_U_0.zdb");
        // Only the two rows saved above, A and B, are expected in the package's PT_A.
        try (android.database.Cursor cursor = db.query("SELECT count(*) FROM PT_A WHERE NAME IN ('A','B')")) {
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(0));
        } finally {
            db.close();
        }
    }
}
