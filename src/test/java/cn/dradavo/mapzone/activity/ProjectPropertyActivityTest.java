/*
 * Drives the current project's tools through the home's menu and checks the files they write. Each
 * test builds a home and its projects with the helpers here and in ProjectScreensTest, opens a
 * screen by its menu title and taps a tool by name. It then waits in message() for the dialog a
 * background task ends with before reading the disk. The static helpers are package- or
 * public-visible so other screen tests reuse the same menu, tool and dialog steps.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.ToolbarItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The current project's screen, as the home's menu opens it: backup, incremental package and submit. */
@RunWith(RobolectricTestRunner.class)
public class ProjectPropertyActivityTest {

    @After
    public void tearDown() {
        // Reuses ProjectScreensTest's teardown, which settles the home and takes the process-wide
        // state keeper off the event bus.
        new ProjectScreensTest().tearDown();
    }

    /** The screen the home's menu (the coordinate bar's menu button) opens by the entry's title. */
    public static <T extends android.app.Activity> T openFromHomeMenu(MainActivity home, String title, Class<T> screen) {
        home.findViewById(R.id.fl_menu_main_activity).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                // The listener fires for each item whose title matches. The click does not build
                // the screen: the started intent is read afterwards from the home's shadow.
                Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The captured intent is passed to Robolectric so the new screen gets the same extras, and
        // the looper is idled after setup so posted work settles.
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        Home.idle();
        return opened;
    }

    private static ProjectPropertyActivity openCurrentProject(MainActivity home) {
        return openFromHomeMenu(home, "当前工程", ProjectPropertyActivity.class);
    }

    static void clickTool(android.app.Activity screen, String name) {
        // Goes through tapTool, which scrolls to the cell and taps a shown child, not through the
        // GridView overload that clicks a view made by the adapter.
        tapTool((GridView) screen.findViewById(R.id.gv_tool_box_project_property_activity), name);
    }

    public static void clickTool(GridView tools, String name) {
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (name.equals(((ToolbarItem) tools.getAdapter().getItem(i)).getName())) {
                // The view comes fresh from the adapter rather than from the grid's children, so
                // cells scrolled out of sight can still be clicked. An unknown name fails with
                // that name.
                tools.performItemClick(tools.getAdapter().getView(i, null, tools), i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** A tap on the tool's cell among those the grid shows. */
    public static void tapTool(GridView tools, String name) {
        // the user drags the grid to the cell first
        for (int p = 0; p < tools.getCount(); p++) if (name.equals(((ToolbarItem) tools.getItemAtPosition(p)).getName())) tools.setSelection(p);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (int i = 0; i < tools.getChildCount(); i++) {
            // Children are counted from the first visible cell: with position 4 first on screen,
            // child 2 is adapter position 6.
            int at = tools.getFirstVisiblePosition() + i;
            if (name.equals(((ToolbarItem) tools.getItemAtPosition(at)).getName())) {
                // The child is tapped as a view first, then the grid's item click is fired for the
                // same position, so both kinds of listener see it.
                com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(tools.getChildAt(i), name);
                tools.performItemClick(tools.getChildAt(i), at, at);
                return;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    /** Waits for the message a background task ends with, and gives its text. */
    static String message() {
        // ProgressDialog extends AlertDialog, so it is excluded to skip the progress shown while
        // the task runs and wait for the closing message.
        ProjectScreensTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The home, then new projects made on the project list, the last one open. */
    static MainActivity homeWithProjects(String... names) throws Exception {
        MainActivity home = Home.open();
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        for (String name : names) {
            ProjectScreensTest.createProject(list, name);
            // Waiting until the open map key equals each name before the next create keeps the
            // creations in order and leaves the last name open.
            ProjectScreensTest.waitFor(() -> name.equals(AppSettings.getInstance().getMapKey()));
        }
        return home;
    }

    @Test
    public void theBackupEntryCopiesTheOpenProjectToThePhonesBackupFolder() throws Exception {
        MainActivity home = homeWithProjects("backed");
        ProjectPropertyActivity screen = openCurrentProject(home);
        clickTool(screen, "数据备份");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The backup target is read from the dialog's phone-memory label, so the test follows
        // whatever folder the screen offers.
        File phone = new File(((TextView) dialog.findViewById(R.id.tv_storage_location_phone_memory)).getText().toString());
        ((android.widget.CheckBox) dialog.findViewById(R.id.back_up_rootpath)).setChecked(true);
        ProjectScreensTest.clickText(null, dialog, "确定");
        assertTrue(message().contains("备份成功"));
        // The copy is a folder whose name starts with the project name and an underscore; exactly
        // one must exist, and it must hold the project's .zdb.
        File[] copies = phone.listFiles((dir, name) -> name.startsWith("backed_"));
        assertEquals(1, copies.length);
        assertTrue(new File(copies[0], "backed.zdb").isFile());
    }

    /** A project whose layer PT holds a new record, with the sync configuration naming PT as a table sent back. */
    private static ProjectPropertyActivity openChangedProject(String name) throws Exception {
        MainActivity home = Home.open();
        ProjectScreensTest.projectWithLayer(name, "PT");
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("TREE", "pine");
        record.setValue("MZGUID", java.util.UUID.randomUUID().toString());
        assertTrue(record.save());
        // The sync table is created on the open project's data provider with one row naming PT,
        // which the increment and submit tools then pack.
        ConfigManager.getInstance().getDataProvider().execSql("CREATE TABLE FS_SYN_COPYBACKTABLES (S_TABLENAME TEXT)");
        ConfigManager.getInstance().getDataProvider().execSql("INSERT INTO FS_SYN_COPYBACKTABLES VALUES ('PT')");
        return openCurrentProject(home);
    }

    @Test
    public void theIncrementEntryPacksTheChangedRecordIntoANumberedZip() throws Exception {
        ProjectPropertyActivity screen = openChangedProject("changed");
        clickTool(screen, "生成增量");
        assertTrue(message().contains("增量生成成功"));
        assertTrue(new File(AppSettings.getInstance().getBaseDir(), "增量/changed/0_默认副本_U_0.zip").isFile());
    }

    @Test
    public void theSubmitEntryPacksTheTablesOfTheSyncConfiguration() throws Exception {
        ProjectPropertyActivity screen = openChangedProject("submitted");
        clickTool(screen, "数据提交");
        File zip = new File(AppSettings.getInstance().getBaseDir(), "增量/submitted/0_默认副本_U_0.zip");
        // The closing message quotes the zip's full path, so the same File builds both the
        // expected text and the file check.
        assertTrue(message().contains("增量包生成完成：" + zip.getPath()));
        assertTrue(zip.isFile());
    }
}
