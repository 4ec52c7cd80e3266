/*
 * Drives the screens that move projects and their config in and out: a chosen config exported as a
 * versioned zip, an update package applied from the update screen, a zipped project received, and
 * a project folder imported. It also covers the template picker of project creation and an import
 * whose copy fails. Each test starts from projects made by ProjectPropertyActivityTest, opens
 * screens from recorded intents, picks files by name and confirms dialogs. It then waits on the
 * file system or the current map key, since the work finishes after the click.
 */
package cn.dradavo.mapzone.activity;

import android.database.Cursor;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.CrashDialog;
import com.draderio.core.data.table.ConfigManager;
import com.mz_upgradeas.export.ConfigExporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.wiget.ToolbarItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Data brought in and sent out: a project's config exported and applied as an update, a zipped project received, a project folder imported. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPackageScreensTest {

    @After
    public void tearDown() {
        // Runs ProjectScreensTest's teardown after each test.
        new ProjectScreensTest().tearDown();
    }

    /** The list row whose text holds the name, clicked. */
    private static void pick(ListView files, String name) {
        // The first row whose text contains the name is clicked and the search ends; no match
        // fails the test with the name as the message.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (String.valueOf(files.getAdapter().getItem(i)).contains(name)) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void theExportEntryWritesTheChosenConfigAsAVersionedPackage() throws Exception {
        // Starts a home with the project exported; the screen is reached through 当前工程 and its
        // 数据配置导出 tool.
        MainActivity home = ProjectPropertyActivityTest.homeWithProjects("exported");
        ProjectPropertyActivity property = ProjectPropertyActivityTest.openFromHomeMenu(home, "当前工程", ProjectPropertyActivity.class);
        ProjectPropertyActivityTest.clickTool(property, "数据配置导出");
        ExportDataConfigActivity screen = Robolectric.buildActivity(ExportDataConfigActivity.class,
                Shadows.shadowOf(property).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.export_config_package_name)).setText("forest");
        ((EditText) screen.findViewById(R.id.export_config_version)).setText("3");
        ListView contents = screen.findViewById(R.id.export_config_content_listview);
        ((CheckBox) contents.getAdapter().getView(0, null, contents)).setChecked(true);
        ProjectScreensTest.clickText(screen, "导出");
        assertTrue(ProjectPropertyActivityTest.message().contains("导出成功"));

        // The package lands at the base folder's 数据配置导出/<project>/<package name>.zip and holds
        // <project>.mzmap.
        File zip = new File(AppSettings.getInstance().getBaseDir(), "数据配置导出/exported/forest.zip");
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            assertTrue(file.getEntry("exported.mzmap") != null);
        }
    }

    @Test
    public void anUpdatePackageChosenOnTheUpdateScreenPutsItsDictionaryBack() throws Exception {
        MainActivity home = ProjectPropertyActivityTest.homeWithProjects("updated");
        String zdb = ConfigManager.getInstance().getCurrentDataPath();
        // One dictionary row is exported to external storage as package dicts, version 2, under
        // 字典, where 0 means the export worked; the row is then deleted so only the update can
        // restore it.
        ConfigManager.getInstance().getDataProvider().execSql("INSERT INTO FL_SYS_BACKUPDICTS VALUES ('树种','01','松树','',1)");
        File packages = Environment.getExternalStorageDirectory();
        assertEquals(0, new ConfigExporter().export(packages.getPath(), zdb, "dicts", "2", Collections.singletonList("字典")));
        ConfigManager.getInstance().getDataProvider().execSql("DELETE FROM FL_SYS_BACKUPDICTS");

        ProjectPropertyActivity property = ProjectPropertyActivityTest.openFromHomeMenu(home, "当前工程", ProjectPropertyActivity.class);
        ProjectPropertyActivityTest.clickTool(property, "数据配置更新");
        ImportUpdateConfigAcvity screen = Robolectric.buildActivity(ImportUpdateConfigAcvity.class,
                Shadows.shadowOf(property).getNextStartedActivity()).setup().get();
        // Idled so the package list is filled before picking.
        Home.idle();
        pick(screen.findViewById(R.id.file_list), "dicts.zip");
        ProjectScreensTest.clickText(null, ShadowDialog.getLatestDialog(), "确定");
        // Done means the .upgrade_version file beside the database exists and a project is open
        // again.
        ProjectScreensTest.waitFor(() -> new File(new File(zdb).getParent(), ".upgrade_version").isFile()
                && ConfigManager.getInstance().hasOpenProject());

        // Opens the database file directly, flags 0 being read-write, to see what the update
        // wrote.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(zdb, null, 0);
        try (Cursor names = db.rawQuery("SELECT C_NAME FROM FL_SYS_BACKUPDICTS", null)) {
            assertTrue(names.moveToFirst());
            assertEquals("松树", names.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void aZippedProjectPickedOnTheReceiveScreenIsUnpackedIntoTheDataFolderAndOpened() throws Exception {
        // Makes two projects; received is zipped to external storage and then deleted, so only the
        // zip can bring it back.
        ProjectPropertyActivityTest.homeWithProjects("received", "other");
        File project = new File(AppSettings.getInstance().getDataDir(), "received");
        assertTrue(FileUtils.zipFiles(new File[]{project}, new File(Environment.getExternalStorageDirectory(), "received.zip"), ""));
        FileUtils.deleteFile(project.getPath());

        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        GridView tools = list.findViewById(R.id.gv_tool_box_project_manager_fragment);
        // Clicks the 数据接收 tool on the project list to start the receive screen.
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if ("数据接收".equals(((ToolbarItem) tools.getAdapter().getItem(i)).getName())) {
                tools.performItemClick(tools.getAdapter().getView(i, null, tools), i, i);
            }
        }
        ZipSelectActivity screen = Robolectric.buildActivity(ZipSelectActivity.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
        pick(screen.findViewById(R.id.file_list), "received.zip");
        // Done once received is the current map key; its database is then back in the data folder.
        ProjectScreensTest.waitFor(() -> "received".equals(AppSettings.getInstance().getMapKey()));
        assertTrue(new File(project, "received.zdb").isFile());
    }

    /** Nothing in the program opens this screen (see README); the test starts at it. */
    @Test
    public void aProjectFolderPickedOnTheImportDataScreenIsCopiedIntoTheDataFolderAndOpened() throws Exception {
        // Copies moved out to external storage and removes it from the data folder, so the import
        // has to copy it back.
        ProjectPropertyActivityTest.homeWithProjects("moved", "current");
        File project = new File(AppSettings.getInstance().getDataDir(), "moved");
        FileUtils.copyDirectory(project.getPath(), new File(Environment.getExternalStorageDirectory(), "moved").getPath(), null);
        FileUtils.deleteFile(project.getPath());

        OpenOtherMapActivity screen = Robolectric.buildActivity(OpenOtherMapActivity.class).setup().get();
        pick(screen.findViewById(R.id.file_list), "moved");
        // Confirms the import dialog raised by picking the folder.
        ProjectScreensTest.clickText(null, ShadowDialog.getLatestDialog(), "确定");
        ProjectScreensTest.waitFor(() -> "moved".equals(AppSettings.getInstance().getMapKey()));
        assertTrue(new File(project, "moved.zdb").isFile());
    }

    @Test
    public void theCreateScreensTemplateToolListsTheBundledTemplatesAndReturnsTheChoice() throws Exception {
        // Creating the project named templated opens the create screen, whose 导入模板 tool starts the
        // template screen.
        Home.open();
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        CreateMapActivity create = ProjectScreensTest.createProject(list, "templated");
        ProjectPropertyActivityTest.clickTool(create, "导入模板");
        MapTemplatesActivity screen = Robolectric.buildActivity(MapTemplatesActivity.class,
                Shadows.shadowOf(create).getNextStartedActivity()).setup().get();
        // The template list is filled later, so the test waits for its adapter.
        ProjectScreensTest.waitFor(() -> ((ListView) screen.findViewById(R.id.maptemplate_list)).getAdapter() != null);
        ListView templates = screen.findViewById(R.id.maptemplate_list);
        assertEquals(1, templates.getAdapter().getCount());
        ListView layers = screen.findViewById(R.id.maptemplate_detail_list);
        // Item 1 of the chosen template's layers is 样地.
        assertEquals("样地", String.valueOf(layers.getAdapter().getItem(1)));
        ProjectScreensTest.clickText(screen, "确定");
        // The choice is only handed back as the screen's result: code 12 and a true maptemplate
        // extra.
        assertEquals(12, Shadows.shadowOf(screen).getResultCode());
        assertTrue(Shadows.shadowOf(screen).getResultIntent().getBooleanExtra("maptemplate", false));
    }

    /** A project folder whose copy fails partway is not opened: the failure is reported instead. */
    @Test
    public void aProjectFolderThatCannotBeCopiedWhollyIsNotOpened() throws Exception {
        ProjectPropertyActivityTest.homeWithProjects("moved", "current");
        File project = new File(AppSettings.getInstance().getDataDir(), "moved");
        File source = new File(Environment.getExternalStorageDirectory(), "moved");
        FileUtils.copyDirectory(project.getPath(), source.getPath(), null);
        FileUtils.deleteFile(project.getPath());
        // lost.jpg is a symbolic link to a file that does not exist, so copying it fails part way.
        java.nio.file.Files.createSymbolicLink(new File(source, "lost.jpg").toPath(), new File(source, "none").toPath());

        OpenOtherMapActivity screen = Robolectric.buildActivity(OpenOtherMapActivity.class).setup().get();
        // Earlier started intents are cleared so the wait below sees only what the import starts.
        Shadows.shadowOf(screen).clearNextStartedActivities();
        pick(screen.findViewById(R.id.file_list), "moved");
        ProjectScreensTest.clickText(null, ShadowDialog.getLatestDialog(), "确定");
        ProjectScreensTest.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        // The failure shows as the CrashDialog screen, and moved does not become the current map.
        assertEquals(CrashDialog.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!"moved".equals(AppSettings.getInstance().getMapKey()));
    }
}
