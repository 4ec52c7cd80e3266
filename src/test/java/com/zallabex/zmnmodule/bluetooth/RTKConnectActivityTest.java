/*
 * Drives the RTK screen under Robolectric with native graphics. connect() opens the map home,
 * clears the RTK manager singleton, bonds one shadow Bluetooth device, picks it in the paired list
 * and connects, then hands the shadow GATT the stub receiver's service and notify characteristic
 * before reporting the connection. Each test pushes frames from the stub receiver through the GATT
 * callback and reads the map's centre, or draws the map into a bitmap and reads a pixel. After
 * each test, settle lets a loading project finish.
 */
package com.zallabex.zmnmodule.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.widget.ListView;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;

import app.geometry.GeoPoint;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.application.MapzoneApplication;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import stubs.device.RtkReceiver;

/** RTK: the RTK screen connects the bonded receiver; its position frames centre the map and are drawn there; broken frames are dropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RTKConnectActivityTest {
    /** A project still loading ends inside this test. */
    @org.junit.After
    public void settle() {
        Home.settle();
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own stub receiver and its
     * own GATT, link and map fields.
     */
    private final RtkReceiver receiver = new RtkReceiver(7, 2);
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt link;
    private MapControl map;

    /** The map home with a project, then the RTK screen connects the bonded receiver and shows its service. */
    private void connect() throws Exception {
        Home.open();
        map = MapzoneApplication.getInstance().getMapControl();
        // the manager is a process-wide singleton holding its layer of an earlier test's map
        java.lang.reflect.Field manager = RtkBluetoothManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        // Cleared before the screen is built, so nothing the screen creates reuses the earlier
        // instance.
        manager.set(null, null);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("RTK-7");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        RTKConnectActivity screen = Robolectric.buildActivity(RTKConnectActivity.class).setup().get();
        ListView paired = screen.findViewById(R.id.bluetooth_list);
        // The bonded set holds exactly one device, so row 0 is that device.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        screen.findViewById(R.id.bluetooth_connect).performClick();
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        link = shadowOf(gatt);
        // The service and the notification are set up before notifyConnection, so they are already
        // there when the connection is reported.
        link.addDiscoverableService(receiver.service);
        link.allowCharacteristicNotification(receiver.notify);
        link.notifyConnection(device.getAddress());
        // Runs the queued main-thread work so the status text has its connected value before it is
        // asserted.
        Home.idle();
        assertEquals("已连接设备00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.connect_name)).getText().toString());
        screen.findViewById(R.id.bluetooth_showtx).performClick();
        Home.idle();
    }

    /** The map's pixel at a map point. */
    private int pixelAt(GeoPoint point) {
        // Renders the whole map offscreen through its own viewport, converts the map point to
        // screen coordinates and truncates them to a pixel index.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap), map.getViewport());
        PointF screen = map.getViewport().geoToScreen(point);
        return bitmap.getPixel((int) screen.x, (int) screen.y);
    }

    @Test
    public void positionIsCentredAndDrawn() throws Exception {
        connect();
        GeoPoint centre = map.getCenter();
        // The target is the centre shifted by 50 and 30 pixels' worth of map units, so it is on
        // screen but away from the centre.
        double x = centre.getX() + map.getViewport().getResolution() * 50, y = centre.getY() - map.getViewport().getResolution() * 30;
        // The target must start white, so the non-white pixel later comes from drawing the
        // position, not from anything already on the map.
        assertEquals(Color.WHITE, pixelAt(new GeoPoint(centre.getCoordinateSystem(), x, y)));
        receiver.send(gatt, link.getGattCallback(), receiver.positionFrame(x, y, 1890.5f, 12));
        // The frame's x and y become the map centre, within 1e-6.
        assertEquals(x, map.getCenter().getX(), 1e-6);
        assertEquals(y, map.getCenter().getY(), 1e-6);
        // The pixel is now read at the new centre, which is the target point.
        assertNotEquals(Color.WHITE, pixelAt(map.getCenter()));
    }

    /** A cut-short frame or one of another type moves nothing, and the next whole frame is read as before. */
    @Test
    public void brokenFramesAreDropped() throws Exception {
        connect();
        GeoPoint centre = map.getCenter();
        byte[] whole = receiver.positionFrame(centre.getX() + 100, centre.getY() + 100, 0f, 9);
        // The payload is the first 20 bytes of a whole position frame, wrapped again as a POSITION
        // frame, so it has the right type but is cut short.
        byte[] cut = receiver.frame(RtkReceiver.POSITION, java.util.Arrays.copyOf(whole, 20));
        byte[] other = receiver.positionFrame(centre.getX() + 100, centre.getY() + 100, 0f, 9);
        // Same as a valid frame except for the byte at index 2.
        other[2] = 0x07;
        for (byte[] broken : new byte[][]{cut, other}) {
            receiver.send(gatt, link.getGattCallback(), broken);
            // Checked after each broken frame, so either one moving the map fails the test.
            assertEquals(centre.getX(), map.getCenter().getX(), 1e-6);
        }
        receiver.send(gatt, link.getGattCallback(), whole);
        // The whole frame sent after the broken ones moves the centre by exactly 100 in x, so the
        // broken frames did not upset the reading of later frames.
        assertEquals(centre.getX() + 100, map.getCenter().getX(), 1e-6);
    }
}
