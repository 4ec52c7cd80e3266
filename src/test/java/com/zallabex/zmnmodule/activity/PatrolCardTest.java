package com.zallabex.zmnmodule.activity;

import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.open;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.serverWithUser;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.signIn;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.manager.session.TrackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.dradavo.mapzone.service.TrackService;

import stubs.card.PatrolCardPeer;
import stubs.server.StubServer;

/** The patrol card over Bluetooth LE, from the signed-in patrol user's main page. */
@RunWith(RobolectricTestRunner.class)
public class PatrolCardTest {
    static final String CODE = "A4C138112233", MAC = "A4:C1:38:11:22:33";

    /** The card in reach: when the app connects to its address, Robolectric's Bluetooth shadows hand the link to the card stand-in. */
    static PatrolCardPeer cardInReach(String mac) {
        return cardInReach(mac, new PatrolCardPeer());
    }

    static PatrolCardPeer cardInReach(String mac, PatrolCardPeer card) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.setGattCallback(card.attach(gatt, link.getGattCallback()));
            for (BluetoothGattService service : card.services()) {
                link.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) link.allowCharacteristicNotification(c);
            }
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(mac));
        });
        return card;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the program's threads run until the condition holds (at most 10 s). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
    }

    /** Chooses card patrol in the "我的" tab's patrol mode popup. */
    static void chooseCardMode(XHMainActivity main) {
        main.tabHost.setCurrentTabByTag("我的");
        idle(500);
        XhLoginActivityTest.tap(main.findViewById(R.id.xh_pattern_setting_layout), "巡护模式");
        idle(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.img_patrol_card).performClick();
        XhLoginActivityTest.tap(popup.getContentView().findViewById(R.id.notarize_btn), "确定");
        idle(500);
    }

    /** Opens "我的巡护卡" and binds the card by the code typed in the bind dialog. */
    static XhCardActivity bindByTypedCode(XHMainActivity main, String code) {
        View row = main.findViewById(R.id.xh_my_card);
        XhLoginActivityTest.tap(row, "我的巡护卡");
        XhCardActivity cards = Robolectric.buildActivity(XhCardActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        return bind(cards, code);
    }

    /** Types the code into the card screen's bind dialog and binds. */
    static XhCardActivity bind(XhCardActivity cards, String code) {
        cards.findViewById(R.id.ll_bind).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_mac)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        return cards;
    }

    /** The card singletons outlive a test's application. */
    @Before
    public void forgetTheCard() {
        PatrolCardModel.getInstance().stopScan();
        CardBindingState.getInstance().setCallback(null);
        CardBindingState.getInstance().setCardNumber("");
    }

    /** The patrol mode is a kept setting of the process-wide settings: later tests patrol by phone again. */
    @org.junit.After
    public void releaseHomeState() throws Exception {
        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().setTrackSettingPattern(0);
        // The process's one server offers no card firmware again: a card's version check still under way would tell later tests' cards to upgrade.
        StubServer.start().update.withdraw("patrolcard");
        // The firmware page's progress ring runs on its own thread after the test: it ends here.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(OtaProcessActivity.class.getName()))) thread.interrupt();
        });
        new XhLoginActivityTest().releaseHomeState();
    }

    /** Job 1: card mode, bind by typed code; the card screen and the map's status read the card's state; unbind; bind by scanned code. */
    @Test
    public void bindsACardAndReadsItsState() throws Exception {
        StubServer server = serverWithUser("13800000031", "secret");
        PatrolCardPeer card = cardInReach(MAC);
        card.battery = 76;
        XHMainActivity main = open(signIn("13800000031", "secret"));
        chooseCardMode(main);
        assertEquals(1, TrackManager.getInstance().getTrackSettingPattern());
        XhCardActivity cards = bindByTypedCode(main, CODE.toLowerCase());
        assertEquals("已连接", ((TextView) cards.findViewById(R.id.tv_bluetooth_state)).getText().toString());
        assertEquals(CODE, ((TextView) cards.findViewById(R.id.bluetooth_info)).getText().toString());
        assertEquals(card.version, ((TextView) cards.findViewById(R.id.version_text)).getText().toString());
        String status = texts(main.findViewById(R.id.ll_main_map_bluetooth));
        assertTrue(status, status.contains("电量:76%") && status.contains("剩余存储:100%"));
        // The card's manual, from the help pages' server.
        server.patrol.addPage("patrolCardManuals.html", "<html><body>巡护卡使用说明</body></html>");
        cards.findViewById(R.id.ll_instructions).performClick();
        MySettingScreensTest.assertLoadsPage(Robolectric.buildActivity(CardExplainActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get(),
                server.url() + "/manuals/patrolCardManuals.html", "巡护卡使用说明");

        cards.findViewById(R.id.ll_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertEquals("未绑定", ((TextView) cards.findViewById(R.id.tv_bluetooth_state)).getText().toString());
        assertEquals("", CardBindingState.getInstance().getBluetoothMac(cards));

        // Bound again from the scanner (the title bar's 扫一扫 opens it too): its code fills the bind dialog.
        XhLoginActivityTest.tap(cards.findMenuView(""), "扫一扫");
        assertEquals(yangxixi.zxinglib.CaptureActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        cards.findViewById(R.id.ll_scan_code).performClick();
        shadowOf(cards).receiveResult(shadowOf(cards).getNextStartedActivity(), 200, new Intent().putExtra("codedContent", "SN01" + CODE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals(MAC, CardBindingState.getInstance().getBluetoothMac(cards));
        assertEquals("已连接", ((TextView) cards.findViewById(R.id.tv_bluetooth_state)).getText().toString());
    }

    /** Job 2: a card patrol starts on the card, its points arrive through PatrolCallback; the stop syncs the card's track into the track table, uploads it, clears the card and ends its patrol. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the panel's text measured as drawn
    public void patrolsByCard() throws Exception {
        StubServer server = serverWithUser("13800000032", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1}}");
        PatrolCardPeer card = cardInReach(MAC);
        XHMainActivity main = open(signIn("13800000032", "secret"));
        chooseCardMode(main);
        bindByTypedCode(main, CODE);
        card.fix(25.04, 102.71);
        main.tabHost.setCurrentTabByTag("地图");
        idle(500);
        // the card panel, its rows shown, leaves the map's keys free
        XhLoginActivityTest.tap(main.findViewById(R.id.iv_bluetooth_connect_state), "连接");
        idle(100);
        XhLoginActivityTest.assertUncovered(main.findViewById(cn.dradavo.mapzone.R.id.kuaijietuceng), "图层");
        XhLoginActivityTest.tapMapKeys(main);
        XhLoginActivityTest.tap(main.findViewById(R.id.xh_map_start_track_img), "开始巡护");
        idle(1000);
        assertTrue(card.patrolling());
        // As the system does, the track service the start asked for runs.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getBooleanExtra("isStartTrackCardsService", false)) started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
        Thread.sleep(1500);
        // Five minutes into the patrol with no position from the card, the satellite dialog offers the card's location help.
        idle(300_000);
        server.patrol.addPage("patrolCardProblem.html", "<html><body>巡护卡定位</body></html>");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("长时间未能搜索到卫星信号"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MySettingScreensTest.assertLoadsPage(Robolectric.buildActivity(CardExplainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(),
                server.url() + "/manuals/patrolCardProblem.html", "巡护卡定位");
        for (int i = 1; i <= 12; i++) {
            card.fix(25.04 + i * 0.0005, 102.71);
            idle(3000);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_map_stop_track_status_child_ll).getVisibility());
        assertEquals(12, card.storedPoints());
        String position = ((TextView) main.findViewById(R.id.tv_location_gps)).getText().toString();
        assertTrue(position, position.startsWith("纬度:25°") && position.contains(",经度:102°"));

        XhLoginActivityTest.tap(main.findViewById(R.id.main_map_stop_track_btn_rl), "结束");
        cn.dradavo.mapzone.activity.Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认").performClick();
        idle(3000);
        assertFalse(card.patrolling());
        assertEquals(0, card.storedPoints());
        assertEquals(View.VISIBLE, main.findViewById(R.id.xh_map_start_track_rl).getVisibility());
        // The synced points are uploaded to the patrol handler, and the card's track is in the track table.
        String user = cn.dradavo.mapzoneloginmodule.LoginSet.userLogin.getLoginInfo().getUserID();
        waitFor(() -> server.patrol.cardTrackPoints(user).size() > 0);
        assertEquals(12, server.patrol.cardTrackPoints(user).size());
        // The card's track: a row of the card's address that holds the synced points, ended.
        android.database.Cursor track = TrackManager.getInstance().getDatabase().getDatabase().rawQuery(
                "select t.endTime, count(*) from track t join trackPoint p on p.track_create_time = t.track_create_time"
                        + " where t.track_type = 1 and t.mac_address = ? group by t.track_create_time", new String[]{MAC});
        assertTrue(track.moveToFirst());
        assertEquals(12, track.getInt(1));
        assertFalse(track.getString(0).isEmpty());
        assertFalse(track.moveToNext());
        track.close();
    }

    /** Job 3: the firmware screen finds a newer version on the server; the upgrade downloads it and writes it to the card, which checks its SHA-256. */
    @Test
    public void upgradesTheCardFirmware() throws Exception {
        StubServer server = serverWithUser("13800000033", "secret");
        byte[] firmware = new byte[10000];
        new java.util.Random(7).nextBytes(firmware);
        server.update.publish("patrolcard", 102, "V1.0.2", "", firmware);
        PatrolCardPeer card = cardInReach(MAC);
        XHMainActivity main = open(signIn("13800000033", "secret"));
        chooseCardMode(main);
        XhCardActivity cards = bindByTypedCode(main, CODE);
        cards.findViewById(R.id.ll_firmware_update).performClick();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        TextView found = ota.findViewById(R.id.is_new_version);
        waitFor(() -> found.getText().length() > 0);
        assertEquals("发现新版本!", found.getText().toString());
        assertEquals("剩余电量大于30%", ((TextView) ota.findViewById(R.id.electric_quantity)).getText().toString());
        server.patrol.addPage("versiondescribe.html", "<html><body>V1.0.2 更新说明</body></html>");
        ota.findViewById(R.id.check_log).performClick();
        MySettingScreensTest.assertLoadsPage(Robolectric.buildActivity(OtaLogActivity.class, shadowOf(ota).getNextStartedActivity()).setup().get(),
                server.url() + "/lht/upload_log/versiondescribe.html", "V1.0.2 更新说明");

        ota.findViewById(R.id.download_update).performClick();
        OtaProcessActivity process = Robolectric.buildActivity(OtaProcessActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        waitFor(() -> card.firmware().length > 0);
        org.junit.Assert.assertArrayEquals(firmware, card.firmware());
        // the ring draws no text of its own: the page's progress_text is the one text in it
        android.graphics.Canvas ring = new android.graphics.Canvas();
        process.findViewById(R.id.circle_progress).draw(ring);
        assertEquals(0, shadowOf(ring).getTextHistoryCount());
    }

    /** Job 3 over a link that loses a chunk once: the card's bitmap shows it missing, the upgrade sends it again and the card installs the whole image. */
    @Test
    public void upgradeSendsAgainAChunkTheCardMissed() throws Exception {
        StubServer server = cn.dradavo.mapzone.ServerSetup.start();
        byte[] firmware = new byte[10000];
        new java.util.Random(7).nextBytes(firmware);
        server.update.publish("patrolcard", 102, "V1.0.2", "", firmware);
        PatrolCardPeer card = cardInReach(MAC, new PatrolCardPeer() {
            android.bluetooth.BluetoothGattCallback app;
            boolean lost;

            @Override
            public android.bluetooth.BluetoothGattCallback attach(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCallback app) {
                this.app = app;
                return super.attach(gatt, app);
            }

            @Override
            public void onCharacteristicWrite(android.bluetooth.BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] sent = c.getValue().clone();
                // the first page's ninth chunk: the write completes, the card never gets it
                if (!lost && c.getUuid().toString().startsWith("00007001") && sent[0] == 8) {
                    lost = true;
                    new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(g, c, status));
                    return;
                }
                super.onCharacteristicWrite(g, c, status);
            }
        });
        XhCardActivity cards = bind(Robolectric.buildActivity(XhCardActivity.class).setup().visible().get(), CODE);
        cards.findViewById(R.id.ll_firmware_update).performClick();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        waitFor(() -> ota.findViewById(R.id.download_update).isShown() && ((TextView) ota.findViewById(R.id.electric_quantity)).getText().length() > 0);
        ota.findViewById(R.id.download_update).performClick();
        Robolectric.buildActivity(OtaProcessActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible();
        waitFor(() -> card.firmware().length > 0);
        org.junit.Assert.assertArrayEquals(firmware, card.firmware());
    }

    /** A closed firmware page hears no more of the card: a later upgrade reply leaves it as it was. */
    @Test
    public void closedFirmwarePageHearsNoMoreOfTheCard() throws Exception {
        cn.dradavo.mapzone.ServerSetup.start();
        PatrolCardPeer card = cardInReach(MAC);
        bind(Robolectric.buildActivity(XhCardActivity.class).setup().visible().get(), CODE);
        org.robolectric.android.controller.ActivityController<OtaProcessActivity> page = Robolectric.buildActivity(OtaProcessActivity.class).setup().visible();
        TextView step = page.get().findViewById(R.id.upgrade_ing);
        waitFor(() -> "升级失败".contentEquals(((TextView) page.get().findViewById(R.id.progress_text)).getText()));
        page.pause().stop().destroy();
        card.notify("7000", new byte[]{6, 0});
        idle(500);
        assertEquals("3", step.getText().toString());
    }

    /** The card screen's 获取日志 waits for the card's log, then its wait dialog goes. */
    @Test
    public void cardLogEndsTheWait() throws Exception {
        PatrolCardPeer card = cardInReach(MAC);
        card.pressPatrolKey();
        XhCardActivity cards = bind(Robolectric.buildActivity(XhCardActivity.class).setup().visible().get(), CODE);
        cards.findViewById(R.id.ll_get_log).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 4: the team list binds a member's card by phone, TrackSyncActivity pulls its track and uploads it, the member is deleted; the card settings change the work type. */
    @Test
    public void teamCardsSyncAMembersCard() throws Exception {
        StubServer server = serverWithUser("13800000034", "secret");
        JsonObject member = new JsonObject();
        member.addProperty("user_id", "m35");
        member.addProperty("real_name", "巡护员乙");
        member.addProperty("org_name", "林场");
        server.patrol.addUser("13800000035", "other", member);
        PatrolCardPeer card = cardInReach(MAC);
        card.pressPatrolKey();
        for (int i = 0; i < 120; i++) card.fix(25.04 + i * 0.0001, 102.71);
        card.pressPatrolKey();
        XHMainActivity main = open(signIn("13800000034", "secret"));
        main.tabHost.setCurrentTabByTag("我的");
        idle(500);
        main.findViewById(R.id.xh_team_card).performClick();
        TeamTrackCardActivity team = Robolectric.buildActivity(TeamTrackCardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        idle(500);
        // The scanner hands back the card's code; the bind dialog takes the member's phone.
        team.findViewById(R.id.add_card_btn).performClick();
        shadowOf(team).receiveResult(shadowOf(team).getNextStartedActivity(), 200, new Intent().putExtra("codedContent", CODE));
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) bind.findViewById(R.id.edit_phone)).setText("13800000035");
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(team).getNextStartedActivity()) != null);
        TrackSyncActivity sync = Robolectric.buildActivity(TrackSyncActivity.class, next[0]).setup().visible().get();
        waitFor(() -> "连接成功".contentEquals(((TextView) sync.findViewById(R.id.link_mac_state)).getText()));
        sync.findViewById(R.id.sync_track_btn).performClick();
        waitFor(() -> server.patrol.cardTrackPoints("m35").size() > 0 && card.storedPoints() == 0);
        assertEquals(120, server.patrol.cardTrackPoints("m35").size());
        assertEquals(0, card.storedPoints());

        // Back on the team list, opened again: the member is listed and deleted.
        TeamTrackCardActivity again = Robolectric.buildActivity(TeamTrackCardActivity.class).setup().visible().get();
        View list = again.findViewById(R.id.rv);
        waitFor(() -> texts(list).contains("巡护员乙"));
        assertTrue(texts(list), texts(list).contains("巡护员乙"));
        ((android.view.ViewGroup) list).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(list).contains("巡护员乙"));
        assertFalse(texts(list), texts(list).contains("巡护员乙"));

        TrackCardSettingActivity settings = Robolectric.buildActivity(TrackCardSettingActivity.class).setup().visible().get();
        TextView interval = settings.findViewById(R.id.interval_time);
        waitFor(() -> "3".contentEquals(interval.getText()));
        settings.findViewById(R.id.walk_tv).performClick();
        waitFor(() -> "6".contentEquals(interval.getText()));
        assertEquals("6", interval.getText().toString());
    }

    /** Refusals: with no card bound the card screen refuses logs, unbinding and firmware; a code that is short or no MAC is not bound; a card at 20% battery gets no firmware. */
    @Test
    public void refusesWithoutACardABadCodeOrLowBattery() throws Exception {
        cn.dradavo.mapzone.ServerSetup.start();
        PatrolCardPeer card = cardInReach(MAC);
        XhCardActivity cards = Robolectric.buildActivity(XhCardActivity.class).setup().visible().get();
        TextView state = cards.findViewById(R.id.tv_bluetooth_state);
        assertEquals("未绑定", state.getText().toString());
        cards.findViewById(R.id.ll_get_log).performClick();
        assertEquals("未连接巡护卡", texts(ShadowToast.getLatestToast().getView()));
        cards.findViewById(R.id.ll_unbind).performClick();
        assertEquals("未绑定巡护卡", texts(ShadowToast.getLatestToast().getView()));
        cards.findViewById(R.id.ll_firmware_update).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("检测到您未连接到巡护卡"));
        for (String bad : new String[]{"A4C1381122", "ZZC138112233"}) {
            bind(cards, bad);
            assertEquals("绑定失败!", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).getText().toString());
            assertEquals("", CardBindingState.getInstance().getBluetoothMac(cards));
        }

        card.battery = 20;
        bind(cards, CODE);
        assertEquals("已连接", state.getText().toString());
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().visible().get();
        TextView battery = ota.findViewById(R.id.electric_quantity);
        waitFor(() -> battery.getText().length() > 0);
        assertEquals("剩余电量小于30%", battery.getText().toString());
        ota.findViewById(R.id.download_update).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("巡护卡电量小于30%"));
        assertNull(shadowOf(ota).getNextStartedActivity());
    }

    /** Frame parsing: a frame split over notifications is put together, a piece that starts no frame is dropped, the log's fragments give its entries. */
    @Test
    public void readsSplitFramesAndTheLog() throws Exception {
        PatrolCardPeer card = cardInReach(MAC);
        for (int i = 0; i < 10; i++) card.pressPatrolKey();
        XhCardActivity cards = bind(Robolectric.buildActivity(XhCardActivity.class).setup().visible().get(), CODE);
        java.util.List<Boolean> deleted = new java.util.ArrayList<>();
        java.util.List<String> log = new java.util.ArrayList<>();
        PatrolCardModel.getInstance().addListenerWithContext(new com.zallabex.zmnmodule.card.BluetoothEventAdapter() {
            @Override
            public void onConnected(boolean success) {
                deleted.add(success);
            }

            @Override
            public void onMessage(java.util.List<com.zallabex.zmnmodule.bluetooth2.CommandFrame> frames) {
                for (com.zallabex.zmnmodule.bluetooth2.CommandFrame frame : frames) log.add(frame.describe());
            }
        }, cards);
        byte[] frame = PatrolCardPeer.frame(0x07, new byte[]{0});
        card.notify("07", java.util.Arrays.copyOf(frame, 4));
        card.notify("07", java.util.Arrays.copyOfRange(frame, 4, frame.length));
        card.notify("07", new byte[]{0x01, 0x07, 0x01});
        card.notify("07", PatrolCardPeer.frame(0x07, new byte[]{1}));
        idle(500);
        assertEquals(java.util.Arrays.asList(true, false), deleted);

        PatrolCardModel.getInstance().isBluetoothEnabled();
        idle(500);
        assertEquals(12, log.size());
        assertTrue(log.toString(), log.get(0).startsWith("开机时间") && log.get(1).startsWith("开始巡护") && log.get(11).startsWith("蓝牙连接"));
    }
}
