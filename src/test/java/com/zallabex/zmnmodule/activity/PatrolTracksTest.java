package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.service.MyJobService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** A patrol stopped while the server can't be reached stays pending: the job service's round or the track list uploads it. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTracksTest {

    @After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
        // the server is reachable again for the run's next tests
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
    }

    /** Lets the main looper (200 ms a step) and the program's threads run until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Clicks the row (the nearest ancestor that listens for clicks) of the text shown. */
    static boolean clickRow(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            for (android.view.View row = view; row != null; row = row.getParent() instanceof android.view.View ? (android.view.View) row.getParent() : null) {
                if (row.hasOnClickListeners()) return row.performClick();
            }
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (clickRow(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Tracks the signed-in user has sent the stand-in so far (it serves every test of the run). */
    private static int uploads(StubServer server) {
        String me = com.zallabex.zmnmodule.login2.UserSession.getInstance().getUser().getUser_id();
        return (int) server.patrol.records("uploadTrack.do").stream().filter(sent -> me.equals(sent.get("user_id").getAsString())).count();
    }

    /** Signs in and patrols; the stop finds the server unreachable, so the track stays pending. */
    private static XHMainActivity pendingPatrol(StubServer server, String phone) throws Exception {
        XHMainActivity main = XhLoginActivityTest.open(XhLoginActivityTest.signIn(phone, "secret"));
        int before = uploads(server);
        // the phone loses its network (a request still answering can't bring it back before the stop)
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = network.getActiveNetworkInfo();
        XhLoginActivityTest.patrol(main, () -> {
            shadowOf(network).setActiveNetworkInfo(null);
            NetworkMonitor.getInstance().setConnected(false);
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before, uploads(server));
        shadowOf(network).setActiveNetworkInfo(active);
        return main;
    }

    @Test
    public void jobRoundSendsTheHeartbeatFetchesNoticesAndUploadsPendingTracks() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000341", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1}}");
        server.patrol.addNotice("13900000341", "今日防火巡查", "林场", 2);
        // the run's earlier users have gone (a logout restarts the notice interval)
        com.zallabex.zmnmodule.service.NoticeLoop.stop();
        pendingPatrol(server, "13900000341");
        int pending = uploads(server), beats = server.patrol.records("heartBeat.do").size();
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // the first round finds the server again, the next uploads
        for (int round = 0; round < 3 && uploads(server) == pending; round++) {
            job.onStartJob(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            waitFor(() -> uploads(server) > pending);
        }
        assertTrue(uploads(server) > pending);
        assertTrue(server.patrol.records("heartBeat.do").size() > beats);
        waitFor(() -> !DatabaseManager.getInstance().getConfigDao().queryAll().isEmpty());
        boolean noticed = false;
        for (XhNotice notice : DatabaseManager.getInstance().getConfigDao().queryAll()) noticed |= "今日防火巡查".equals(notice.getMsg_content());
        assertTrue(noticed);

        // The next start's track check (TrackChecker) finds the uploaded track on the server
        // (track/page) by its id; the local one has grown since, so it is sent again (track/modify).
        int modified = server.patrol.records("modify").size();
        android.content.ContentValues grown = new android.content.ContentValues();
        grown.put("distance", 2000);
        TrackManager.getInstance().getDatabase().updateTable("track", grown, "user_phone_num = ?", new String[]{"13900000341"});
        XhLoginActivityTest.open(XhLoginActivityTest.signIn("13900000341", "secret"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitFor(() -> server.patrol.records("modify").size() > modified);
        assertEquals(modified + 1, server.patrol.records("modify").size());
    }

    @Test
    public void trackListShowsOnTheMapAndReuploads() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000342", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1}}");
        XHMainActivity main = pendingPatrol(server, "13900000342");
        int pending = uploads(server);
        // from the 信息 tab's 我的轨迹
        main.tabHost.setCurrentTabByTag("信息");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(clickRow(main.findViewById(R.id.realtabcontent), "我的轨迹"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XhListTrackActivity.class.getName(), started.getComponent().getClassName());
        XhListTrackActivity list = Robolectric.buildActivity(XhListTrackActivity.class, started).setup().visible().get();
        ExpandableListView tracks = list.getExpandableListView();
        shadowOf(tracks).populateItems();
        String shown = XhLoginActivityTest.texts(tracks);
        assertTrue(shown, shown.contains("总里程"));
        android.view.View row = null;
        for (int i = 0; i < tracks.getChildCount(); i++) {
            if (XhLoginActivityTest.texts(tracks.getChildAt(i)).contains("总里程")) row = tracks.getChildAt(i);
        }

        // the server is reachable again
        NetworkMonitor.getInstance().setConnected(true);
        row.findViewById(R.id.time_line_item_upload).performClick();
        waitFor(() -> uploads(server) > pending);
        assertEquals(pending + 1, uploads(server));

        row.findViewById(R.id.time_line_list_item_business_layout).performClick();
        Intent onMap = shadowOf(list).getNextStartedActivity();
        assertEquals("LOCATION_TRACK", onMap.getAction());
        // the main page (one task) gets it as a new intent and shows the track's page
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, onMap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(XhLoginActivityTest.texts(main.getWindow().getDecorView()).contains("轨迹详情"));
        // centred on the track's first kept point
        assertEquals(25.042, main.getMapControl().getGeoMap().getCenter().getY(), 0.0021);
    }

    /** On a phone set to a language that writes decimals with a comma (German), a patrol keeps the fixes and uploads its track. */
    @Test
    public void patrolOnACommaDecimalPhoneUploadsTheTrack() throws Exception {
        java.util.Locale given = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            StubServer server = XhLoginActivityTest.serverWithUser("13900000343", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1}}");
            XHMainActivity main = XhLoginActivityTest.open(XhLoginActivityTest.signIn("13900000343", "secret"));
            int before = uploads(server);
            XhLoginActivityTest.patrol(main, () -> { });
            waitFor(() -> uploads(server) > before);
            assertEquals(before + 1, uploads(server));
            assertEquals(102.71, com.zallabex.zmnmodule.manager.session.LocationCache.getInstance().getLongitude(), 1e-9);
        } finally {
            java.util.Locale.setDefault(given);
        }
    }
}
