package com.zallabex.zmnmodule.activity;

import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.open;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.serverWithUser;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.signIn;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PatrolCardPeer card = new PatrolCardPeer();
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
        main.findViewById(R.id.xh_pattern_setting_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.img_patrol_card).performClick();
        popup.getContentView().findViewById(R.id.notarize_btn).performClick();
        idle(500);
    }

    /** Opens "我的巡护卡" and binds the card by the code typed in the bind dialog. */
    static XhCardActivity bindByTypedCode(XHMainActivity main, String code) {
        main.findViewById(R.id.xh_my_card).performClick();
        XhCardActivity cards = Robolectric.buildActivity(XhCardActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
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

    @org.junit.After
    public void releaseHomeState() {
        new XhLoginActivityTest().releaseHomeState();
    }

    /** Job 1: card mode, bind by typed code; the card screen and the map's status read the card's state; unbind. */
    @Test
    public void bindsACardAndReadsItsState() throws Exception {
        serverWithUser("13800000031", "secret");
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

        cards.findViewById(R.id.ll_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertEquals("未绑定", ((TextView) cards.findViewById(R.id.tv_bluetooth_state)).getText().toString());
        assertEquals("", CardBindingState.getInstance().getBluetoothMac(cards));
    }

    /** Job 2: a card patrol starts on the card, its points arrive through PatrolCallback; the stop syncs the card's track, clears the card and ends its patrol. */
    @Test
    public void patrolsByCard() throws Exception {
        serverWithUser("13800000032", "secret", "{\"arguments\":{\"trackDemandTimeSecond\":1}}");
        PatrolCardPeer card = cardInReach(MAC);
        XHMainActivity main = open(signIn("13800000032", "secret"));
        chooseCardMode(main);
        bindByTypedCode(main, CODE);
        card.fix(25.04, 102.71);
        main.tabHost.setCurrentTabByTag("地图");
        idle(500);
        main.findViewById(R.id.xh_map_start_track_img).performClick();
        idle(1000);
        assertTrue(card.patrolling());
        // As the system does, the track service the start asked for runs.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getBooleanExtra("isStartTrackCardsService", false)) started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
        Thread.sleep(1500);
        for (int i = 1; i <= 12; i++) {
            card.fix(25.04 + i * 0.0005, 102.71);
            idle(3000);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_map_stop_track_status_child_ll).getVisibility());
        assertEquals(12, card.storedPoints());

        main.findViewById(R.id.main_map_stop_track_btn_rl).performClick();
        XhLoginActivityTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        idle(3000);
        assertFalse(card.patrolling());
        assertEquals(0, card.storedPoints());
        assertEquals(View.VISIBLE, main.findViewById(R.id.xh_map_start_track_rl).getVisibility());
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

        ota.findViewById(R.id.download_update).performClick();
        Robolectric.buildActivity(OtaProcessActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible();
        waitFor(() -> card.firmware().length > 0);
        org.junit.Assert.assertArrayEquals(firmware, card.firmware());
    }
}
