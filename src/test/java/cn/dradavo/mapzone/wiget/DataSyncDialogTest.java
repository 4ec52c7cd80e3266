package cn.dradavo.mapzone.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.utils.ReplicaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.project.DataSyncManagerTest;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import mz.gis.map.engine.core.project.create.ProjectCreator;
import mz.gis.map.engine.core.project.create.TemplateInfo;
import stubs.server.StubServer;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;

/** Sync of the open downloaded project: permission checks, the changed rows uploaded, the project downloaded again and the old folder kept in beforeUpdataFile. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncDialogTest {

    @Test
    public void syncUploadsTheChangedRowsAndDownloadsTheProjectAgain() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("syncer", "pw", "u-46", "Syncer", "320000", "13900000046");
        // the scheme's data: a project made as the create screen makes one, with a point layer PT
        File made = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made");
        TemplateInfo info = new TemplateInfo();
        info.setMapName("plots");
        assertEquals(0, ProjectCreator.create(null, info, made.getPath()));
        WorkspaceImpl workspace = new WorkspaceImpl();
        assertTrue(workspace.load(new File(made, "plots/plots.zdb").getPath()));
        FieldListImpl fields = new FieldListImpl();
        FieldDefImpl name = new FieldDefImpl();
        name.setName("NAME");
        name.setLength(50);
        name.setPrecision(10);
        fields.addField(name);
        workspace.createLayer(fields, "PT", "样点", 1, 4490, 0, 0);
        workspace.close();
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            for (File f : new File(made, "plots").listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        server.mapzone.addScheme("s-46", "Plots", "320000", template.toByteArray());
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("syncer", "pw", (code, message) -> { }));
        String folder = DataSyncManagerTest.downloadScheme("Plots 46", "s-46");
        ProgrammeFileBean programme = FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName));
        MainActivity home = Home.open();
        ProjectOpener2.openExistingProject(home, folder + "/plots.mzmap");
        DataSyncManagerTest.await(() -> (folder + "/plots.zdb").equals(AppSettings.getInstance().getImportDir()));
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "A");
        assertTrue(record.save());

        // the project screen's "同步数据"
        DataSyncDialog sync = new DataSyncDialog(home);
        sync.show();
        TextView state = sync.findViewById(R.id.tv_state_before_data_sync_dialog);
        DataSyncManagerTest.await(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("数据同步", ((TextView) sync.findViewById(R.id.tv_run_action_data_sync_layout)).getText().toString());
        assertEquals(1, server.mapzone.uploads(programme.getProjectId()).size());
        assertTrue(new File(AppSettings.getInstance().getBaseDir(), "beforeUpdataFile/Plots 46/plots.zdb").isFile());
        // the project downloaded again stays in its folder, and closing the dialog opens it
        assertTrue(new File(folder, "plots.zdb").isFile());
        sync.findViewById(R.id.btn_close_data_sync_dialog).performClick();
        DataSyncManagerTest.await(() -> (folder + "/plots.zdb").equals(AppSettings.getInstance().getImportDir()) && ConfigManager.getInstance().hasOpenProject());
    }
}
