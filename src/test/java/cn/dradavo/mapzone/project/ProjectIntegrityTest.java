/*
 * Runs ProjectErrorHandler.checkProject against project folders built on disk for each case, with
 * a LoadingTask on a bare activity passed along as the check's task. The cases are: a database
 * missing one system table, a complete database holding an unnamed dataset, a folder with no
 * database, and a map document whose database reference does not match. Each test asserts the
 * returned CheckResult list and, where relevant, the files the check leaves behind.
 */
package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import app.map.data.CheckResult;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.task.LoadingTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Opening a project first checks it: job 4, the project's integrity. */
@RunWith(RobolectricTestRunner.class)
public class ProjectIntegrityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoadingTask task;

    @Before
    public void setUp() throws Exception {
        // Settings are reset before each test so a project check does not read values left by an
        // earlier test.
        Screens.freshSettings();
        task = new LoadingTask(Robolectric.buildActivity(Activity.class).setup().get(), "打开工程");
    }

    @Test
    public void aProjectWhoseDatabaseLacksASystemTableIsRefusedWithItsName() throws Exception {
        File project = folder.newFolder("p1");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(project, "p1.zdb"), null);
        // Four system tables are created but not FL_SYS_DATAREG, so exactly one missing table is
        // expected, named in the message and flagged as an error.
        database.execSQL("CREATE TABLE FL_SYS_BACKUPDICTS (C_DOMAINNAME TEXT)");
        database.execSQL("CREATE TABLE FL_SYS_TABLE (NAME TEXT)");
        database.execSQL("CREATE TABLE FL_SYS_TABLEMETADATA (NAME TEXT)");
        database.execSQL("CREATE TABLE FL_SYS_GEODATASET (NAME TEXT)");
        database.close();

        List<CheckResult> errors = ProjectErrorHandler.getInstance().checkProject(project.getPath(), task);

        assertEquals(1, errors.size());
        assertEquals("系统表【FL_SYS_DATAREG】不存在。", errors.get(0).getMessage());
        assertTrue(errors.get(0).isError());
    }

    @Test
    public void aProjectWithoutAMapDocumentGetsOneThoughItsDatabaseHoldsADatasetWithoutAName() throws Exception {
        File project = folder.newFolder("p2");
        String zdb = new File(project, "p2.zdb").getPath();
        // The workspace helper builds a complete project database, and closing it right away
        // leaves the file ready for the raw insert below.
        workspace.mapzone.WorkspaceImplTest.openProject(zdb).close();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(zdb, null, SQLiteDatabase.OPEN_READWRITE);
        // The inserted dataset row has an empty table name. The check must tolerate this, report
        // no errors, and still write the p2.mzmap map document.
        database.execSQL("INSERT INTO FL_SYS_GEODATASET (S_TABLE_NAME) VALUES ('')");
        database.close();

        List<CheckResult> errors = ProjectErrorHandler.getInstance().checkProject(project.getPath(), task);

        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(new File(project, "p2.mzmap").isFile());
    }

    @Test
    public void aFolderWithoutADatabaseIsNoProject() throws Exception {
        List<CheckResult> errors = ProjectErrorHandler.getInstance().checkProject(folder.newFolder("empty").getPath(), task);

        assertEquals("工程目录不存在zdb数据库", errors.get(0).getMessage());
    }

    @Test
    public void aMapDocumentNamingAnotherDatabaseIsReported() throws Exception {
        File project = folder.newFolder("p4");
        // Both database files are created empty, since this case only tests how the map document's
        // zdb attribute is resolved.
        assertTrue(new File(project, "p4.zdb").createNewFile());
        File other = new File(folder.newFolder("elsewhere"), "other.zdb");
        assertTrue(other.createNewFile());
        File map = new File(project, "p4.mzmap");

        // A zdb path that exists nowhere is expected to give level -204.
        java.nio.file.Files.write(map.toPath(), "<map srid='4490' zdb='old.zdb'/>".getBytes("UTF-8"));
        List<CheckResult> errors = ProjectErrorHandler.getInstance().checkProject(project.getPath(), task);
        assertEquals(-204, errors.get(0).getLevel());

        // An absolute path to a database that does exist, but outside the project folder, is
        // expected to give a different level, -205.
        java.nio.file.Files.write(map.toPath(), ("<map srid='4490' zdb='" + other.getAbsolutePath() + "'/>").getBytes("UTF-8"));
        errors = ProjectErrorHandler.getInstance().checkProject(project.getPath(), task);
        assertEquals(-205, errors.get(0).getLevel());
    }
}
