package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.utils.ReplicaHelper;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.transfer.DataSyncClient;
import app.transfer.TransferCallback;

import org.junit.After;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKBWriter;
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.MapHomeTest;
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.activity.ProjectPropertyActivityTest;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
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

    /**
     * The home's state keeper is one for the process and listens on the process's event bus; a later test's home starts it anew.
     * A project the home still opens would hand its last step to the next test: it ends first.
     */
    @After
    public void tearDown() {
        new cn.dradavo.mapzone.activity.ProjectScreensTest().tearDown();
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
        return Home.find(view, TextView.class, found -> found.getText().toString().contains(text)) != null;
    }

    /** The stand-in server on fresh settings: the regions (a top one and its children, code and name each) first, a user (password pw) of the top region (else 320000), and where data is given a scheme s-ID of that region holding it. */
    public static StubServer server(String user, int id, String scheme, byte[] data, String... regions) throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        String top = regions.length == 0 ? "320000" : regions[0];
        for (int i = 0; i < regions.length; i += 2) {
            server.mapzone.addRegion(regions[i], regions[i + 1], i == 0 ? "" : top);
        }
        server.mapzone.addUser(user, "pw", "u-" + id, user, top, "139000000" + id);
        if (data != null) server.mapzone.addScheme("s-" + id, scheme, top, data);
        return server;
    }

    /** The user (password pw) logged in to the stand-in server as the program logs in. */
    public static void signIn(String user) {
        LoginSet.userLogin.init(ServerConfig.getServiceUrl(), "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread(user, "pw", (code, message) -> { }));
    }

    /** A configuration package's app_settings.conf in the folder the start reads it from, then the start and the map home. */
    static Activity startWith(String settings) throws Exception {
        Files.write(new File(FileUtils.getConfigPath(), "app_settings.conf").toPath(), ("{\"version\": \"1010\", "
                + "\"user_service_project\": \"mapzone\", " + settings + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Home.open();
    }

    /** A scheme's template: a zip holding one map file. */
    public static byte[] template(String map) throws Exception {
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry(map));
            zip.write("<map/>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return template.toByteArray();
    }

    /** The project list's 下载 tool. */
    private static void tapDownload(MapPropertyActivity projects) {
        ProjectPropertyActivityTest.clickTool((GridView) projects.findViewById(R.id.gv_tool_box_project_manager_fragment), "下载");
    }

    /** The download screen that the manager opens from the project list's 下载, once it shows the text. */
    private static Activity downloadScreen(MapPropertyActivity projects, String shown) throws Exception {
        tapDownload(projects);
        Intent download = Shadows.shadowOf(projects).getNextStartedActivity();
        assertEquals(DownLoadDataActivity.class.getName(), download.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class, download).setup().visible().get();
        await(() -> shows(screen.getWindow().getDecorView(), shown));
        return screen;
    }

    /** The row of the list that shows the text, clicked. */
    private static void click(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) list.getChildAt(i).performClick();
        }
    }

    /** The download screen closed on its choice: the manager downloads it, and the map home opens it as the current project. */
    private static void downloadedAndOpened(Activity projects, Activity screen, String project) throws Exception {
        assertTrue(screen.isFinishing());
        Shadows.shadowOf(projects).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        View finish = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_finish);
        await(() -> finish.getVisibility() == View.VISIBLE);
        finish.performClick();
        await(() -> project.equals(AppSettings.getInstance().getCurrentProject()));
        // the opener's last step, on the home's UI thread, sets the map's state
        await(() -> MainPageStateBiz.getInstance().getState() == 0);
    }

    @Test
    public void downloadLogsInThenListsTheSchemes() throws Exception {
        StubServer server = server("surveyor", 41, "Forest survey", template("forest.mzmap"));
        server.mapzone.addScheme("s-42", "Wetland survey", "320000", template("wetland.mzmap"));
        LoginSet.userLogin.setLoginInfo(new LoginInfo());
        // the start reads the shipped app_settings.conf: download mode 3, by scheme and scope
        Home.open();
        MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();

        tapDownload(projects);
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

        Activity screen = downloadScreen(projects, "Wetland survey");
        assertTrue(shows(screen.getWindow().getDecorView(), "Forest survey"));
    }

    /** A project made as the create screen makes one, with a point layer PT (NAME), zipped as a scheme's data. */
    public static byte[] madeProject(String name, double... points) throws Exception {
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
        // the records of layer PT: a point at each longitude, latitude pair
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                new File(made, name + "/" + name + ".zdb").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i + 1 < points.length; i += 2) {
            db.execSQL("INSERT INTO PT(NAME, MZGUID, GEOMETRY) VALUES (?, ?, ?)", new Object[]{"P" + i / 2, java.util.UUID.randomUUID().toString(),
                    new WKBWriter().write(new GeometryFactory().createPoint(new Coordinate(points[i], points[i + 1])))});
        }
        db.close();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (File f : new File(made, name).listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zipped.toByteArray();
    }

    /** The transfer client on the data folder, keeping the project folder it reports in project[0] and its errors. */
    public static DataSyncClient client(String[] project, List<String> errors) {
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
                errors.add(message);
            }
        });
        return client;
    }

    /** The data of a scheme downloaded into the data folder by the transfer client; returns the project folder. */
    public static String downloadScheme(String name, String schemeId) {
        String[] project = {null};
        client(project, new java.util.ArrayList<>()).createProjectByScheme(name, ServerConfig.getServerHost() + "/" + ServerConfig.contextPath, "Nanjing", schemeId, name, "[{\"scopeId\":1}]");
        return project[0];
    }

    @Test
    public void uploadSendsTheChangedRowsOfADownloadedProject() throws Exception {
        StubServer server = server("keeper", 43, "Plots", template("plots.mzmap"));
        signIn("keeper");
        String folder = downloadScheme("Plots 43", "s-43");
        String zdb = folder + "/data.zdb";
        WorkspaceImplTest.openProject(zdb);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "A");
        assertTrue(record.save());
        ProgrammeFileBean programme = FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName));
        Home.start();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        MapzoneApplication.getInstance().getHelper().uploadProgramme(zdb, screen, programme);
        await(() -> server.mapzone.uploads(programme.getProjectId()).size() == 1);
        await(() -> ConfigManager.getInstance().getDataProvider().query("SELECT * FROM [PT_M]").getCount() == 0);
    }

    @Test
    public void regionChosenInTheTreeIsDownloaded() throws Exception {
        server("ranger", 44, "Region data", madeProject("region"), "330000", "Zhejiang", "330100", "Hangzhou");
        signIn("ranger");
        // a configuration package's download mode 1 (by region) and the server's data "s-44"; the map home opens the project it is sent
        Activity projects = startWith("\"service_path\": \"s-44\", \"adjunctSetting\": {\"downloadMode\": 1}");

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

    /**
     * From the project list: a scheme and a scope chosen on the download screen, downloaded and opened on the map home,
     * which shows its three points (on one latitude: an extent with no height) with the base map, and a tap selects one.
     */
    @Test
    public void aSchemeAndScopeChosenOnTheDownloadScreenAreDownloadedAndOpened() throws Exception {
        StubServer server = server("chooser", 47, "Forest plots", madeProject("forest", 118.70, 32.05, 118.71, 32.05, 118.72, 32.05),
                "320000", "Jiangsu", "320100", "Nanjing");
        // a second scheme: with one only, the download screen opens its scopes at once and lists no schemes to choose from
        server.mapzone.addScheme("s-49", "Grassland plots", "320000", template("grassland.mzmap"));
        signIn("chooser");
        // the start reads the shipped app_settings.conf's download mode, 3: by scheme and scope
        MainActivity home = Home.open();
        MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();

        Activity screen = downloadScreen(projects, "Forest plots");
        click(screen.findViewById(R.id.scheme_recyclerview), "Forest plots");
        await(() -> shows(screen.getWindow().getDecorView(), "Nanjing"));
        ListView scopes = screen.findViewById(R.id.treeview);
        scopes.performItemClick(scopes.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        Home.find(screen.getWindow().getDecorView(), "开始下载").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是否开始下载"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        downloadedAndOpened(projects, screen, "forest");
        assertEquals(new File(AppSettings.getInstance().getDataDir(), "Forest plots-Nanjing/forest.zdb").getPath(), AppSettings.getInstance().getImportDir());

        MapControl map = MapzoneApplication.getInstance().getMapControl();
        assertTrue(map.getMapScale() > 0 && map.getMapScale() < 1e6);
        for (double lon = 118.70; lon < 118.725; lon += 0.01) {
            PointF p = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), lon, 32.05));
            assertTrue(p.x > 0 && p.x < map.getWidth() && p.y > 0 && p.y < map.getHeight());
        }
        // the home's first frame, base map and all
        View window = home.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        PointF middle = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 118.71, 32.05));
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle.x, middle.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, middle.x, middle.y, 0));
        // a single tap is told once no second one can follow
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, map.getGeoMap().getSelectedFeatures().size());
    }

    @Test
    public void aMissionAlreadyLocalIsRefused() throws Exception {
        server("owner", 45, "Missions", template("m.mzmap"));
        signIn("owner");
        downloadScheme("Mission 45", "s-45");
        // a configuration package's scheme, whose missions the download screen lists
        startWith("\"scheme_id\": \"s-45\", \"adjunctSetting\": {\"downloadMode\": 3}");
        Activity screen = Robolectric.buildActivity(DownLoadDataActivity.class).setup().visible().get();
        await(() -> shows(screen.getWindow().getDecorView(), "Mission 45"));
        RecyclerView missions = screen.findViewById(R.id.mission_recyclerview);
        missions.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "这个任务生成的工程已经在本地存在"));
    }

    /** From the project list: a mission made elsewhere (the server keeps it, its folder is not here), chosen on the download screen, downloaded and opened. */
    @Test
    public void aMissionChosenOnTheDownloadScreenIsDownloadedAndOpened() throws Exception {
        server("fielder", 48, "Field missions", madeProject("field"));
        signIn("fielder");
        assertTrue(FileUtils.deleteFile(downloadScheme("Mission 48", "s-48")));
        startWith("\"scheme_id\": \"s-48\", \"adjunctSetting\": {\"downloadMode\": 3}");
        MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();
        Activity screen = downloadScreen(projects, "Mission 48");
        click(screen.findViewById(R.id.mission_recyclerview), "Mission 48");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        downloadedAndOpened(projects, screen, "field");
        // the project's folder holds the chosen mission's data
        File folder = new File(AppSettings.getInstance().getImportDir()).getParentFile();
        assertEquals("Mission 48", FileUtils.readProgrammeFile(new File(folder, ReplicaHelper.infoFileName)).getMissionName());
    }

    /** A mission downloaded and opened while the home shows a project: the project left keeps the scale it was zoomed to in its map document. */
    @Test
    public void theProjectLeftForADownloadedMissionKeepsItsScale() throws Exception {
        server("leaver", 49, "Left missions", madeProject("leftfor"));
        signIn("leaver");
        assertTrue(FileUtils.deleteFile(downloadScheme("Mission 49", "s-49")));
        Files.write(new File(FileUtils.getConfigPath(), "app_settings.conf").toPath(), ("{\"version\": \"1010\", \"user_service_project\": \"mapzone\", "
                + "\"scheme_id\": \"s-49\", \"adjunctSetting\": {\"downloadMode\": 3}}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        MainActivity home = MapHomeTest.startHome(() -> { }).get();
        String left = ProjectLoader.getInstance(home).getCurrentProject().getXmlPath();
        MapHomeTest.tap(home.findViewById(R.id.zoom_in_main_activity));
        Home.idle();
        double scale = MapzoneApplication.getInstance().getMapControl().getMapScale();
        MapPropertyActivity projects = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();
        Activity screen = downloadScreen(projects, "Mission 49");
        click(screen.findViewById(R.id.mission_recyclerview), "Mission 49");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        downloadedAndOpened(projects, screen, "leftfor");
        assertEquals(scale, ProjectLoader.getInstance(home).parse(left, null).getScale(), 1);
    }
}
