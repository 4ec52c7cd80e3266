package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.k2.AddPopupWindow;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.LocationCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.CameraActivityTest;
import main.com.mapzone_utils_camera.location.CallbackRegistry;
import stubs.server.StubServer;

/** Events: a template picked from the add tab opens its form; saving keeps the event and uploads it to the patrol server. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    static final String FIRE = "{\"key\":\"FIRE\",\"name\":\"火情\",\"icon\":\"%s/patrol/businessIco/fire.png\",\"historyview\":{\"item\":\"PLACE\"},"
            + "\"editview\":{\"form_id\":\"fire\",\"form_name\":\"火情\",\"save_type\":\"submit_save\","
            + "\"fields\":[{\"name\":\"PLACE\",\"alias\":\"地点\"}],\"views\":[{\"type\":\"text\",\"title\":\"地点\",\"data_key\":\"PLACE\"},"
            + "{\"type\":\"adjunct\",\"title\":\"照片\",\"data_key\":\"ADJUNCT\"}]}}";

    @After
    public void releaseHomeState() {
        // the map data download that the sign-in starts ends here, not in the next test's setup
        cn.dradavo.mapzone.activity.Home.settle();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
        // the server is reachable again for the run's next tests
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
        com.zallabex.zmnmodule.sos.StatusFlags.mode = 1;
        com.zallabex.zmnmodule.track.ServerUrls.configVersion = 1;
        com.calvira.dradavo.obs.ObsConfig.debugMode = false;
        // the shape editor's page is kept for the main page's next start
        com.zallabex.zmnmodule.eventmap.MapPageStore.getInstance(RuntimeEnvironment.getApplication()).clear();
        // the forms shown are closed as leaving them does: their 照片 cells stop being the camera's listener; the recorder's callback stays unless removed
        for (ActivityController<XmFormActivity> form : forms) form.pause().stop().destroy();
        forms.clear();
        CallbackRegistry.getInstance().getCallbacks().remove("ADJUNCT");
    }

    static final List<ActivityController<XmFormActivity>> forms = new ArrayList<>();

    /** The form the intent starts, shown; it is closed after the test. */
    static XmFormActivity show(Intent form) {
        forms.add(Robolectric.buildActivity(XmFormActivity.class, form).setup().visible());
        return forms.get(forms.size() - 1).get();
    }

    /** Signs in with the fire template and opens the fire form from the add tab's popup; answers the form page. */
    static XHMainActivity main;

    static XmFormActivity openFireForm(StubServer server, String phone, boolean online) throws Exception {
        server.patrol.addTemplate("FIRE", String.format(FIRE, server.url()));
        main = XhLoginActivityTest.open(XhLoginActivityTest.signIn(phone, "secret"));
        // no fix yet: the form opens without asking for the place's name
        LocationCache.getInstance().setLongitude(0);
        LocationCache.getInstance().setLatitude(0);
        NetworkMonitor.getInstance().setConnected(online);
        AddPopupWindow add = new AddPopupWindow(main, main.getWindow().getDecorView());
        add.show();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PatrolTracksTest.clickRow(add.getContentView(), "火情"));
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XmFormActivity.class.getName(), form.getComponent().getClassName());
        return show(form);
    }

    /** The user of the phone signed in, a fire event of the place entered in the form's text cell (it goes to the form's record) and saved. */
    private static StubServer savedFire(String phone, boolean online, String place) throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser(phone, "secret");
        XmFormActivity form = openFireForm(server, phone, online);
        form.refreshMenu().setValue("PLACE", place);
        XhLoginActivityTest.tap(form.findViewById(R.id.tv_bottom_button_base_form_activity), "提交");
        return server;
    }

    @Test
    public void addedEventIsSavedAndUploaded() throws Exception {
        StubServer server = savedFire("13900000351", true, "北山林区");
        List<BusinessContentBean> saved = DatabaseManager.getInstance().getBusinessContentDao().queryRaw("SELECT * FROM TABLE_BUSINESS_CONTENT");
        boolean kept = false;
        for (BusinessContentBean bean : saved) kept |= bean.getBnusinessJson().contains("北山林区");
        assertTrue(kept);
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(row -> row.toString().contains("北山林区")));
        assertTrue(server.patrol.rows("FIRE").toString(), server.patrol.rows("FIRE").stream().anyMatch(row -> row.toString().contains("北山林区")));
    }


    /** The time line of 火情, opened from the main page's 信息 tab with the config version; answers its row of the place. */
    static android.view.View timeLineRow(int version, String place) throws Exception {
        main.tabHost.setCurrentTabByTag("信息");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(PatrolTracksTest.clickRow(main.findViewById(R.id.realtabcontent), "火情"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), started.getComponent().getClassName());
        com.zallabex.zmnmodule.track.ServerUrls.configVersion = version;
        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class, started).setup().visible().get();
        android.widget.ExpandableListView events = timeLine.getExpandableListView();
        shadowOf(events).populateItems();
        android.view.View row = null;
        for (int i = 0; i < events.getChildCount(); i++) {
            if (XhLoginActivityTest.texts(events.getChildAt(i)).contains(place)) row = events.getChildAt(i);
        }
        assertTrue(XhLoginActivityTest.texts(events), row != null);
        return row;
    }

    /** The row's function menu (更多) -> 删除, confirmed: the place's event is gone from the phone. */
    static void deleteFromMenu(android.view.View row, String place) {
        row.findViewById(R.id.time_line_item_more).performClick();
        android.widget.PopupWindow menu = org.robolectric.util.ReflectionHelpers.getField(row.getTag(), "popupMenu");
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.time_line_item_layout_delete).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        boolean left = false;
        for (BusinessContentBean bean : DatabaseManager.getInstance().getBusinessContentDao().queryRaw("SELECT * FROM TABLE_BUSINESS_CONTENT")) {
            left |= bean.getBnusinessJson().contains(place);
        }
        assertFalse(left);
    }

    /** An event saved while the server can't be reached is listed in its time line, uploaded from there and deleted. */
    @Test
    public void timeLineListsUploadsAndDeletesTheEvent() throws Exception {
        StubServer server = savedFire("13900000352", false, "南坡");
        NetworkMonitor.getInstance().setConnected(true);
        android.view.View row = timeLineRow(1, "南坡");
        row.findViewById(R.id.time_line_item_upload).performClick();
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("南坡")));
        assertTrue(server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("南坡")));
        deleteFromMenu(row, "南坡");
    }

    /** The user of the phone saved 南岭, and 上岭 and 下岭, not uploaded, beside it; in the time line of the config version the row of 上岭
     *  is tapped at the button, and 上岭 and 下岭 trade places before the upload's result comes, so the list reuses the row for 下岭. Answers the row. */
    private static android.view.View uploadOnAReusedRow(String phone, int version, int button) throws Exception {
        StubServer server = savedFire(phone, false, "南岭");
        for (BusinessContentBean bean : DatabaseManager.getInstance().getBusinessContentDao().queryRaw("SELECT * FROM TABLE_BUSINESS_CONTENT")) {
            if (!bean.getBnusinessJson().contains("南岭")) continue;
            String json = bean.getBnusinessJson();
            bean.setUploadLoadStatus("-1_-2_-2_1");
            for (String place : new String[]{"上岭", "下岭"}) {
                bean.setBnusinessUid(java.util.UUID.randomUUID().toString());
                bean.setBnusinessJson(json.replace("南岭", place));
                DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(bean.getBnusinessUid(), bean);
            }
            break;
        }
        NetworkMonitor.getInstance().setConnected(true);
        android.view.View row = timeLineRow(version, "上岭");
        android.widget.ExpandableListView events = (android.widget.ExpandableListView) row.getParent();
        row.findViewById(button).performClick();
        android.widget.BaseExpandableListAdapter adapter = (android.widget.BaseExpandableListAdapter) events.getExpandableListAdapter();
        List<BusinessContentBean> group = (List<BusinessContentBean>) adapter.getGroup(0);
        int up = -1, down = -1;
        for (int c = 0; c < group.size(); c++) {
            if (group.get(c).getBnusinessJson().contains("上岭")) up = c;
            if (group.get(c).getBnusinessJson().contains("下岭")) down = c;
        }
        java.util.Collections.swap(group, up, down);
        adapter.notifyDataSetChanged();
        events.measure(android.view.View.MeasureSpec.makeMeasureSpec(events.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(events.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        events.layout(events.getLeft(), events.getTop(), events.getRight(), events.getBottom());
        assertTrue(XhLoginActivityTest.texts(row).contains("下岭"));
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("上岭")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }

    /** An upload's result stays with its event: the row reused for another event keeps that event's upload button. */
    @Test
    public void uploadResultStaysWithItsEventOnAReusedRow() throws Exception {
        android.view.View row = uploadOnAReusedRow("13900000359", 1, R.id.time_line_item_upload);
        BusinessContentBean shown = org.robolectric.util.ReflectionHelpers.getField(row.getTag(), "business");
        assertEquals(XhLoginActivityTest.texts(row), "-1".equals(shown.getBusinessStatus().getFirst()), row.findViewById(R.id.time_line_item_upload).isEnabled());
    }

    /** The same with config version 2, whose rows commit at 提交. */
    @Test
    public void secondVersionUploadResultStaysWithItsEventOnAReusedRow() throws Exception {
        android.view.View row = uploadOnAReusedRow("13900000360", 2, R.id.rl_commit);
        BusinessContentBean shown = org.robolectric.util.ReflectionHelpers.getField(row.getTag(), "bean");
        assertEquals(XhLoginActivityTest.texts(row), "-1".equals(shown.getBusinessStatus().getFirst()), row.findViewById(R.id.iv_commit).isEnabled());
    }

    /** With config version 2 the time line's rows are TimelineAdapter2's: 更多 opens the row's menu, whose 删除 deletes the event. */
    @Test
    public void secondVersionTimeLineMenuDeletesTheEvent() throws Exception {
        savedFire("13900000358", false, "西坡");
        deleteFromMenu(timeLineRow(2, "西坡"), "西坡");
    }

    /** The org's admin (role 2) of the phone signed in; the 火情 row of the 信息 tab opens the admin's event list, answered. */
    static XHAdminEventListActivity adminList(StubServer server, String phone) throws Exception {
        com.google.gson.JsonObject admin = MainPageFunctionsTest.addUser(server, phone, "站长", "5301", "林业局", "");
        admin.addProperty("user_role", "2");
        server.patrol.addUser(phone, "secret", admin);
        XHMainActivity adminMain = XhLoginActivityTest.open(XhLoginActivityTest.signIn(phone, "secret"));
        adminMain.tabHost.setCurrentTabByTag("信息");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(PatrolTracksTest.clickRow(adminMain.findViewById(R.id.realtabcontent), "火情"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XHAdminEventListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(XHAdminEventListActivity.class, started).setup().visible().get();
    }

    /** A member's uploaded event is listed for the org's admin (role 2), who handles it; the not-handled filter then leaves it out. */
    @Test
    public void adminListsAndHandlesTheOrgsEvents() throws Exception {
        StubServer server = savedFire("13900000353", true, "东沟");
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("东沟")));

        XHAdminEventListActivity list = adminList(server, "13900000354");
        androidx.recyclerview.widget.RecyclerView events = list.findViewById(R.id.recycler_view_admin_disposal_event);
        PatrolTracksTest.waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
        events.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        events.layout(0, 0, 480, 4000);
        android.view.View row = null;
        for (int i = 0; i < events.getChildCount(); i++) {
            if (XhLoginActivityTest.texts(events.getChildAt(i)).contains("东沟")) row = events.getChildAt(i);
        }
        assertTrue(XhLoginActivityTest.texts(events), row != null);

        row.findViewById(R.id.item_admin_disposal_event_ll).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        AdminEventDisposalDetailActivity handle = Robolectric.buildActivity(AdminEventDisposalDetailActivity.class, detail).setup().visible().get();
        handle.findViewById(R.id.tv_admin_event_detail_put_on_record).performClick();
        handle.findViewById(R.id.tv_bottom_disposal_form_activity).performClick();
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("东沟") && r.has("respond_status") && "1".equals(r.get("respond_status").getAsString())));
        assertTrue(server.patrol.rows("FIRE").toString(), server.patrol.rows("FIRE").stream()
                .anyMatch(r -> r.toString().contains("东沟") && r.has("respond_status") && "1".equals(r.get("respond_status").getAsString())));

        int asked = server.patrol.records("getEventList.do").size();
        list.findViewById(R.id.tv_admin_event_no_disposal).performClick();
        PatrolTracksTest.waitFor(() -> server.patrol.records("getEventList.do").size() > asked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String notHandled = XhLoginActivityTest.texts(list.findViewById(R.id.frame_admin_event_list));
        assertEquals("0", server.patrol.records("getEventList.do").get(asked).get("handle_type").getAsString());
        assertFalse(notHandled, notHandled.contains("东沟"));
    }

    /** The admin's 我的 tab, left for another tab, stops listening for finished uploads. */
    @Test
    public void leftMineTabStopsListeningForUploads() throws Exception {
        XHAdminEventListActivity list = adminList(XhLoginActivityTest.serverWithUser("13900000357", "secret"), "13900000357");
        int listening = com.zallabex.zmnmodule.utils.weight.TrackUploadService.listeners.size();
        list.findViewById(R.id.tv_admin_event_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.tv_admin_event_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listening, com.zallabex.zmnmodule.utils.weight.TrackUploadService.listeners.size());
    }

    /** With event editing on (APP_EVENTEDIT 0) the form's point button opens the map's shape editor; the drawn point goes into
     *  the event, and with OBS on the photo of its 照片 cell's camera goes to the object store and its attribute to event/file/attribute/add. */
    @Test
    public void drawnPointAndPhotoAreUploadedWithTheEvent() throws Exception {
        // the settings of a fresh process, with no project (this JVM keeps the last test's)
        com.calvira.dradavo.Screens.freshSettings();
        StubServer server = XhLoginActivityTest.serverWithUser("13900000355", "secret",
                "{\"function\":{\"APP_EVENTEDIT\":0},\"arguments\":{\"ENABLEOBS\":true}}");
        XmFormActivity form = openFireForm(server, "13900000355", true);
        form.findViewById(R.id.form_event_draw_dian_rl).performClick();
        Intent draw = shadowOf(form).getNextStartedActivity();
        assertEquals("DIAN", draw.getStringExtra("EVENT_EDITOR_TYPE"));
        // the main page is single-task: the editor opens on the running one
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, draw));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a point tapped on the map; the toolbar's 删除 above the editor bar, with nothing chosen, asks for a shape
        var map = main.getMapControl();
        cn.dradavo.mapzone.activity.MapHomeTest.tap(map, new android.graphics.PointF(map.getWidth() / 2f, map.getHeight() / 2f));
        XhLoginActivityTest.tap(main.findViewById(R.id.btn_delete_main_activity), "删除");
        assertTrue(XhLoginActivityTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请选择一个要删除的图形"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        XhLoginActivityTest.tap(main.findViewById(R.id.xh_main_map_event_edit_finish_img), "完成");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // leaving the editor reopens the form with the drawn point
        XhLoginActivityTest.tap(main.findViewById(R.id.xh_action_bar_back_img), "返回");
        form = show(shadowOf(main).getNextStartedActivity());
        assertEquals("1块", ((android.widget.TextView) form.findViewById(R.id.event_draw_dian_count)).getText().toString());

        // the 照片 cell's add tile -> 拍照 with the phone's fix: the device's camera shoots and confirms
        LocationCache.getInstance().setLongitude(103.21);
        LocationCache.getInstance().setLatitude(24.92);
        com.calvira.dradavo.Screens.addBackCamera();
        android.view.View cell = cn.dradavo.mapzone.activity.Home.find(form.getWindow().getDecorView(), com.lorvetec.common.formview.view.AdjunctView.class);
        androidx.recyclerview.widget.RecyclerView tiles = cn.dradavo.mapzone.activity.Home.find(cell, androidx.recyclerview.widget.RecyclerView.class);
        // the tile lies in the band the list keeps free below its rows for a panel: it is drawn there whole
        android.view.View add = tiles.getChildAt(tiles.getChildCount() - 1).findViewById(com.lorvetec.common.R.id.album_add_button);
        android.graphics.Rect drawn = new android.graphics.Rect();
        assertTrue(drawn.toString(), add.getGlobalVisibleRect(drawn) && drawn.height() == add.getHeight());
        XhLoginActivityTest.tap(add, "添加");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.lorvetec.common.R.id.item_popup_camera).performClick();
        CameraActivity shot = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        CameraActivityTest.capture(shot);
        CameraActivityTest.confirm(shot);
        shadowOf(Looper.getMainLooper()).idle();
        // no map data, so no project open: the photo lies under the app's own folder
        java.io.File photo = new java.io.File(new org.json.JSONArray(form.refreshMenu().getValue("ADJUNCT")).getJSONObject(0).getString("sourcePath"));
        assertTrue(photo.getPath(), photo.getPath().startsWith(com.calvira.dradavo.common.AppSettings.getInstance().getBaseDir()));
        form.refreshMenu().setValue("PLACE", "西岭");
        form.findViewById(R.id.tv_bottom_button_base_form_activity).performClick();
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("西岭")));
        List<com.google.gson.JsonObject> attributes = server.patrol.records("event/file/attribute/add");
        assertEquals(attributes.toString(), 1, attributes.size());
        // the photo's bytes are in the object store under the key the attribute names
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), server.obs.object(com.calvira.dradavo.obs.ObsConfig.bucketName,
                attributes.get(0).get("filePath").getAsString())));
        // the uploaded event carries the drawn point
        assertTrue(server.patrol.rows("FIRE").toString(), server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("西岭") && r.toString().contains("POINT (")));
    }

    /** The event's photo was taken and then removed from the phone before 提交: the event goes to the server once, without it. */
    @Test
    public void eventWhosePhotoIsGoneIsSubmittedOnce() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000356", "secret");
        XmFormActivity form = openFireForm(server, "13900000356", true);
        LocationCache.getInstance().setLongitude(103.21);
        LocationCache.getInstance().setLatitude(24.92);
        com.calvira.dradavo.Screens.addBackCamera();
        android.view.View cell = cn.dradavo.mapzone.activity.Home.find(form.getWindow().getDecorView(), com.lorvetec.common.formview.view.AdjunctView.class);
        androidx.recyclerview.widget.RecyclerView tiles = cn.dradavo.mapzone.activity.Home.find(cell, androidx.recyclerview.widget.RecyclerView.class);
        XhLoginActivityTest.tap(tiles.getChildAt(tiles.getChildCount() - 1).findViewById(com.lorvetec.common.R.id.album_add_button), "添加");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.lorvetec.common.R.id.item_popup_camera).performClick();
        CameraActivity shot = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        CameraActivityTest.capture(shot);
        CameraActivityTest.confirm(shot);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new java.io.File(new org.json.JSONArray(form.refreshMenu().getValue("ADJUNCT")).getJSONObject(0).getString("sourcePath")).delete());
        form.refreshMenu().setValue("PLACE", "东岭");
        form.findViewById(R.id.tv_bottom_button_base_form_activity).performClick();
        String me = com.zallabex.zmnmodule.login2.UserSession.getInstance().getUser().getUser_id();
        PatrolTracksTest.waitFor(() -> server.patrol.rows("FIRE").stream().anyMatch(r -> r.toString().contains("东岭")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        assertEquals(1, server.patrol.records("dataTableOpt.do").stream().filter(r -> r.has("user_id") && me.equals(r.get("user_id").getAsString())).count());
    }
}
