package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.database.dao.TaskContentDao;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.login2.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StubServer;

/** Tasks: the task tab fetches the user's tasks from the task server; the task form sends the result. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
    @org.junit.Rule
    public org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    /** A test starts as a new process would: an earlier test's user, with the version of the map data it downloaded, is no longer in memory. */
    @org.junit.Before
    public void freshSession() {
        UserSession.getInstance().setUser(null);
    }

    @After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    /** The user of the phone signed in, with the task T-N (alloted A-N) of the batch given them on the server; returns the main page's start. */
    private static Intent signedInWithTask(StubServer server, String phone, int n, String batch) throws Exception {
        Intent started = XhLoginActivityTest.signIn(phone, "secret");
        JsonObject task = new JsonObject();
        task.addProperty("taskId", "T-" + n);
        task.addProperty("allotedId", "A-" + n);
        task.addProperty("allotedUserId", UserSession.getInstance().getUser().getUser_id());
        task.addProperty("batchName", batch);
        task.addProperty("allotedSTATUS", "1");
        server.patrol.addTask(task);
        return started;
    }

    /** The patrol page's task tab, once it lists the batch: its first task opens the task form. */
    private static org.robolectric.android.controller.ActivityController<TaskFormActivity> taskForm(XHMainActivity home, String batch) throws Exception {
        home.tabHost.setCurrentTabByTag("任务");
        MySettingScreensTest.waitFor(() -> XhLoginActivityTest.texts(home.findViewById(R.id.realtabcontent)).contains(batch));
        RecyclerView list = home.findViewById(R.id.recycler_view_address);
        list.getChildAt(0).performClick();
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskFormActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(TaskFormActivity.class, form).setup().visible();
    }

    /** The user's map data opened at sign-in (a newer layer_version, as MainPageFunctionsTest downloads it); the task's photo is taken from the form's add tile with the device's camera and sent with the task. */
    @Test
    public void taskTabListsTheTaskAndTheFormUploadsTheResultWithItsPhoto() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000131", "secret");
        JsonObject info = MainPageFunctionsTest.addUser(server, "13800000131", "巡护员甲", "530131", "林场", "护林员");
        info.addProperty("layer_version", "2");
        server.patrol.addUser("13800000131", "secret", info);
        server.mapzone.addScheme(RuntimeEnvironment.getApplication().getString(cn.dradavo.mapzone.R.string.mapzone_id) + "_5301", "巡护数据", "", MainPageFunctionsTest.standsPackage());
        XHMainActivity home = XhLoginActivityTest.open(signedInWithTask(server, "13800000131", 31, "林区巡查任务"));
        // the download dialog's 完成, once the download is done
        MySettingScreensTest.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish) != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish).getVisibility() == android.view.View.VISIBLE);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish).performClick();
        MySettingScreensTest.waitFor(() -> String.valueOf(com.draderio.core.data.table.ConfigManager.getInstance().getProjectPath()).contains("xhlayer_13800000131"));
        cn.dradavo.mapzone.activity.Home.settle();

        com.calvira.dradavo.Screens.addBackCamera();
        org.robolectric.android.controller.ActivityController<TaskFormActivity> form = taskForm(home, "林区巡查任务");
        TaskFormActivity page = form.get();
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("已巡查，无异常");
        // the add tile offers the camera; the shot confirmed, the camera closes back onto the form
        android.widget.GridView attachments = page.findViewById(R.id.task_mzadjunctview);
        attachments.getChildAt(attachments.getChildCount() - 1).performClick();
        android.widget.PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(com.lorvetec.common.R.id.item_popup_camera).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.com.mapzone_utils_camera.CameraActivity shot = Robolectric.buildActivity(main.com.mapzone_utils_camera.CameraActivity.class, camera).setup().visible().get();
        main.com.mapzone_utils_camera.CameraActivityTest.capture(shot);
        main.com.mapzone_utils_camera.CameraActivityTest.confirm(shot);
        form.pause().resume();
        String[] shots = new java.io.File(camera.getStringExtra("camera_picture_dir")).list((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        // the grid shows the photo before the add tile
        assertEquals(2, attachments.getAdapter().getCount());

        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        MySettingScreensTest.waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        JsonObject sent = server.patrol.tasks().stream().filter(t -> "T-31".equals(t.get("taskId").getAsString())).findFirst().get();
        assertEquals("已巡查，无异常", sent.get("allotedDescribe").getAsString());
        assertTrue(server.media.file("PT_ONETASK_TASKRESULTS/A-31/" + shots[0]) != null);
    }

    /** Of the task's two photos the last is no longer on the phone: the task goes with the other one and the form closes. */
    @Test
    public void taskWhoseLastPhotoIsGoneStillEndsTheUpload() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000135", "secret");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(signedInWithTask(server, "13800000135", 35, "标牌检查任务")), "标牌检查任务").get();
        workspace.mapzone.WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        main.java.com.mz_map_adjunct.AdjunctManager.reload();
        main.java.com.mz_map_adjunct.AdjunctManager.getInstance().addItems(java.util.Arrays.asList(
                new main.java.com.mz_map_adjunct.AdjunctItem(1, "key", "TABLE_TASK_CONTENT", "T-35", "TABLE_TASK_CONTENT/T-35", "P_[timestamp]", "a.jpg", 0, 0, "20260101120000"),
                new main.java.com.mz_map_adjunct.AdjunctItem(1, "key", "TABLE_TASK_CONTENT", "T-35", "TABLE_TASK_CONTENT/T-35", "P_[timestamp]", "b.jpg", 0, 0, "20260101120100")), null);
        java.io.File dir = new java.io.File(page.getAttachmentDir(null));
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "a.jpg").toPath(), new byte[]{1, 2, 3});
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("标牌完好");
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        MySettingScreensTest.waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        assertTrue(server.media.file("PT_ONETASK_TASKRESULTS/A-35/a.jpg") != null);
    }

    /** A 提交 refused while the network is down (网络连接不可用) goes on the same form's next 提交 once it is back. */
    @Test
    public void submitRefusedOfflineGoesOnTheNextTapOnline() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000133", "secret");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(signedInWithTask(server, "13800000133", 33, "防火带巡查任务")), "防火带巡查任务").get();
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("防火带已清理");
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(false);
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        assertTrue(XhLoginActivityTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("网络连接不可用"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        MySettingScreensTest.waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        assertTrue(server.patrol.tasks().stream().anyMatch(t -> "T-33".equals(t.get("taskId").getAsString()) && t.has("allotedDescribe")
                && "防火带已清理".equals(t.get("allotedDescribe").getAsString())));
    }

    /** A result given while the server can't be reached stays pending on the device; the task tab sends it when it loads next. */
    @Test
    public void resultGivenOfflineIsSentWhenTheTaskTabLoadsNext() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000132", "secret");
        Intent home = signedInWithTask(server, "13800000132", 32, "界桩核查任务");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(home), "界桩核查任务").get();

        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(false);
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("界桩完好");
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        assertTrue(XhLoginActivityTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("网络连接不可用"));
        assertFalse(server.patrol.tasks().stream().anyMatch(t -> "T-32".equals(t.get("taskId").getAsString()) && t.has("allotedDescribe")));

        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
        // the main page opens again
        XHMainActivity next = XhLoginActivityTest.open(home);
        next.tabHost.setCurrentTabByTag("任务");
        java.util.function.BooleanSupplier sent = () -> server.patrol.tasks().stream()
                .anyMatch(t -> "T-32".equals(t.get("taskId").getAsString()) && t.has("allotedDescribe") && "界桩完好".equals(t.get("allotedDescribe").getAsString()));
        MySettingScreensTest.waitFor(sent);
        assertTrue(sent.getAsBoolean());
        // the tab then says so and asks for the tasks' state again; that ends on this test's looper
        MySettingScreensTest.waitFor(() -> "上传本地任务成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** A pending result whose upload can't reach the task server: the tab says the upload failed and its wait dialog goes. */
    @Test
    public void pendingResultWhoseUploadCantReachTheServerIsReportedAsFailed() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000134", "secret");
        Intent home = signedInWithTask(server, "13800000134", 34, "巡山任务");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(home), "巡山任务").get();
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(false);
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("已巡查");
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
        XHMainActivity next = XhLoginActivityTest.open(home);
        // nothing listens at the task server's address any more
        com.zallabex.zmnmodule.track.ServerUrls.baseUrl = "http://127.0.0.1:1";
        next.tabHost.setCurrentTabByTag("任务");
        MySettingScreensTest.waitFor(() -> "上传本地任务失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        com.zallabex.zmnmodule.track.ServerUrls.baseUrl = server.url();
        assertEquals("上传本地任务失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** A result kept on the phone while the server has a new task: a pull on the task list keeps the result. */
    @Test
    public void pendingResultSurvivesAPullWhenTheServerHasNewTasks() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000136", "secret");
        XHMainActivity home = XhLoginActivityTest.open(signedInWithTask(server, "13800000136", 36, "林道巡查任务"));
        TaskFormActivity page = taskForm(home, "林道巡查任务").get();
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(false);
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("林道畅通");
        XhLoginActivityTest.tap(page.findViewById(R.id.tijiao), "提交");
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
        JsonObject task = new JsonObject();
        task.addProperty("taskId", "T-37");
        task.addProperty("allotedUserId", UserSession.getInstance().getUser().getUser_id());
        server.patrol.addTask(task);
        // the tasks were last checked before the new one came (within the same second here)
        com.calvira.dradavo.common.AppSettings.getInstance().setString("TASKUPDATETIME", "0");
        // pulled down: the list refreshes
        View list = home.findViewById(R.id.fg_refresh_Layout);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 400, 0));
        TaskContentDao tasks = DatabaseManager.getInstance().getSettingDao();
        MySettingScreensTest.waitFor(() -> !tasks.queryBySql("SELECT * FROM TABLE_TASK_CONTENT where taskId = 'T-37'").isEmpty());
        assertEquals("林道畅通", tasks.queryBySql("SELECT * FROM TABLE_TASK_CONTENT where taskId = 'T-36'").get(0).getAllotedDescribe());
    }
}
