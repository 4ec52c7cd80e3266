package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;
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
    private static TaskFormActivity taskForm(XHMainActivity home, String batch) throws Exception {
        home.tabHost.setCurrentTabByTag("任务");
        MySettingScreensTest.waitFor(() -> XhLoginActivityTest.texts(home.findViewById(R.id.realtabcontent)).contains(batch));
        RecyclerView list = home.findViewById(R.id.recycler_view_address);
        list.getChildAt(0).performClick();
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskFormActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(TaskFormActivity.class, form).setup().visible().get();
    }

    @Test
    public void taskTabListsTheTaskAndTheFormUploadsTheResult() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000131", "secret");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(signedInWithTask(server, "13800000131", 31, "林区巡查任务")), "林区巡查任务");
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("已巡查，无异常");
        // attachments are kept beside the open map data (here a project opened as the map data download opens one)
        workspace.mapzone.WorkspaceImplTest.openProject(folder.newFolder("map").getPath() + "/data.zdb");
        main.java.com.mz_map_adjunct.AdjunctManager.reload();
        // the add tile offers the camera; its shot is registered to the task as the camera does on confirm
        android.widget.GridView attachments = page.findViewById(R.id.task_mzadjunctview);
        attachments.getChildAt(attachments.getChildCount() - 1).performClick();
        android.widget.PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(com.lorvetec.common.R.id.item_popup_camera).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        java.io.File shot = new java.io.File(camera.getStringExtra("camera_picture_dir"), "shot.jpg");
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.java.com.mz_map_adjunct.photo.CameraUtil.addRecord(1, shot.getPath(), null, camera.getStringExtra("camera_picture_tableid"),
                camera.getStringExtra("camera_picture_guid"), "2026-01-01 08:00:00", "", null);
        page.findViewById(R.id.tijiao).performClick();
        MySettingScreensTest.waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        JsonObject sent = server.patrol.tasks().stream().filter(t -> "T-31".equals(t.get("taskId").getAsString())).findFirst().get();
        assertEquals("已巡查，无异常", sent.get("allotedDescribe").getAsString());
        assertTrue(server.media.file("PT_ONETASK_TASKRESULTS/A-31/shot.jpg") != null);
    }

    /** A result given while the server can't be reached stays pending on the device; the task tab sends it when it loads next. */
    @Test
    public void resultGivenOfflineIsSentWhenTheTaskTabLoadsNext() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000132", "secret");
        Intent home = signedInWithTask(server, "13800000132", 32, "界桩核查任务");
        TaskFormActivity page = taskForm(XhLoginActivityTest.open(home), "界桩核查任务");

        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(false);
        ((EditText) page.findViewById(R.id.task_editcontent)).setText("界桩完好");
        page.findViewById(R.id.tijiao).performClick();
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
}
