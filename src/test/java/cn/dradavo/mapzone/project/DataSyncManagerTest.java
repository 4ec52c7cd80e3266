package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.mode.ModeConfig;
import com.calvira.dradavo.mode.ModeHolder;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.utils.ReplicaHelper;

import app.transfer.DataSyncClient;
import app.transfer.TransferCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import mz.gis.map.engine.core.project.create.ProjectCreator;
import mz.gis.map.engine.core.project.create.TemplateInfo;
import stubs.server.StubServer;
import workspace.mapzone.WorkspaceImplTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The project manager's download: not logged in, it opens the login screen through the router (a wrong password shows the server's message); once logged in, the download screen lists the server's schemes. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void downloadLogsInThenListsTheSchemes() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("surveyor", "pw", "u-41", "Surveyor", "320000", "13900000041");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry("forest.mzmap"));
        }
        server.mapzone.addScheme("s-41", "Forest survey", "320000", template.toByteArray());
        server.mapzone.addScheme("s-42", "Wetland survey", "320000", template.toByteArray());
        LoginSet.userLogin.setLoginInfo(new LoginInfo());
        // app_settings.conf's adjunctSetting.downloadMode 3: download by scheme and scope
        ModeHolder.getInstance().setModeConfig(new ModeConfig(true, "", "", 3));
        Activity projects = Robolectric.buildActivity(Activity.class).setup().get();

        MapzoneApplication.getInstance().getHelper().startSync(projects);
        Intent login = Shadows.shadowOf(projects).getNextStartedActivity();
        assertEquals(ModuleLoginAcitvity.class.getName(), login.getComponent().getClassName());
        Activity loginScreen = Robolectric.buildActivity(ModuleLoginAcitvity.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.email)).setText("surveyor");
        ((EditText) loginScreen.findViewById(R.id.password)).setText("wrong");
        loginScreen.findViewById(R.id.email_sign_in_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "登录失败用户名或者密码出错"));
        ((EditText) loginScreen.findViewById(R.id.password)).setText("pw");
        loginScreen.findViewById(R.id.email_sign_in_button).performClick();
        await(loginScreen::isFinishing);
        assertEquals(4657, Shadows.shadowOf(loginScreen).getResultCode());
        assertTrue(AppSettings.getInstance().getPreference(LoginCAS.LOGININFO, "").contains("u-41"));

        MapzoneApplication.getInstance().getHelper().startSync(projects);
        Intent download = Shadows.shadowOf(projects).getNextStartedActivity();
        assertEquals(DownLoadDataActivity.class.getName(), download.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class, download).setup().visible().get();
        await(() -> shows(screen.getWindow().getDecorView(), "Wetland survey"));
        assertTrue(shows(screen.getWindow().getDecorView(), "Forest survey"));
    }

    /** The data of a scheme downloaded into the data folder by the transfer client; returns the project folder. */
    public static String downloadScheme(String name, String schemeId) {
        String[] project = {null};
        DataSyncClient client = new DataSyncClient(AppSettings.getInstance().getBaseDir());
        client.setCallback(new TransferCallback() {
            @Override
            public void onSuccess(String message, Object extra) {
            }

            @Override
            public void onProgress(int status, String statusMsg, Object extra) {
                if (statusMsg.startsWith("工程路径%%")) project[0] = statusMsg.substring(6);
            }

            @Override
            public void onError(String message, Object extra) {
            }
        });
        client.createProjectByScheme(name, ServerConfig.getServerHost() + "/" + ServerConfig.contextPath, "Nanjing", schemeId, name, "[{\"scopeId\":1}]");
        return project[0];
    }

    @Test
    public void uploadSendsTheChangedRowsOfADownloadedProject() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("keeper", "pw", "u-43", "Keeper", "320000", "13900000043");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry("plots.mzmap"));
        }
        server.mapzone.addScheme("s-43", "Plots", "320000", template.toByteArray());
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("keeper", "pw", (code, message) -> { }));
        String folder = downloadScheme("Plots 43", "s-43");
        String zdb = folder + "/data.zdb";
        WorkspaceImplTest.openProject(zdb);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "A");
        assertTrue(record.save());
        ProgrammeFileBean programme = FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName));
        ModeHolder.getInstance().setModeConfig(new ModeConfig(true, "", "", 3));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        MapzoneApplication.getInstance().getHelper().uploadProgramme(zdb, screen, programme);
        await(() -> server.mapzone.uploads(programme.getProjectId()).size() == 1);
        await(() -> ConfigManager.getInstance().getDataProvider().query("SELECT * FROM [PT_M]").getCount() == 0);
    }

    @Test
    public void regionChosenInTheTreeIsDownloaded() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addRegion("330000", "Zhejiang", "");
        server.mapzone.addRegion("330100", "Hangzhou", "330000");
        server.mapzone.addUser("ranger", "pw", "u-44", "Ranger", "330000", "13900000044");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        // the region's data: a project made as the create screen makes one, zipped
        File made = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made");
        TemplateInfo info = new TemplateInfo();
        info.setMapName("region");
        assertEquals(0, ProjectCreator.create(null, info, made.getPath()));
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            for (File f : new File(made, "region").listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        server.mapzone.addScheme("zj", "Region data", "330000", template.toByteArray());
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("ranger", "pw", (code, message) -> { }));
        // app_settings.conf: downloadMode 1 (by region), the server's data "zj"
        ModeHolder.getInstance().setModeConfig(new ModeConfig(true, "", "", 1));
        ModeHolder.getInstance().setServicePath("zj");
        // the map home, which opens the project it is sent
        Activity projects = Home.open();

        MapzoneApplication.getInstance().getHelper().startSync(projects);
        AlertDialog tree = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = tree.findViewById(R.id.tree_listview);
        list.performItemClick(null, 0, 0);
        await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 0);
        tree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View finish = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_finish);
        await(() -> finish.getVisibility() == View.VISIBLE);
        File project = new File(AppSettings.getInstance().getDataDir(), "Hangzhou");
        await(() -> new File(project, "region.mzmap").exists());
        finish.performClick();
        // the manager then opens it (or switches to it) through the map home's project opener
        Dialog opening = ShadowDialog.getLatestDialog();
        assertTrue(shows(opening.getWindow().getDecorView(), "工程中……"));
        await(() -> !opening.isShowing());
        // the map home has opened the downloaded project: it is the current one
        await(() -> "region".equals(AppSettings.getInstance().getCurrentProject()));
        assertEquals(new File(project, "region.mzmap").getPath(), AppSettings.getInstance().getXmlPath());
    }

    @Test
    public void aMissionAlreadyLocalIsRefused() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("owner", "pw", "u-45", "Owner", "320000", "13900000045");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry("m.mzmap"));
        }
        server.mapzone.addScheme("s-45", "Missions", "320000", template.toByteArray());
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("owner", "pw", (code, message) -> { }));
        downloadScheme("Mission 45", "s-45");
        ServerConfig.fixedSchemeId = "s-45";
        try {
            Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class).setup().visible().get();
            await(() -> shows(screen.getWindow().getDecorView(), "Mission 45"));
            RecyclerView missions = screen.findViewById(R.id.mission_recyclerview);
            missions.getChildAt(0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
            assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "这个任务生成的工程已经在本地存在"));
        } finally {
            ServerConfig.fixedSchemeId = "";
        }
    }
}
