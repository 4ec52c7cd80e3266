package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.StartApp;
import stubs.server.StubServer;

/** Sign-in: the patrol login page signs in against the patrol server stand-in and opens the main page; a wrong password stays with the code's message. */
@RunWith(RobolectricTestRunner.class)
public class XhLoginActivityTest {

    /** The map data download that the sign-in starts ends here, not in the next test's setup. */
    @After
    public void settle() {
        cn.dradavo.mapzone.activity.Home.settle();
    }

    /** Signs in on the login page as the user does and waits for the page the program opens next (null if none). */
    public static Intent signIn(String phone, String password) throws Exception {
        StartApp.grantAll();
        StartApp.bindServices();
        // an earlier test's map home leaves the home's state keeper on the process's event bus: the main page registers it anew
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
        XhLoginActivity login = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_user_phone_num)).setText(phone);
        ((EditText) login.findViewById(R.id.login_edit_user_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (login.findViewById(R.id.login_btn).isEnabled() && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) return null;
            Thread.sleep(50);
        }
        return null;
    }

    /** The texts a view shows, one after another. */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** A tap as a user makes it: the view is shown with a size and shows its label (a text in it, or its picture described by the label). */
    public static void tap(View view, String label) {
        assertTrue(label + " is not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(label + " has no label", texts(view).contains(label) || view instanceof android.widget.ImageView
                && ((android.widget.ImageView) view).getDrawable() != null && label.contentEquals(view.getContentDescription()));
        // the page dragged to the view first, as a user brings it into sight
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        assertUncovered(view, label);
        view.performClick();
    }

    /** No other control lies over the middle of the view: the topmost clickable view there is it, in it, or holds it. */
    public static void assertUncovered(View view, String label) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View top = controlAt(view.getRootView(), view, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        assertTrue(label + " lies under " + top, top == null || top == view || holds(top, view) || holds(view, top));
    }

    private static boolean holds(View outer, View inner) {
        for (Object p = inner.getParent(); p instanceof View; p = ((View) p).getParent()) if (p == outer) return true;
        return false;
    }

    /** The topmost clickable view at a window point, in drawing order; the target itself ends the search. */
    private static View controlAt(View view, View target, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view == target) return view;
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = controlAt(((ViewGroup) view).getChildAt(i), target, x, y);
            if (found != null) return found;
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    /** Opens the main page the sign-in started, with what the start leaves for a home (Home.prepare). */
    public static XHMainActivity open(Intent started) throws Exception {
        cn.dradavo.mapzone.activity.Home.prepare();
        return Robolectric.buildActivity(XHMainActivity.class, started).setup().visible().get();
    }

    /** The home's page state is one per application and outlives a test's page (closing the page ends the program). */
    @org.junit.After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    public static StubServer serverWithUser(String phone, String password, String... functions) throws Exception {
        StubServer server = ServerSetup.start();
        JsonObject info = new JsonObject();
        info.addProperty("real_name", "巡护员甲");
        for (String field : new String[]{"user_department", "sos_sms_phone", "sos_call_phone", "sex", "education", "nation", "maritalStatus", "position"}) {
            info.addProperty(field, "");
        }
        info.addProperty("org_id", "o1");
        info.addProperty("org_bh", "530101");
        info.addProperty("org_name", "林场");
        info.addProperty("layer_version", "0");
        info.addProperty("business_version", "FIRE:1");
        if (functions.length > 0) info.addProperty("func_arg_authority", functions[0]);
        if (functions.length > 1) info.addProperty("enable_trtccalling", functions[1]);
        server.patrol.addUser(phone, password, info);
        server.patrol.addTemplate("FIRE", "{\"key\":\"FIRE\",\"name\":\"火情\",\"icon\":\"" + server.url() + "/patrol/businessIco/fire.png\",\"historyview\":{\"item\":\"PLACE\"},"
                + "\"editview\":{\"form_id\":\"fire\",\"fields\":[{\"name\":\"PLACE\",\"alias\":\"地点\"}]}}");
        server.patrol.addIcon("fire.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return server;
    }

    @Test
    public void signsInAndOpensTheMainPage() throws Exception {
        serverWithUser("13800000011", "secret");
        Intent next = signIn("13800000011", "secret");
        assertNotNull(next);
        assertEquals(XHMainActivity.class.getName(), next.getComponent().getClassName());
        XHMainActivity main = open(next);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.widget.TabWidget bar = main.tabHost.getTabWidget();
        String shown = texts(bar);
        assertTrue(shown, shown.contains("地图") && shown.contains("通信录") && shown.contains("我的") && shown.contains("任务"));
        // the map tab leaves the map uncovered above the tab bar
        assertEquals(View.GONE, main.findViewById(R.id.realtabcontent).getVisibility());
        assertTrue(main.tabHost.getHeight() < main.getWindow().getDecorView().getHeight() / 4);
        bar.getChildTabViewAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View content = main.findViewById(R.id.realtabcontent);
        assertTrue(content.getHeight() > 0 && texts(content).contains("巡护员甲"));
        bar.getChildTabViewAt(2).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof com.zallabex.zmnmodule.activity.k2.AddPopupWindow);
    }

    /** From the main page's tabs: the contacts tab lists the signed-in user's team from the patrol server. */
    @Test
    public void contactsTabListsTheTeam() throws Exception {
        StubServer server = serverWithUser("13800000013", "secret");
        // the stand-in serves every test of the run: an own org code keeps this team apart from the other tests' users
        MainPageFunctionsTest.addUser(server, "13800000013", "巡护员甲", "530113", "林场", "");
        MainPageFunctionsTest.addUser(server, "13800000014", "巡护员乙", "530113", "林场", "护林员");
        XHMainActivity main = open(signIn("13800000013", "secret"));
        main.tabHost.setCurrentTabByTag("通信录");
        for (int i = 0; i < 60 && !texts(main.findViewById(R.id.realtabcontent)).contains("巡护员乙"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("巡护员乙"));
    }

    /** Patrol by phone from the map tab: start with GNSS on shows the patrol bar while fixes arrive; a confirmed stop ends it. */
    @Test
    public void patrolByPhoneStartsAndStops() throws Exception {
        // The patrol server sets the shortest patrol that counts (60 s unless it says otherwise) and how often the live
        // position goes out (10 min unless it says otherwise; the run's earlier patrols may have sent theirs within that).
        StubServer server = serverWithUser("13800000015", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1,\"sendPositionIntervalSecond\":1}}");
        XHMainActivity main = open(signIn("13800000015", "secret"));
        main.tabHost.setCurrentTabByTag("地图");
        tapMapKeys(main);
        int positions = server.patrol.records("sendUserPosition.do").size();
        // while patrolling, the live position reaches the patrol server
        patrol(main, () -> assertTrue(server.patrol.records("sendUserPosition.do").size() > positions));
        for (int i = 0; i < 60 && server.patrol.records("uploadTrack.do").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.xh_map_start_track_rl).getVisibility());
        assertFalse(server.patrol.records("uploadTrack.do").isEmpty());
    }

    /** Starts a patrol from the map tab with GNSS on, feeds fixes for over 2 s, runs beforeStop and confirms the stop. */
    public static void patrol(XHMainActivity main, Runnable beforeStop) throws Exception {
        android.location.LocationManager locations = (android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        main.tabHost.setCurrentTabByTag("地图");
        tap(main.findViewById(R.id.xh_map_start_track_img), "开始巡护");
        // As the system does, the track service the start asked for runs; the patrol then lasts over 2 s.
        org.robolectric.android.controller.ServiceController<cn.dradavo.mapzone.service.TrackService> service = Robolectric.buildService(
                cn.dradavo.mapzone.service.TrackService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Thread.sleep(2500);
        long first = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(25.04 + i * 0.001);
            fix.setLongitude(102.71);
            fix.setAccuracy(3);
            fix.setTime(first + i * 5000L);
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_map_stop_track_status_child_ll).getVisibility());
        beforeStop.run();
        tap(main.findViewById(R.id.main_map_stop_track_btn_rl), "结束");
        cn.dradavo.mapzone.activity.Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认").performClick();
        // the stop closes the track service (closeTrackService); as the system does, it ends
        service.destroy();
    }

    /** The map tab's keys where a user sees them, each doing its own: 点查 turns the point query on, + and - zoom in and back out. */
    static void tapMapKeys(XHMainActivity main) {
        View query = main.findViewById(R.id.querybypoint_main);
        tap(query, "点查");
        assertEquals("开", query.getTag());
        double scale = main.getMapControl().getMapScale();
        tap(main.findViewById(R.id.zoom_in_main_activity), "+");
        assertTrue(main.getMapControl().getMapScale() < scale);
        tap(main.findViewById(R.id.zoom_out_main_activity), "-");
        assertEquals(scale, main.getMapControl().getMapScale(), scale / 1e6);
    }

    /** The map tab's GNSS status follows the receiver's satellites: 9 used, then 2 of the 9, shown as the count and its signal icon. */
    @Test
    public void mapTabGnssStatusFollowsTheSatellitesUsed() throws Exception {
        serverWithUser("13800000018", "secret");
        XHMainActivity main = open(signIn("13800000018", "secret"));
        android.location.LocationManager locations = (android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        TextView count = main.findViewById(R.id.tv_main_map_gps_satellite_count);
        for (int used : new int[]{9, 2}) {
            android.location.GnssStatus.Builder status = new android.location.GnssStatus.Builder();
            for (int i = 1; i <= 9; i++) status.addSatellite(android.location.GnssStatus.CONSTELLATION_BEIDOU, i, 38f, 40f, 40f * i, true, true, i <= used, false, 0f, false, 0f);
            shadowOf(locations).simulateGnssStatus(status.build());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.valueOf(used), count.getText().toString());
            assertEquals(used == 9 ? R.drawable.wifi_5 : R.drawable.wifi_3,
                    shadowOf(((android.widget.ImageView) main.findViewById(R.id.img_main_map_gps_satellite)).getDrawable()).getCreatedFromResId());
        }
    }

    /** Profile: the "我的" tab shows the signed-in user; the profile page saves the changes to the patrol server. */
    @Test
    public void myTabShowsTheUser() throws Exception {
        StubServer server = serverWithUser("13800000016", "secret");
        XHMainActivity main = open(signIn("13800000016", "secret"));
        main.tabHost.setCurrentTabByTag("我的");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("巡护员甲"));
        tap(main.findViewById(R.id.xh_setting_user_info), "个人信息");
        XhUserInformation profile = Robolectric.buildActivity(XhUserInformation.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) profile.findViewById(R.id.xh_user_name)).setText("巡护员丙");
        ((EditText) profile.findViewById(R.id.xh_user_emergencyContactPhone)).setText("13900000000");
        int before = server.patrol.records("updateLoginUserInfo.do").size(); // the stand-in serves every test of the run
        profile.findViewById(R.id.xh_user_submit_btn).performClick();
        for (int i = 0; i < 60 && server.patrol.records("updateLoginUserInfo.do").size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        java.util.List<JsonObject> updates = server.patrol.records("updateLoginUserInfo.do");
        JsonObject saved = updates.get(updates.size() - 1);
        assertEquals("巡护员丙", saved.get("name").getAsString());
        assertEquals("13900000000", saved.get("emergencyContactPhone").getAsString());
        // a spinner left on its prompt is sent as collectInput keeps it, not as the prompt's text
        assertEquals("null", saved.get("sex").getAsString());
    }

    /** Events: the 信息 tab lists the event templates the sign-in synced from the patrol server. */
    @Test
    public void infoTabListsTheSyncedEventTemplates() throws Exception {
        serverWithUser("13800000017", "secret");
        XHMainActivity main = open(signIn("13800000017", "secret"));
        main.tabHost.setCurrentTabByTag("信息");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("火情"));
    }

    @Test
    public void wrongPasswordStaysWithTheMessage() throws Exception {
        serverWithUser("13800000012", "secret");
        assertNull(signIn("13800000012", "wrong"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("账号或密码错误!"));
    }
}
