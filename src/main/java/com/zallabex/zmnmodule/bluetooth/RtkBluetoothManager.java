/*
 * Maintains one Bluetooth LE link to an RTK positioning device and shows each position it reports
 * as a point on the map. The caller sets a device and a listener, calls connect, then calls
 * discoverServices once the listener reports a connection. onServicesDiscovered turns on
 * notifications for one characteristic. Each notification chunk is buffered until it ends with
 * 0xFF 0xFD, and then parseFrame either moves the map point and recentres the map, or shows a
 * success or failure toast. The singleton keeps the device, the GATT handle, the service, the
 * frame buffer and the notification flag across all callbacks.
 */
package com.zallabex.zmnmodule.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.lorvetec.api.geometry.mzPoint;
import com.calvira.dradavo.common.RunLogger;

import app.map.layer.MapLayer;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RtkBluetoothManager {

    /**
     * Its methods are called from inside the GATT callback: onConnectionChanged on connect and
     * disconnect, onServices with one line per characteristic, and onMessage with the MTU result
     * text.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);

        void onServices(List<String> services);

        void onMessage(String msg);
    }

    //单例模式相关
    private static volatile RtkBluetoothManager instance;
    /**
     * This must be set through setDevice before connect, because connect dereferences it; it is
     * cleared to null on disconnect.
     */
    private DeviceItem device;
    /**
     * connect assigns this and both disconnect paths null it; the callbacks use this field rather
     * than their gatt parameter.
     */
    BluetoothGatt gatt;
    ConnectionListener listener;
    /**
     * This is filled in by onServicesDiscovered, and parseFrame reads it for type 0x02 frames, so
     * those frames must arrive after discovery.
     */
    BluetoothGattService gattService;
    /**
     * This holds the one overlay that parseFrame moves to each new position.
     */
    LabelOverlay pointLayer = null;

    /**
     * The loop keeps the last LabelOverlay it finds among the map layers; if it finds none, it
     * creates one and adds it, so the map gets no second overlay.
     */
    private RtkBluetoothManager(Context context) {
        context = context != null ? context.getApplicationContext() : null;
        for (MapLayer ml : MapzoneApplication.getInstance().getMapControl().getGeoMap().getLayers()) {
            if (ml instanceof LabelOverlay) {
                pointLayer = (LabelOverlay) ml;
            }
        }
        if (pointLayer == null) {
            pointLayer = new LabelOverlay();
            MapzoneApplication.getInstance().getMapControl().getGeoMap().addLayer(pointLayer);
        }
    }


    public DeviceItem getDevice() {
        return device;
    }

    /**
     * This reads eight bytes as a little-endian IEEE 754 double, with bytes[0] lowest; for example
     * {0,0,0,0,0,0,0xF0,0x3F} gives 0x3FF0000000000000, which is 1.0.
     */
    public static double bytesToDouble(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= ((long) (bytes[i] & 0xFF)) << (8 * i);
        }
        return Double.longBitsToDouble(value);
    }

    /**
     * autoConnect is false, so a direct connection is attempted once; every frame and state change
     * is handled inside this anonymous callback.
     */
    public void connect(Activity activity) {
        gatt = device.getDevice().connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                // Service discovery does not start here; the listener has to call
                // discoverServices.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onConnectionChanged(true);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The state is reset so a later connect starts clean: the notification flag is
                    // cleared so the next discovery subscribes again, and the GATT handle is
                    // closed.
                    notificationEnabled = false;
                    device = null;
                    RtkBluetoothManager.this.gatt.close();
                    RtkBluetoothManager.this.gatt = null;
                    listener.onConnectionChanged(false);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                characteristic.getValue();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // One "service:…\ncharacteristic:…" string is produced for every characteristic of
                // every service, and the whole list goes to the listener.
                List<BluetoothGattService> services = gatt.getServices();
                List<String> servicesInfo = new ArrayList<>();
                for (BluetoothGattService bluetoothGattService : services) {
                    List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                    for (BluetoothGattCharacteristic ch : characteristicList) {
                        String info = "service:" + bluetoothGattService.getUuid() + "\n" + "characteristic:" + ch.getUuid();
                        RunLogger.log(info);
                        servicesInfo.add(info);
                    }
                }
                listener.onServices(servicesInfo);

                // A missing service or characteristic is only logged, and no notifications are
                // enabled.
                gattService = RtkBluetoothManager.this.gatt.getService(UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca99"));
                if (gattService != null) {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("69400005-b5a3-f393-e0a9-e50e24dcca99"));
                    if (characteristic != null) {
                        if (!notificationEnabled) {
                            // setCharacteristicNotification only routes changes to this callback
                            // on the phone side; the flag stops a repeated discovery from
                            // subscribing twice.
                            notificationEnabled = RtkBluetoothManager.this.gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // Writing ENABLE_NOTIFICATION_VALUE to the standard Client
                                // Characteristic Configuration descriptor (0x2902) tells the
                                // peripheral to start sending notifications.
                                RtkBluetoothManager.this.gatt.writeDescriptor(descriptor);
                            }
                        }
                    } else {
                        RunLogger.log("characteristic=null");
                    }
                } else {
                    RunLogger.log("service=null");
                }
            }

            // This only reports the MTU negotiation result to the listener as a text message.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onMessage("mtu设置成功");
                } else {
                    listener.onMessage("mtu设置失败");
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The raw bytes are logged as signed decimals joined by commas.
                byte[] retValue = characteristic.getValue();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < retValue.length; i++) {
                    sb.append(retValue[i]).append(",");
                }
                RunLogger.log("UUID：" + characteristic.getUuid().toString() + "监听参数：" + sb.toString());
                sb.delete(0, sb.length());

                try {
                    // A notification may carry only part of a frame, so its bytes are added to the
                    // buffer that is kept between calls.
                    for (byte b : retValue) {
                        receivedBytes.add(b);
                    }
                    // The frame is complete when the last two buffered bytes are 0xFF followed by
                    // 0xFD; the parsed frame still contains these two terminator bytes.
                    if (receivedBytes.get(receivedBytes.size() - 1) == (byte) 0xFD && receivedBytes.get(receivedBytes.size() - 2) == (byte) 0xFF) {
                        Byte[] bytes = receivedBytes.toArray(new Byte[0]);
                        parseFrame(bytes);
                        receivedBytes.clear();
                    }
                } catch (Exception ex) {
                    // Any exception, such as a buffer with fewer than two bytes or a frame too
                    // short for its fields, drops the whole buffer so the next chunk starts a new
                    // frame.
                    RunLogger.log("解析崩溃:" + ex.toString());
                    receivedBytes.clear();
                }
            }
        });
    }

    /**
     * Double-checked locking on the volatile field builds a single instance; the context only
     * matters on the first call.
     */
    public static RtkBluetoothManager getInstance(Context context) {
        if (instance == null)
            synchronized (RtkBluetoothManager.class) {
                if (instance == null)
                    instance = new RtkBluetoothManager(context);
            }
        return instance;
    }

    /**
     * This reads four bytes as a little-endian int; for example {0x01,0x02,0x00,0x00} gives
     * 0x0201, which is 513.
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        result |= bytes[0] & 0xFF;
        result |= (bytes[1] & 0xFF) << 8;
        result |= (bytes[2] & 0xFF) << 16;
        result |= (bytes[3] & 0xFF) << 24;
        return result;
    }

    public static int bytesToInt64(byte[] bytes) {
        int result = 0;
        result += bytes[0] & 0xFF;
        result += (bytes[1] & 0xFF) << 8;
        result += (bytes[2] & 0xFF) << 16;
        result += (bytes[3] & 0xFF) << 24;
        result += (bytes[4] & 0xFF) << 32;
        result += (bytes[5] & 0xFF) << 40;
        result += (bytes[6] & 0xFF) << 48;
        result += (bytes[7] & 0xFF) << 56;
        return result;
    }

    /**
     * Masking gives 0 to 255 instead of a signed byte; for example (byte) -1 gives 255.
     */
    public static int bytesToUnsignedByte(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    /*
    类型（1字节） 设备类型（1字节） 序列号（4字节） 标签（1字节）unUpdateTime（8字节） doubleNRejectCount（1字节） doublePositionX（8字节）
    doublePositionY（8字节） floatPositionHeight（4字节） floatSigmaX（4字节） floatSigmaY（4字节） signalQuality（1字节）
    SatelliteNum（1字节） Hread（1字节） Vread（1字节）
     */
    List<Byte> receivedBytes = new ArrayList<>();

    /**
     * This is set from the result of setCharacteristicNotification and cleared on disconnect.
     */
    boolean notificationEnabled = false;

    public void setDevice(DeviceItem device) {
        this.device = device;
    }

    /**
     * This builds the same little-endian int as bytesToInt and reinterprets its bits; for example
     * {0,0,0x80,0x3F} gives 0x3F800000, which is 1.0f.
     */
    public static float bytesToFloat(byte[] b) {
        int result = 0;
        result |= b[0] & 0xFF;
        result |= (b[1] & 0xFF) << 8;
        result |= (b[2] & 0xFF) << 16;
        result |= (b[3] & 0xFF) << 24;
        return Float.intBitsToFloat(result);
    }

    /**
     * frame[2] picks the frame type, and the payload starts at index 5; type values that are not
     * handled are ignored.
     */
    private void parseFrame(Byte[] frame) {
        // Bytes 0 to 4 are header bytes, and only index 2 of them is used.
        Byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        switch (frame[2]) {
            case 0x01:
            case 0x05: {
                // The fields are read at fixed payload offsets 0 to 45, so a frame needs at least
                // 51 bytes; a shorter one throws, and the exception is caught in
                // onCharacteristicChanged.
                int outsideId = bytesToInt(new byte[]{data[0], data[1], data[2], data[3]});
                //标签
                int tag = bytesToUnsignedByte(new byte[]{data[4]});
                //定位时间
                int updateTime = bytesToInt64(new byte[]{data[5], data[6], data[7], data[8], data[9], data[10], data[11], data[12]});
                //拒绝数量
                int rejectCount = bytesToUnsignedByte(new byte[]{data[13]});
                //平面位置
                double positionX = bytesToDouble(new byte[]{data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21]});
                double positionY = bytesToDouble(new byte[]{data[22], data[23], data[24], data[25], data[26], data[27], data[28], data[29]});
                //海拔
                double height = bytesToFloat(new byte[]{data[30], data[31], data[32], data[33]});
                //posX linex
                double lineX = bytesToFloat(new byte[]{data[34], data[35], data[36], data[37]});
                //posY
                double lineY = bytesToFloat(new byte[]{data[38], data[39], data[40], data[41]});
                //信号质量
                int signalQuality = bytesToUnsignedByte(new byte[]{data[42]});
                //卫星数量
                int satelliteCount = bytesToUnsignedByte(new byte[]{data[43]});
                //水平精度
                int horizontalAccuracy = bytesToUnsignedByte(new byte[]{data[44]});
                //垂直精度
                int verticalAccuracy = bytesToUnsignedByte(new byte[]{data[45]});
                // Only X and Y are used: they are taken as coordinates in the map's current
                // coordinate system.
                mzPoint point = new mzPoint();
                point.setX(positionX);
                point.setY(positionY);
                point.setSpatialReference(CoordinateSystem.getCurrent().getSpatialReference());
                pointLayer.setFeature(new GeoPoint(CoordinateSystem.getCurrent(), point));
                // The map is recentred on every fix and then redrawn.
                MapzoneApplication.getInstance().getMapControl().setCenter(positionX, positionY);
                MapzoneApplication.getInstance().getMapControl().refresh();
            }
            break;
            case 0x02: {
                if (data[0] == 0x00) {
                    // The toast is posted to the current activity's UI thread because this code
                    // runs on the GATT callback thread; a first payload byte of 0x00 means
                    // success.
                    MapzoneApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MapzoneApplication.getInstance().getCurrentActivity(), "操作成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    MapzoneApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MapzoneApplication.getInstance().getCurrentActivity(), "操作失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Notifications are switched on again locally for the same characteristic that
                // onServicesDiscovered subscribed.
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("69400005-b5a3-f393-e0a9-e50e24dcca99"));
                gatt.setCharacteristicNotification(characteristic, true);

            }
            break;
        }
    }


    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * If disconnect or close throws, for example when no connection was ever made and gatt is
     * null, the error is shown in a dialog; in both cases the device is then cleared and the
     * listener is told the link is down.
     */
    public void disconnect(Activity activity) {
        try {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        } catch (Exception ex) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
            localBuilder.setCancelable(true).setMessage("RTK连接关闭失败：" + ex.toString())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog alertDialog = localBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        device = null;
        listener.onConnectionChanged(false);
    }

    /**
     * This must be called after the listener reports a connection; the results arrive in
     * onServicesDiscovered.
     */
    public void discoverServices() {
        gatt.discoverServices();
    }
}
