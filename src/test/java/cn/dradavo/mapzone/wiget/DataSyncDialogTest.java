package cn.dradavo.mapzone.wiget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.utils.ReplicaHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.activity.DetailsActivityTest;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.ProjectPropertyActivity;
import cn.dradavo.mapzone.activity.ProjectPropertyActivityTest;
import cn.dradavo.mapzone.activity.ProjectScreensTest;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.DataSyncManagerTest;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;
import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.CameraActivityTest;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import stubs.server.StubServer;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;

/** Sync of the open downloaded project: permission checks, the changed rows and a record's photo taken with the camera uploaded, the project downloaded again and the old folder kept in beforeUpdataFile. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncDialogTest {

    /** The home's state keeper is one for the process and listens on the process's event bus; a later test's home starts it anew. */
    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    /** The rows of PT that an increment (a zip holding a .zdb) carries, as table:NAME. */
    static List<String> sentRows(byte[] upload) throws Exception {
        File zdb = File.createTempFile("increment", ".zdb");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".zdb")) Files.write(zdb.toPath(), zip.readAllBytes());
            }
        }
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'PT\\_%' ESCAPE '\\'", null)) {
            while (tables.moveToNext()) {
                try (Cursor names = db.rawQuery("SELECT NAME FROM [" + tables.getString(0) + "]", null)) {
                    while (names.moveToNext()) rows.add(tables.getString(0) + ":" + names.getString(0));
                }
            }
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void syncUploadsTheChangedRowsAndDownloadsTheProjectAgain() throws Exception {
        StubServer server = DataSyncManagerTest.server("syncer", 46, "Plots", DataSyncManagerTest.madeProject("plots"));
        DataSyncManagerTest.signIn("syncer");
        String folder = DataSyncManagerTest.downloadScheme("Plots 46", "s-46");
        ProgrammeFileBean programme = FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName));
        MainActivity home = Home.open();
        ProjectOpener2.openExistingProject(home, folder + "/plots.mzmap");
        // the opener's last step, on the home's UI thread, sets the map's state
        DataSyncManagerTest.await(() -> MainPageStateBiz.getInstance().getState() == 0);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "A");
        assertTrue(record.save());
        // the record's form: 拍照, a shot, 确定
        Screens.addBackCamera();
        // the wide screen's title bar shows 拍照 (an earlier test's screen size is read once a process)
        DetailsActivity details = DetailsActivityTest.onWideScreen(new Intent(home, DetailsActivity.class)
                .putExtra("tableName", "PT").putExtra("PRIMARY_KEY", record.getPkUid()));
        Home.find(details.getWindow().getDecorView(), "拍照").performClick();
        ShadowLooper.idleMainLooper();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, Screens.nextStarted(details)).setup().get();
        CameraActivityTest.capture(camera);
        CameraActivityTest.confirm(camera);
        // its name given in its form before the sync: the server has not had the record, so it goes up as added
        details.getFormView().getInput("NAME").setText("B");
        AdjunctItem row = AdjunctManager.getInstance().query("MAIN_BODY_TABLE_ID = 'PT'").get(0);
        String guid = row.getDirName();
        File photo = new File(folder, "附件/" + row.getFolderName() + "/" + row.getFileName());
        byte[] shot = Files.readAllBytes(photo.toPath());

        // the current project's 数据同步, with a changed row: its choice 同步数据
        ProjectPropertyActivity screen = ProjectPropertyActivityTest.openFromHomeMenu(home, "当前工程", ProjectPropertyActivity.class);
        ProjectPropertyActivityTest.tapTool((GridView) screen.findViewById(R.id.gv_tool_box_project_property_activity), "数据同步");
        ShadowLooper.idleMainLooper();
        XhLoginActivityTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_middle), "同步数据");
        DataSyncDialog sync = (DataSyncDialog) ShadowDialog.getLatestDialog();
        TextView state = sync.findViewById(R.id.tv_state_before_data_sync_dialog);
        DataSyncManagerTest.await(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("数据同步", ((TextView) sync.findViewById(R.id.tv_run_action_data_sync_layout)).getText().toString());
        assertEquals(1, server.mapzone.uploads(programme.getProjectId()).size());
        assertEquals(List.of("PT_A:B"), sentRows(server.mapzone.uploads(programme.getProjectId()).get(0)));
        // the record's photo went up in an attachment package, and is in the project downloaded again
        List<String> sent = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.mapzone.adjuncts().get(0)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) sent.add(entry.getName());
        }
        assertTrue(sent.toString(), sent.contains("PT/" + guid + "/视频照片/" + row.getFileName()));
        // the attachment server keeps it under the record's folder, where the attachment fetch asks for it
        assertArrayEquals(shot, server.media.file("PT/" + guid + "/视频照片/" + row.getFileName()));
        assertTrue(new File(AppSettings.getInstance().getBaseDir(), "beforeUpdataFile/Plots 46/plots.zdb").isFile());
        // the project downloaded again stays in its folder, and closing the dialog opens it
        assertTrue(new File(folder, "plots.zdb").isFile() && photo.isFile());
        sync.findViewById(R.id.btn_close_data_sync_dialog).performClick();
        DataSyncManagerTest.await(() -> (folder + "/plots.zdb").equals(AppSettings.getInstance().getImportDir()) && ConfigManager.getInstance().hasOpenProject());
        // the opener's last steps, on the home's UI thread
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
