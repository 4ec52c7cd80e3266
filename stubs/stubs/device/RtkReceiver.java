// Stand-in for the RTK receiver, a Bluetooth LE device. It offers the receiver's GATT service
// (69400001-...) with its notifying characteristic (69400005-...) and sends each position it is
// given as the receiver's frame: FF FE, type 01, device type, body length, body (serial, tag, fix
// time, rejects, x and y as doubles, height and sigmas as floats, quality, satellites, HDOP, VDOP;
// little-endian), XOR of the body, FF FD. Frames go to the app's GATT callback as notifications
// of at most 20 bytes; the connection itself is carried by Robolectric's Bluetooth shadows.
package stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public final class RtkReceiver {
    public static final UUID SERVICE = UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID NOTIFY = UUID.fromString("69400005-b5a3-f393-e0a9-e50e24dcca99");
    public static final byte POSITION = 0x01;
    private static final int NOTIFICATION_SIZE = 20;

    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final int serial;
    private final byte deviceType;

    public RtkReceiver(int serial, int deviceType) {
        this.serial = serial;
        this.deviceType = (byte) deviceType;
        service.addCharacteristic(notify);
    }

    /** The frame of a fix at x, y (the map's system) and height, seen with the given satellites. */
    public byte[] positionFrame(double x, double y, float height, int satellites) {
        ByteBuffer body = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(serial).put((byte) 0).putLong(System.currentTimeMillis()).put((byte) 0);
        body.putDouble(x).putDouble(y).putFloat(height).putFloat(0.01f).putFloat(0.01f);
        body.put((byte) 4).put((byte) satellites).put((byte) 1).put((byte) 2);
        return frame(POSITION, body.array());
    }

    /** FF FE, type, device type, length, body, XOR of the body, FF FD. */
    public byte[] frame(byte type, byte[] body) {
        byte[] frame = new byte[body.length + 8];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFE;
        frame[2] = type;
        frame[3] = deviceType;
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 5, body.length);
        byte xor = 0;
        for (byte b : body) xor ^= b;
        frame[frame.length - 3] = xor;
        frame[frame.length - 2] = (byte) 0xFF;
        frame[frame.length - 1] = (byte) 0xFD;
        return frame;
    }

    /** Notifies the bytes to the app's connection, a notification at a time. */
    public void send(BluetoothGatt gatt, BluetoothGattCallback callback, byte[] bytes) {
        for (int from = 0; from < bytes.length; from += NOTIFICATION_SIZE) {
            notify.setValue(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + NOTIFICATION_SIZE)));
            callback.onCharacteristicChanged(gatt, notify);
        }
    }
}
