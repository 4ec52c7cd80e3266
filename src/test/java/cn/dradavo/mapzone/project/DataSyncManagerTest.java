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

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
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
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import mz.gis.map.engine.core.project.create.ProjectCreator;
import mz.gis.map.engine.core.project.create.TemplateInfo;
import stubs.server.StubServer;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;
import workspace.mapzone.WorkspaceImplTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The project manager's download: not logged in, it opens the login screen through the router (a wrong password shows the server's message); once logged in, the download screen lists the server's schemes. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    /** The home's state keeper is one for the process and listens on the process's event bus; a later test's home starts it anew. */
    @After
    public void tearDown() {
        Object state = MainPageStateBiz.getInstance();
        if (EventBus.getDefault().isRegistered(state)) {
            EventBus.getDefault().unregister(state);
        }
    }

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

    /** A project made as the create screen makes one, with a point layer PT (NAME), zipped as a scheme's data. */
    public static byte[] madeProject(String name) throws Exception {
        File made = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made");
        TemplateInfo info = new TemplateInfo();
        info.setMapName(name);
        assertEquals(0, ProjectCreator.create(null, info, made.getPath()));
        WorkspaceImpl workspace = new WorkspaceImpl();
        assertTrue(workspace.load(new File(made, name + "/" + name + ".zdb").getPath()));
        FieldListImpl fields = new FieldListImpl();
        FieldDefImpl field = new FieldDefImpl();
        field.setName("NAME");
        field.setLength(50);
        field.setPrecision(10);
        fields.addField(field);
        workspace.createLayer(fields, "PT", "样点", 1, 4490, 0, 0);
        workspace.close();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (File f : new File(made, name).listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zipped.toByteArray();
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
        server.mapzone.addScheme("zj", "Region data", "330000", madeProject("region"));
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
        // the opener's last step, on the home's UI thread, sets the map's state
        await(() -> MainPageStateBiz.getInstance().getState() == 0);
        assertEquals(new File(project, "region.mzmap").getPath(), AppSettings.getInstance().getXmlPath());
    }

    /** From the project list: a scheme and a scope chosen on the download screen, downloaded and opened on the map home. */
    @Test
    public void aSchemeAndScopeChosenOnTheDownloadScreenAreDownloadedAndOpened() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addRegion("320000", "Jiangsu", "");
        server.mapzone.addRegion("320100", "Nanjing", "320000");
        server.mapzone.addUser("chooser", "pw", "u-47", "Chooser", "320000", "13900000047");
        server.mapzone.addScheme("s-47", "Forest plots", "320000", madeProject("forest"));
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("chooser", "pw", (code, message) -> { }));
        // the start reads app_settings.conf's download mode; 3: by scheme and scope
        Home.open();
        ModeHolder.getInstance().setModeConfig(new ModeConfig(true, "", "", 3));
        MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();

        MapzoneApplication.getInstance().getHelper().startSync(projects);
        Intent download = Shadows.shadowOf(projects).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class, download).setup().visible().get();
        await(() -> shows(screen.getWindow().getDecorView(), "Forest plots"));
        RecyclerView schemes = screen.findViewById(R.id.scheme_recyclerview);
        for (int i = 0; i < schemes.getChildCount(); i++) {
            if (shows(schemes.getChildAt(i), "Forest plots")) schemes.getChildAt(i).performClick();
        }
        await(() -> shows(screen.getWindow().getDecorView(), "Nanjing"));
        ListView scopes = screen.findViewById(R.id.treeview);
        scopes.performItemClick(scopes.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        find(screen.getWindow().getDecorView(), "开始下载").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是否开始下载"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertTrue(screen.isFinishing());

        Shadows.shadowOf(projects).receiveResult(download, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        View finish = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_finish);
        await(() -> finish.getVisibility() == View.VISIBLE);
        finish.performClick();
        // the map home has opened it: it is the current project
        await(() -> "forest".equals(AppSettings.getInstance().getCurrentProject()));
        // the opener's last step, on the home's UI thread, sets the map's state
        await(() -> MainPageStateBiz.getInstance().getState() == 0);
        assertEquals(new File(AppSettings.getInstance().getDataDir(), "Forest plots-Nanjing/forest.zdb").getPath(), AppSettings.getInstance().getImportDir());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    /** From the project list: a mission made elsewhere (the server keeps it, its folder is not here), chosen on the download screen, downloaded and opened. */
    @Test
    public void aMissionChosenOnTheDownloadScreenIsDownloadedAndOpened() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("fielder", "pw", "u-48", "Fielder", "320000", "13900000048");
        server.mapzone.addScheme("s-48", "Field missions", "320000", madeProject("field"));
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("fielder", "pw", (code, message) -> { }));
        assertTrue(FileUtils.deleteFile(downloadScheme("Mission 48", "s-48")));
        Home.open();
        ModeHolder.getInstance().setModeConfig(new ModeConfig(true, "", "", 3));
        ServerConfig.fixedSchemeId = "s-48";
        try {
            MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();
            MapzoneApplication.getInstance().getHelper().startSync(projects);
            Intent download = Shadows.shadowOf(projects).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class, download).setup().visible().get();
            await(() -> shows(screen.getWindow().getDecorView(), "Mission 48"));
            RecyclerView missions = screen.findViewById(R.id.mission_recyclerview);
            for (int i = 0; i < missions.getChildCount(); i++) {
                if (shows(missions.getChildAt(i), "Mission 48")) missions.getChildAt(i).performClick();
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
            assertTrue(screen.isFinishing());

            Shadows.shadowOf(projects).receiveResult(download, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
            View finish = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_finish);
            await(() -> finish.getVisibility() == View.VISIBLE);
            finish.performClick();
            await(() -> "field".equals(AppSettings.getInstance().getCurrentProject()));
            await(() -> MainPageStateBiz.getInstance().getState() == 0);
            // the project's folder holds the chosen mission's data
            File folder = new File(AppSettings.getInstance().getImportDir()).getParentFile();
            assertEquals("Mission 48", FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName)).getMissionName());
        } finally {
            ServerConfig.fixedSchemeId = "";
        }
    }
}
