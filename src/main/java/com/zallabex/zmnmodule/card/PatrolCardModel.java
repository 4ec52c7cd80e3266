/*
 * Drives a Bluetooth LE patrol card through Android's GATT API as one shared instance: it
 * connects, negotiates the MTU, looks up two services, then sends framed commands and pages of
 * firmware. Commands are wrapped by encodePacket and sent with retry. Replies come back in two
 * ways: reads are checked whole and routed by handleNotification, while notifications are
 * reassembled in receiveBuffer and routed by dispatchResponse; both switch on frame byte 2 and
 * pass results to the registered listeners. Firmware upload is a chain driven by write
 * completions, step notifications on 00007000 and bitmap reads on 00007001, with pageIndex,
 * subPacketIndex and ackBitmap carrying its state between callbacks. Reads and writes are refused
 * until service discovery sets the flow-started flag in CardBindingState, and all Handlers post to
 * the thread that first built the instance.
 */
package com.zallabex.zmnmodule.card;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bluetooth.RtkBluetoothManager;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.bluetooth2.CommandFrame;
import com.zallabex.zmnmodule.bluetooth2.DeviceInfo;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.view.CircleProgressView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PatrolCardModel implements BluetoothController {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile BluetoothController instance;
    private String tag = "PatrolCardsModel";

    /**
     * listener, statusListener and trackListener start as empty adapters, so callbacks can call
     * them before anything is registered without a null check; listener is replaced by
     * addListenerWithContext, the other two by their setters.
     */
    private BluetoothEventAdapter listener = new BluetoothEventAdapter() {


    };
    private BluetoothEventAdapter statusListener = new BluetoothEventAdapter() {


    };
    private BluetoothEventAdapter trackListener = new BluetoothEventAdapter() {


    };
    /**
     * When set, receives the finished or timed-out list from parseAllTrackBatch instead of
     * listener.onListUpdated.
     */
    private RecordListener trackCallback = null;
    /**
     * Set only by addListenerWithContext; used for CardInfo, toasts and dialogs, and the retry
     * dialogs are skipped while it is null.
     */
    private Context context;
    private BluetoothGatt gatt;
    /**
     * Both set in onServicesDiscovered: service carries the framed patrol characteristics used by
     * the read/write helpers, deviceInfoService the raw firmware characteristics 00007000 and
     * 00007001.
     */
    private BluetoothGattService service;
    private BluetoothGattService deviceInfoService;
    /**
     * Notification fragments collect here until a frame ending FF FD is complete; a failed header
     * check or a parse error resets it to empty.
     */
    private byte[] receiveBuffer = new byte[0];
    /**
     * Log payload bytes gathered across 0x0B replies until the last part arrives.
     */
    private byte[] logBuffer = new byte[0];
    /**
     * Rebuilt for each complete log; the same list object is handed to both listeners.
     */
    private List<CommandFrame> logEntries = new ArrayList<>();

    /**
     * Last value given to setEnabled; read when a successful 0x02 notification arrives.
     */
    private boolean patrolState = true;
    /**
     * Shared pending timeout for log and track parsing: each reply cancels the one posted before
     * it and may post a new one.
     */
    private Runnable timeoutTask;

    /**
     * Cleared when a track sync starts and appended by each batch; listeners receive this same
     * list object.
     */
    private List<GpsRecord> locationList = new ArrayList<>();
    /**
     * Reposts failed framed reads and writes. retryCount is shared by both helpers, so read and
     * write failures add to the same count and a success of either resets it.
     */
    private Handler retryHandler = new Handler();
    private int retryCount = 0;

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Progress views given by bindProgressView and showProgress; their updates are posted through
     * uiHandler.
     */
    private CircleProgressView circleProgress;
    private ProgressBar progressBar;

    private PatrolCardModel() {
    }

    public static BluetoothController getInstance() {
        if (instance == null) {
            synchronized (PatrolCardModel.class) {
                if (instance == null) {
                    instance = new PatrolCardModel();
                }
            }
        }
        return instance;
    }

    /**
     * Bytes of image data per chunk. It stays 19 until onMtuChanged sets it to mtu - 4, which
     * together with the one-byte chunk index fills the ATT write limit of mtu - 3.
     */
    private int packetSize = 19;
    private byte[] fileData;
    private int totalPages;
    /**
     * pageIndex counts completed pages; pageSize is the length each page of the image is cut to.
     */
    private int pageIndex = 0;
    private int pageSize = 4096;
    /**
     * Bitmap bytes per page, one bit per chunk. At the initial packetSize of 19 a page needs 216
     * chunks, so 27 bytes.
     */
    private int pageCount;
    private byte[] pageData;
    /**
     * Next chunk to consider within the current page; reset to 0 for each page and for each resend
     * round.
     */
    private int subPacketIndex = 0;
    /**
     * Bit i % 8 of byte i / 8 set means chunk i was received. It starts zeroed for each page, then
     * is replaced by the bitmap the card returns.
     */
    private byte[] ackBitmap;
    /**
     * MTU requested right after connecting; the card may grant less, and packetSize follows the
     * granted value.
     */
    private int requestedMtu = 511;
    /**
     * firmwareData supplies the two 16-byte pieces of the initial handshake; firmwareFile supplies
     * the image size and the paged image bytes.
     */
    private byte[] firmwareData;
    private File firmwareFile;
    /**
     * Chooses the parser for 0x06 batches: 0, set by showProgress, uses parseAllTrackBatch; 1, set
     * by bindProgressView, uses parseTrackBatch.
     */
    private int trackMode = 0;

    @Override
    public void addListenerWithContext(BluetoothEventAdapter bluetoothEventAdapter, Context context) {

        this.listener = bluetoothEventAdapter;
        this.context = context;
    }

    @Override
    public void setRecordListener(RecordListener recordListener) {
        this.trackCallback = recordListener;
    }

    /**
     * Looks up the saved MAC for the card and connects to it. getRemoteDevice throws
     * IllegalArgumentException on a malformed address, and a missing default adapter fails with a
     * NullPointerException; in both cases the catch clears the running flag, and a toast appears
     * only for a non-empty address.
     */
    @Override
    public void connect(Context con) {
        CardBindingState.getInstance().setSystemConnectionRunning(true);
        String mac = CardBindingState.getInstance().getBluetoothMac(con);
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            connectWithCallback(con, new DeviceInfo(mac, device.getName(), device));
        } catch (Exception e) {
            CardBindingState.getInstance().setSystemConnectionRunning(false);
            if (!TextUtils.isEmpty(mac))
                ToastUtils.showToast(con, "Mac地址不合法" + mac);
        }
    }

    /**
     * Starts the connection chain: connect, request the MTU, discover services from onMtuChanged,
     * then look up both services. Commands are refused until onServicesDiscovered sets the
     * flow-started flag. The same callback then carries notifications, reads and write completions
     * for the whole session.
     */
    @Override
    public void connectWithCallback(Context context, DeviceInfo device) {
        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "开始进行蓝牙连接");
        // Closes the previous client first so the gatt field refers to the only live connection.
        disconnect2();
        // autoConnect false makes this a direct attempt; after a drop, reconnection goes through
        // CardBindingManager.scheduleAutoConnect instead.
        gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                super.onConnectionStateChange(bluetoothGatt, status, newState);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "蓝牙连接" + CardBindingState.getInstance().getBluetoothMac(context));
                        bluetoothGatt.requestMtu(requestedMtu);
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "_蓝牙断开");
                        // Clearing the flow flag makes the framed and firmware read/write helpers
                        // refuse until a new discovery succeeds.
                        CardBindingState.getInstance().setFlowStarted(false);
                        notifyConnectionState(false);
                        RtkBluetoothManager.getInstance(null).setDevice(null);
                        CardBindingManager.getInstance().scheduleAutoConnect(context);
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                    }
                } else {
                    // A non-success status gets the same teardown as a normal disconnect,
                    // including the scheduled reconnect.
                    RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "_蓝牙连接失败" + status);
                    CardBindingState.getInstance().setFlowStarted(false);
                    notifyConnectionState(false);
                    CardBindingManager.getInstance().scheduleAutoConnect(context);
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
                // Runs after both branches, so the running flag drops as soon as the first state
                // change arrives.
                CardBindingState.getInstance().setSystemConnectionRunning(false);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // The granted MTU is applied without checking status. A grant of 511 gives
                // packetSize 507, so a 4096-byte page splits into 9 chunks.
                packetSize = mtu - 4;
                Log.i("writeOtaCharacteristic", "onMtuChanged: " + packetSize);
                // Discovery starts only after the MTU is settled, so chunk sizes are fixed before
                // any firmware traffic.
                PatrolCardModel.this.gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                final List<BluetoothGattService> services = gatt.getServices();
                List<String> info = new ArrayList<>();
                // Logs each service and characteristic UUID pair for diagnostics.
                for (BluetoothGattService service : services) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        String message = "service:" + service.getUuid() + "\ncharacteristic:" + characteristic.getUuid();
                        RunLogger.log(message);
                        info.add(message);
                    }
                }

                service = PatrolCardModel.this.gatt.getService(UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca99"));
                deviceInfoService = PatrolCardModel.this.gatt.getService(UUID.fromString("00002600-0000-1000-8000-00805f9b34fb"));

                // A card missing either service is reported as disconnected and the flow flag
                // stays unset, so later commands are refused.
                if (service == null || deviceInfoService == null) {
                    RunLogger.log(tag + "获取服务失败" + dateFormat.format(System.currentTimeMillis()));
                    notifyConnectionState(false);
                    return;
                }
                CardBindingState.getInstance().setFlowStarted(true);

                notifyConnectionState(true);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();

                RunLogger.log(System.currentTimeMillis() + "writeOtaCharacteristic：" + characteristic.getUuid().toString() + "监听参数：" + toHexString(value));

                // Firmware replies on 00007000 bypass reassembly and go to handleUpgradeResponse
                // as single values.
                if (characteristic.getUuid().toString().equals("00007000-0000-1000-8000-00805f9b34fb")) {
                    handleUpgradeResponse(value);
                    return;
                }


                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < value.length; i++) {

                    stringBuffer.append(value[i]).append(",");
                }
                RunLogger.log(System.currentTimeMillis() + "UUID：" + characteristic.getUuid().toString() + "监听参数：" + toHexString(value));
                stringBuffer.delete(0, stringBuffer.length());

                // Appends this fragment, so a frame split over several notifications is completed
                // here.
                receiveBuffer = ByteUtils.concatBytes(receiveBuffer, value);

                try {
                    // A buffer not starting FF FE is thrown away, which also drops fragments
                    // arriving without a frame start. A one-byte buffer throws on the second
                    // index, and the catch empties it.
                    boolean hasHeader = receiveBuffer[0] == (byte) 0xFF && receiveBuffer[1] == (byte) 0xFE;

                    if (!hasHeader) {
                        receiveBuffer = new byte[0];
                        return;
                    }
                    boolean r2 = receiveBuffer[receiveBuffer.length - 1] == (byte) 0xFD && receiveBuffer[receiveBuffer.length - 2] == (byte) 0xFF;
                    // Frame still incomplete: keep the bytes and wait for the next notification.
                    if (!r2) return;

                    byte[] data = Arrays.copyOfRange(receiveBuffer, 0, receiveBuffer.length);
                    // Notifications go through dispatchResponse, whose command table differs from
                    // the one handleNotification uses for reads.
                    dispatchResponse(data);
                    receiveBuffer = new byte[0];
                } catch (Exception e) {
                    RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "解析崩溃:" + e.toString());
                    receiveBuffer = new byte[0];
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                try {
                    byte[] value = characteristic.getValue();

                    RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "writeOtaCharacteristic：" + characteristic.getUuid().toString() + "监听参数：" + toHexString(value));

                    // Reads of 00007001 return the chunk bitmap for the current firmware page.
                    if (characteristic.getUuid().toString().equals("00007001-0000-1000-8000-00805f9b34fb")) {
                        onPageReceived(value);
                        return;
                    }
                    // A read must hold a whole frame in one value; anything else is ignored, and
                    // values too short to index are caught below.
                    boolean hasHeader = value[0] == (byte) 0xFF && value[1] == (byte) 0xFE;

                    if (!hasHeader) return;
                    boolean r2 = value[value.length - 1] == (byte) 0xFD && value[value.length - 2] == (byte) 0xFF;
                    if (!r2) return;
                    handleNotification(value);
                } catch (Exception e) {
                    RunLogger.log("解析崩溃:" + e.toString());
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i(tag, "writeOtaCharacteristic: 写入结果" + status);
                // A failed write on either firmware characteristic is resent at once with the
                // value still set on the characteristic. Other failed writes fall through to the
                // checks below.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (characteristic.getUuid().toString().equals("00007000-0000-1000-8000-00805f9b34fb") || characteristic.getUuid().toString().equals("00007001-0000-1000-8000-00805f9b34fb")) {
                        gatt.writeCharacteristic(characteristic);
                        return;
                    }

                }
                // Firmware steps advance on write completion. The length check lets through the
                // 18-byte handshake packets and the 3-byte page start, but not the 1-byte end
                // packet.
                if (characteristic.getUuid().toString().equals("00007000-0000-1000-8000-00805f9b34fb")) {
                    if (characteristic.getValue().length > 2) {
                        // Handshake piece 0 written: send piece 1, the next 16 bytes of
                        // firmwareData.
                        if (characteristic.getValue()[0] == (byte) 0x01 && characteristic.getValue()[1] == (byte) 0x00) {
                            if (firmwareData != null)
                                sendFirmwarePage(firmwareData, 1);
                            return;
                        }
                        // Piece 1 written: send the start command with address, size and chunk
                        // size.
                        if (characteristic.getValue()[0] == (byte) 0x01 && characteristic.getValue()[1] == (byte) 0x01) {
                            sendUpgradeStart();
                            return;
                        }
                        // Page start written: begin sending the page's chunks.
                        if (characteristic.getValue()[0] == (byte) 0x04) {
                            sendNextChunk();
                            return;
                        }
                    }
                } else if (characteristic.getUuid().toString().equals("00007001-0000-1000-8000-00805f9b34fb")) {
                    // Each chunk's write completion sends the next chunk, so chunks go out one at
                    // a time.
                    sendNextChunk();
                }
            }
        });

        Log.i(tag, "connectBluetooth: " + gatt);

    }

    /**
     * Connection changes reach listener and trackListener; statusListener is not told.
     */
    private void notifyConnectionState(boolean state) {

        listener.onEnabledChanged(state);
        trackListener.onEnabledChanged(state);
    }

    @Override
    public void stopScan() {
        // Tears down the connection from the app side and clears the connecting, pending and flow
        // flags.
        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "主动断开蓝牙，退出程序、切换巡护模式、解绑巡护卡");
        CardBindingState.getInstance().setSystemConnecting(false);
        disconnect2();
        CardBindingState.getInstance().setPending(false);
        CardBindingState.getInstance().setFlowStarted(false);

    }

    /**
     * Enables notification on 69400007 and writes a frame with body {0} and command -121 (0x87).
     * Returns writeCharacteristicWithRetry's result, which is true once a write was attempted.
     */
    @Override
    public boolean isScanning() {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡删除所有定位记录");

        enableNotification("69400007-b5a3-f393-e0a9-e50e24dcca99");
        return writeCharacteristicWithRetry(new byte[]{0}, "69400007-b5a3-f393-e0a9-e50e24dcca99", (byte) -121);
    }


    /**
     * Handles complete frames from reads. The body runs from byte 5 to three bytes before the end,
     * matching encodePacket's 5-byte header and 3-byte trailer, so a 9-byte frame carries a 1-byte
     * body.
     */
    private void handleNotification(byte[] data) {
        byte[] body = Arrays.copyOfRange(data, 5, data.length - 3);

        switch (data[2]) {
            case 0x02:
                // dispatchMode, set by setAutoReconnect, picks which listener method gets the
                // result of the 69400002 read.
                if (dispatchMode) {

                    // body[0] equal to 1 is the flag; bytes 1 to 5 are passed on as a hex string,
                    // so the body needs at least 6 bytes.
                    listener.onConnectResult(body[0] == (byte) 0x01, ByteUtils.bytesToHex(new byte[]{body[1], body[2], body[3], body[4], body[5]}));
                } else {

                    listener.onStatusChanged(body[0] == (byte) 0x01, ByteUtils.bytesToHex(new byte[]{body[1], body[2], body[3], body[4], body[5]}));
                }
                break;
            case 0x03:
                // The body is decoded as GBK text and split on commas. Each of the eight fields
                // loses a fixed prefix of 4, 5, 4, 5, 11, 10, 5 and 4 characters, and fields 1, 4
                // and 5 also lose 1, 2 and 2 trailing characters. Fewer fields, or a field shorter
                // than its cut, throws, and the catch in onCharacteristicRead logs it.
                String s = ByteUtils.hexToGbkString(ByteUtils.bytesToHex(body));
                String[] split = s.split(",");


                String deviceId = split[0].substring(4, split[0].length());
                String projectName = split[1].substring(5, split[1].length() - 1);
                String groupName = split[2].substring(4, split[2].length());
                String personnelName = split[3].substring(5, split[3].length());
                String pushTime = split[4].substring(11, split[4].length() - 2);
                String pullTime = split[5].substring(10, split[5].length() - 2);
                String uuid = split[6].substring(5, split[6].length());
                String bluetoothVersion = split[7].substring(4, split[7].length());

                // When bluetoothVersion equals 0/0/0 0:0:0, the current Unix time in seconds is
                // written to 69400014 with command -114 before the info is reported.
                if (bluetoothVersion.equals("0/0/0 0:0:0")) {
                    writeCharacteristicWithRetry(ByteUtils.intToBytes((int) (System.currentTimeMillis() / 1000)), "69400014-b5a3-f393-e0a9-e50e24dcca99", (byte) -114);
                }
                CardInfo cardInfo = new CardInfo(context, deviceId, projectName, groupName, personnelName, pushTime, pullTime, uuid, bluetoothVersion);
                // Stored in CardBindingState, then sent to all three listeners.
                CardBindingState.getInstance().setCallback(cardInfo);

                listener.onSessionStarted(cardInfo);

                trackListener.onSessionStarted(cardInfo);
                statusListener.onSessionStarted(cardInfo);

                break;
            case 0x04:
                listener.onStateChanged(ByteUtils.readUint8(new byte[]{body[0]}));
                break;
            case 0x05:
                // Reads byte 13, the same offset that parseLocationInfo reads as battery.
                listener.onCodeChanged(ByteUtils.readUint8(new byte[]{body[13]}));
                break;
            case 0x08:
                listener.onIndexChanged(ByteUtils.readUint16LE(new byte[]{body[0], body[1]}));
                break;
            case 0x0A:
                listener.onProgressUpdate(ByteUtils.readUint16LE(new byte[]{body[0], body[1]}), ByteUtils.readUint16LE(new byte[]{body[2], body[3]}));

                break;
            case 0x0E:
                // A zero 32-bit value triggers the same time write as the unset case in 0x03.
                int time = ByteUtils.readInt32LE(new byte[]{body[0], body[1], body[2], body[3]});
                if (time == 0) {
                    writeCharacteristicWithRetry(ByteUtils.intToBytes((int) (System.currentTimeMillis() / 1000)), "69400014-b5a3-f393-e0a9-e50e24dcca99", (byte) -114);
                }
                break;

        }
    }

    /**
     * Sends a resume request on 69400006 with command -122, without retry. Returns true only when
     * gatt accepted the write, which tells parseTrackBatch's timeout whether to try again.
     */
    private boolean writeCharacteristicPacket(byte[] body) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡准备续接同步轨迹");

        if (!enableNotification("69400006-b5a3-f393-e0a9-e50e24dcca99")) return false;
        if (gatt == null) {
            return false;
        }
        if (service == null) return false;
        BluetoothGattCharacteristic command = service.getCharacteristic(UUID.fromString("69400006-b5a3-f393-e0a9-e50e24dcca99"));
        if (command == null) return false;
        if (!CardBindingState.getInstance().isFlowStarted()) return false;

        byte[] data = encodePacket(body, (byte) -122);
        command.setValue(data);
        boolean success = gatt.writeCharacteristic(command);
        if (success) {
            return true;
        }
        return false;

    }

    /**
     * Runs once the card accepts the start command. pageCount is bitmap bytes per page: packetSize
     * 243 gives 17 chunks and so 3 bytes. totalPages rounds up, so a 10000-byte file needs 3
     * pages.
     */
    private void prepareFirmwareUpdate() {
        this.pageCount = (int) Math.ceil(Math.ceil((double) pageSize / packetSize) / 8);
        pageIndex = 0;
        this.totalPages = (int) Math.ceil((double) firmwareFile.length() / pageSize);

        // Reads the whole image into memory; pages are sliced from this copy.
        this.fileData = ByteUtils.readFileBytes(firmwareFile);


        loadNextPage();
    }

    /**
     * Sent after the last page's bitmap is complete; the card's step 6 reply reports the result.
     */
    private void sendFirmwareEnd() {
        byte[] endPacket = new byte[1];
        endPacket[0] = 5;
        writeDeviceCharacteristic(endPacket, "00007000-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Announces pageIndex with packet 4 and the first two bytes ByteUtils.intToBytes gives for it;
     * the write completion for this packet starts sendNextChunk.
     */
    private void sendPageStart() {
        byte[] page = ByteUtils.intToBytes(pageIndex);
        byte[] startPacket = {4, page[0], page[1]};
        writeDeviceCharacteristic(startPacket, "00007000-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Sends the next chunk the card has not acknowledged. Bit i % 8 of ackBitmap[i / 8] marks
     * chunk i, so chunk 10 is bit 2 of byte 1. The loop skips set bits; stepping past the bitmap's
     * end throws, and the catch ends the skipping.
     */
    private void sendNextChunk() {
        try {
            while ((this.ackBitmap[this.subPacketIndex / 8] & (1 << (this.subPacketIndex % 8))) != 0) {
                this.subPacketIndex++;
            }
        } catch (Exception ignored) {
        }
        // A page holds ceil(pageSize / packetSize) chunks; once past the last one, the bitmap is
        // read back instead.
        if (this.subPacketIndex < Math.ceil((double) pageSize / packetSize)) {

            byte[] chunk;
            int len;
            // Only the last chunk can be short: at packetSize 507, chunk 8 carries 4096 - 8 * 507
            // = 40 bytes.
            if (this.subPacketIndex == Math.ceil((double) pageSize / packetSize) - 1) {
                if (pageSize % packetSize > 0) {
                    len = pageSize % packetSize;
                } else {
                    len = packetSize;
                }
            } else {
                len = packetSize;
            }
            // Each chunk goes out as one index byte followed by its data.
            byte[] chunkPacket = new byte[1];
            chunkPacket[0] = (byte) subPacketIndex;

            if (len == packetSize) {
                chunk = Arrays.copyOfRange(pageData, packetSize * this.subPacketIndex, packetSize * (this.subPacketIndex + 1));
            } else {
                // The short last chunk runs to the end of pageData, which loadNextPage padded to a
                // full page.
                chunk = Arrays.copyOfRange(pageData, packetSize * this.subPacketIndex, pageData.length);

            }
            byte[] data = ByteUtils.concatBytes(chunkPacket, chunk);

            writeDeviceCharacteristic(data, "00007001-0000-1000-8000-00805f9b34fb");
            // Advanced after the write is queued; the write callback on 00007001 calls back here
            // for the next chunk.
            this.subPacketIndex++;
        } else {
            // All chunks sent: read 00007001 so onPageReceived can check the card's bitmap.
            readTrackCharacteristic("00007001-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * Builds packet 2, then the base address parsed from hex, the image file size and packetSize,
     * each as the bytes ByteUtils.intToBytes gives. No write-callback branch matches step 2; the
     * next step comes from the card's step 3 notification, handled in handleUpgradeResponse.
     */
    private void sendUpgradeStart() {
        byte[] header = {2};
        int baseAddress = Integer.parseInt("18058000", 16);
        int imageSize = (int) this.firmwareFile.length();

        byte[] addressBytes = ByteUtils.intToBytes(baseAddress);
        byte[] sizeBytes = ByteUtils.intToBytes(imageSize);
        byte[] chunkSizeBytes = ByteUtils.intToBytes(packetSize);

        byte[] startPacket = ByteUtils.concatBytes4(header, addressBytes, sizeBytes, chunkSizeBytes);
        writeDeviceCharacteristic(startPacket,"00007000-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A status byte of 0 means success; an empty body throws, and the notification catch logs it.
     */
    private boolean isSuccess(byte[] data) {
        return data[0] == 0x00;
    }

    private void dispatchResponse(byte[] data) {
        byte[] body = Arrays.copyOfRange(data, 5, data.length - 3);

        switch (data[2]) {
            case 0x01:
                // 0x01 and 0x05 each carry one 46-byte location record.
                listener.onDataReceived( parseLocationInfo(body));

                break;
            case 0x02:
                Log.i("gainPatrolState", "characteristicDispose: ");

                if (isSuccess(body)) {
                    // With patrolState true, listeners get code 1 with the 5 hex bytes and the
                    // location interval is set to 3 through hasState; otherwise they get code 0. A
                    // failed status gives -1.
                    if (patrolState) {

                        listener.onError(1, ByteUtils.bytesToHex(new byte[]{body[1], body[2], body[3], body[4], body[5]}));
                        hasState(3);
                    } else
                        listener.onError(0, "");
                } else {

                    listener.onError(-1, "");
                }
                break;
            case 0x05:
                listener.onDataReceived(parseLocationInfo(body));
                break;
            case 0x06:
                if (trackMode == 0) {
                    Log.i(tag, locationList.size() + "allTrackLocationInfoParse: " + dateFormat.format(System.currentTimeMillis()));
                    parseAllTrackBatch(body);
                } else
                    parseTrackBatch(body);
                break;
            case 0x07:
                listener.onConnected(isSuccess(body));
                break;
            case 0x08:
                listener.onBusyChanged(isSuccess(body));

                break;
            case 0x0B:
                parseLogResponse(body);
                break;

        }

    }

    /**
     * data[0] is the step and data[1] its status, 0 meaning success; values under two bytes are
     * ignored. Only step 6 (end) and step 3 (start) are handled here; the other steps advance on
     * write callbacks.
     */
    private void handleUpgradeResponse(byte[] data) {
        if (data == null || data.length < 2) {
            return;
        }
        switch (data[0]) {
            case 6:
                if (data[1] == 0) {
                    listener.onMessage("完成");
                    statusListener.onMessage("完成");
                } else {
                    listener.onMessage("失败" + data[1]);
                    statusListener.onMessage("失败");
                }
                break;
            case 3:
                if (data[1] == 0) {
                    prepareFirmwareUpdate();

                } else {
                    DialogHelper.showMessage(context, "固件升级失败，开始升级命令执行异常，错误码：" + data[1]);
                }
                break;
        }
    }
    
    /**
     * 断开蓝牙
     */
    public void disconnect2() {
        // Closes without a prior disconnect call. After close the client gets no more callbacks,
        // so the disconnected branch and its scheduled reconnect do not run.
        if (gatt != null) {
            gatt.close();
            RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "蓝牙在代码主动断开");
        }
    }

    /**
     * Splits the log into entries made of one header byte, one length byte and that many payload
     * bytes: {01, 02, AA, BB, 03, 00} yields (01, [AA BB]) and (03, []).
     */
    private void parseLogEntries(byte[] bytes) {
        logEntries.clear();
        int position = 0;
        while (position + 1 < bytes.length) {
            byte header = bytes[position];
            int payloadLength = ByteUtils.readUint8(new byte[]{bytes[position + 1]});
            // A last entry whose payload runs past the end is dropped, as is a single trailing
            // byte.
            if (position + 2 + payloadLength > bytes.length) {
                break;
            }
            byte[] payload = Arrays.copyOfRange(bytes, position + 2, position + 2 + payloadLength);
            logEntries.add(new CommandFrame(header, payload));
            position += 2 + payloadLength;
        }
        listener.onMessage(logEntries);
        trackListener.onMessage(logEntries);
    }

    /**
     * This assigns trackListener, which gets connection, card-info and log events.
     */
    @Override
    public void setTrackListener(BluetoothEventAdapter listener) {
        trackListener = listener;
    }

    /**
     * Each 0x0B body starting 0xFF is one log part. Its payload from byte 6 is appended, and when
     * bytes 2-3 equal bytes 4-5 it is the last part, so the gathered bytes are parsed and the
     * buffer emptied. Every other case, including a body not starting 0xFF, re-arms the timeout
     * below.
     */
    private void parseLogResponse(byte[] data) {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (data[0] == -1) {
            byte[] body = Arrays.copyOfRange(data, 6, data.length);

            logBuffer = ByteUtils.concatBytes(logBuffer, body);

            if (data[2] == data[4] && data[3] == data[5]) {
                parseLogEntries(Arrays.copyOfRange(logBuffer, 0, logBuffer.length));
                logBuffer = new byte[0];
                return;
            }
        }
        // If 30 s pass with no further 0x0B reply, both listeners get null.
        timeoutTask = () -> {
            RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "获取巡护卡日志失败，主动弹出");
            listener.onMessage((List<CommandFrame>) null);
            trackListener.onMessage((List<CommandFrame>) null);
        };
        timeoutHandler.postDelayed(timeoutTask, 30 * 1000L);
    }

    /**
     * An empty bitmap, or pageCount <= 0, counts as complete. With one bitmap byte and a chunk
     * count not divisible by 8, all low bits must be set: 7 chunks need 0x7F. Otherwise every
     * bitmap byte must have the bits of all its chunks set.
     */
    private boolean isBitmapComplete(byte[] bitmap) {
        if (bitmap.length > 0) {
            if ((this.pageCount - 1) == 0 && Math.ceil((double) pageSize / packetSize) % 8 != 0) {
                int data = (int) (Math.pow(2, Math.ceil((double) pageSize / packetSize) % 8) - 1);
                return data == bitmap[0];
            } else {
                // Example of the per-byte rule: with 9 chunks pageCount is 2, so byte 0 must be
                // 0xFF for chunks 0-7 and byte 1 must be 0x01 for chunk 8.
                for (int i = 0; i < this.pageCount && i < bitmap.length; i++) {
                    int bits = (int) Math.min(8, Math.ceil((double) pageSize / packetSize) - 8 * i);
                    if ((bitmap[i] & 0xFF) != (1 << bits) - 1) return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the singleton and fails if that
     * thread has none; timeouts, retries and view updates all run on that thread.
     */
    private Handler timeoutHandler = new Handler();
    private Handler uiHandler = new Handler();

    /**
     * Takes the card's bitmap for the current page. Storing it in ackBitmap lets a resend round
     * skip chunks the card already has.
     */
    private void onPageReceived(byte[] value) {
        this.ackBitmap = value;

        if (isBitmapComplete(value)) {
            pageIndex++;

            listener.onMessage(pageIndex + "/" + totalPages);
            // Percent of pages done, truncated: page 2 of 3 gives 66.
            statusListener.onMessage(String.valueOf((int) (((float) pageIndex / totalPages) * 100)));
            if (pageIndex == totalPages) {
                sendFirmwareEnd();
            } else {
                loadNextPage();
            }
        } else {
            // Some chunks are missing: restart at chunk 0, and sendNextChunk skips the
            // acknowledged ones.
            subPacketIndex = 0;
            sendNextChunk();
        }
    }

    /**
     * Slices page pageIndex from fileData. The last page is padded with 0xFF up to pageSize: for a
     * 10000-byte file, page 2 holds 1808 bytes plus 2288 padding bytes.
     */
    private void loadNextPage() {


        if (pageIndex == totalPages - 1) {
            pageData = Arrays.copyOfRange(this.fileData, pageSize * pageIndex, this.fileData.length);
            if (pageData.length < pageSize) {
                byte[] padding = new byte[pageSize - pageData.length];
                for (int i = 0; i < padding.length; i++) {
                    padding[i] = (byte) 0xFF;
                }
                pageData = ByteUtils.concatBytes(pageData, padding);
            }
        } else {
            pageData = Arrays.copyOfRange(this.fileData, pageSize * pageIndex, pageSize * (pageIndex + 1));
        }
        subPacketIndex = 0;
        // A fresh all-zero bitmap of pageCount bytes makes the first pass send every chunk of the
        // page.
        ackBitmap = new byte[pageCount];
        sendPageStart();
    }

    /**
     * Handles 0x06 batches for bindProgressView (trackMode 1). Bytes 0-1 hold the total and bytes
     * 2-3 the current count, both read as 16-bit values, followed by 46-byte records. Each batch
     * cancels the pending timeout first, so the timeout fires only after 15 s with no batch.
     */
    private void parseTrackBatch(byte[] data) {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (circleProgress != null) {


            int allRecord = ByteUtils.readUint16LE(new byte[]{data[0], data[1]});
            int currentRecord = ByteUtils.readUint16LE(new byte[]{data[2], data[3]});
            // Percent is current over total, so 30 of 120 gives 25; the view update is posted to
            // uiHandler's thread.
            if (currentRecord != 0 && allRecord != 0) {
                float percent = (float) currentRecord / allRecord * 100;
                uiHandler.post(() -> circleProgress.setProgress((int) percent));

            }
        }
        // Whole records only: a 142-byte body gives (142 - 4) / 46 = 3 records, and a partial
        // trailing record is ignored.
        int packetCount = (data.length - 4) / 46;

        for (int i = 0; i < packetCount; i++) {

            GpsRecord info = parseLocationInfo(Arrays.copyOfRange(data, 4 + i * 46, 4 + (i + 1) * 46));

            locationList.add(info);

        }
        // The last batch is the one whose current bytes equal its total bytes; the accumulated
        // list is then reported complete.
        if (data[0] == data[2] && data[1] == data[3]) {

            listener.onRecordsLoaded(locationList, true);

        } else {

            // After 15 s without a batch, a resume request {current, total, 0xFE} is sent. It is
            // tried up to 4 times, waiting 5 s via timeoutHandler after each refusal.
            // Only then is the partial list reported with false.
            timeoutTask = new Runnable() {
                // attempts belongs to this runnable; a new batch replaces timeoutTask, so the
                // count starts again from 0.
                private int attempts = 0;

                @Override
                public void run() {
                    RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "未获取到巡护卡全部位置信息，进行续传");

                    if (attempts < 4) {
                        // The resume body is the current count, then the total, then 0xFE, the
                        // reverse order of the batch header. An accepted write ends this run
                        // without reposting, so progress then depends on the next batch arriving.
                        if (writeCharacteristicPacket(new byte[]{data[2], data[3], data[0], data[1], (byte) 0xFE})) {
                            return;
                        }
                        attempts++;
                        timeoutHandler.postDelayed(this, 5 * 1000L);
                        return;
                    }
                    listener.onRecordsLoaded(locationList, false);
                }
            };
            timeoutHandler.postDelayed(timeoutTask, 15 * 1000L);

        }
    }

    /**
     * Handles 0x06 batches for showProgress (trackMode 0) with the same header and record layout
     * as parseTrackBatch. It updates progressBar and hands the list to trackCallback when one is
     * set, otherwise to listener.onListUpdated.
     */
    private void parseAllTrackBatch(byte[] data) {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (progressBar != null) {


            int allRecord = ByteUtils.readUint16LE(new byte[]{data[0], data[1]});
            int currentRecord = ByteUtils.readUint16LE(new byte[]{data[2], data[3]});
            if (currentRecord != 0 && allRecord != 0) {
                float percent = (float) currentRecord / allRecord * 100;
                uiHandler.post(() -> progressBar.setProgress((int) percent));

            }
        }
        int packetCount = (data.length - 4) / 46;

        for (int i = 0; i < packetCount; i++) {

            GpsRecord info = parseLocationInfo(Arrays.copyOfRange(data, 4 + i * 46, 4 + (i + 1) * 46));

            locationList.add(info);


        }
        if (data[0] == data[2] && data[1] == data[3]) {
            if (trackCallback != null) {

                trackCallback.onRecordsLoaded(locationList, true);
            } else
                listener.onListUpdated(locationList, true);

        } else {
            // No resume here: after 15 s without a batch, the partial list is reported with false.
            timeoutTask = () -> {
                RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "未获取到巡护卡全部位置信息，主动弹出");
                if (trackCallback != null) {
                    trackCallback.onRecordsLoaded(locationList, false);
                } else
                    listener.onListUpdated(locationList, false);

            };
            timeoutHandler.postDelayed(timeoutTask, 15 * 1000L);
        }
    }

    /**
     * Each byte becomes two upper-case hex digits and a comma. OR-ing with 0x100 forces three
     * digits, so substring(1, 3) keeps a leading zero: {0x0A, (byte) 0xFF} gives 0A,FF, with a
     * trailing comma.
     */
    public static String toHexString(byte[] bytes) {
        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            hexString += (Integer.toHexString((bytes[i] & 0xFF) | 0x100).toUpperCase().substring(1, 3)) + ",";
        }
        return hexString;
    }

    /**
     * Decodes one 46-byte record. Bytes 0-3 hold a 32-bit id and byte 4 an unsigned byte; bytes
     * 5-12 hold a 64-bit time that dateFormat treats as milliseconds. Byte 13 is battery, 14-21
     * and 22-29 are the doubles lat and lon, and 30-33, 34-37 and 38-41 are the floats altitude,
     * speed and accuracy. Byte 42 is bearing, 43 satellites and 45 dgps; byte 44 is not read. A
     * shorter body throws.
     */
    private GpsRecord parseLocationInfo(byte[] body) {


        int id = ByteUtils.readInt32LE(new byte[]{body[0], body[1], body[2], body[3]});
        int id2 = ByteUtils.readUint8(new byte[]{body[4]});
        long recordTime = ByteUtils.readLong(new byte[]{body[5], body[6], body[7], body[8], body[9], body[10], body[11], body[12]}, 0, true);

        int battery = ByteUtils.readUint8(new byte[]{body[13]});
        double lat = ByteUtils.readDouble(new byte[]{body[14], body[15], body[16], body[17], body[18], body[19], body[20], body[21]});
        double lon = ByteUtils.readDouble(new byte[]{body[22], body[23], body[24], body[25], body[26], body[27], body[28], body[29]});

        float altitude = ByteUtils.readFloat(new byte[]{body[30], body[31], body[32], body[33]});

        float speed = ByteUtils.readFloat(new byte[]{body[34], body[35], body[36], body[37]});
        float accuracy = ByteUtils.readFloat(new byte[]{body[38], body[39], body[40], body[41]});

        int bearing = ByteUtils.readUint8(new byte[]{body[42]});
        int satellites = ByteUtils.readUint8(new byte[]{body[43]});
        int dgps = ByteUtils.readUint8(new byte[]{body[45]});


        GpsRecord gpsRecord = new GpsRecord(id, id2, recordTime, battery, lat, lon, altitude, speed, accuracy, bearing, satellites, dgps);

        RunLogger.log("卡位置信息接收:位置时间" + dateFormat.format(recordTime) + "当前时间" + dateFormat.format(System.currentTimeMillis()) + "id" + gpsRecord.getSequence() + "id2" + gpsRecord.getStatus() + "lon" + gpsRecord.getLatitude() + "lat" + gpsRecord.getLongitude());

        return gpsRecord;
    }

    /**
     * Frames body as FF FE, command, the first two bytes ByteUtils.intToBytes gives for the body
     * length, the body, an XOR check byte, then FF FD. The XOR covers command, both length bytes
     * and the body, not the FF FE header. A frame is the body length plus 8 bytes, so the 5-byte
     * resume request becomes 13.
     */
    private byte[] encodePacket(byte[] body, byte command) {

        byte[] len = ByteUtils.intToBytes(body.length);

        byte[] bb = ByteUtils.concatBytes(new byte[]{command, len[0], len[1]}, body);
        byte xorCheck = bb[0];
        for (int i = 1; i < bb.length; i++) {
            xorCheck = (byte) (xorCheck ^ bb[i]);
        }
        ByteUtils.checkXorZero(bb, xorCheck);
        return ByteUtils.concatBytes3(new byte[]{(byte) 0xFF, (byte) 0xFE, command, len[0], len[1]}, body, new byte[]{xorCheck, (byte) 0xFF, (byte) 0xFD});
    }


    /**
     * Writes body as is, with no frame or retry, to a characteristic of deviceInfoService, and
     * refuses without gatt, the service, the characteristic or the flow flag. A refused write
     * produces no write callback, so the firmware chain does not advance.
     */
    private boolean writeDeviceCharacteristic(byte[] body, String uuid) {
        if (gatt == null) {
            return false;
        }
        if (deviceInfoService == null) return false;
        BluetoothGattCharacteristic command = deviceInfoService.getCharacteristic(UUID.fromString(uuid));
        if (command == null) return false;
        if (!CardBindingState.getInstance().isFlowStarted()) return false;


        command.setValue(body);
        boolean success = gatt.writeCharacteristic(command);
        Log.i(tag, success + "writeOtaCharacteristic: " + toHexString(body));
        if (success) return success;
        else return false;

    }

    /**
     * Frames body with command and writes it to a characteristic of service. A failed write bumps
     * retryCount and repeats after 200 ms; the call that finds retryCount above 10 resets it and,
     * with a context, shows a dialog instead of writing. From zero, that is 11 failed writes,
     * about 2.2 s, before the dialog. Returns true whenever a write was attempted. Synchronized
     * with the read helpers, which share retryCount.
     */
    private synchronized boolean writeCharacteristicWithRetry(byte[] body, String uuid, byte command) {
        if (gatt == null) {
            return false;
        }
        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) return false;
        if (!CardBindingState.getInstance().isFlowStarted()) return false;


        if (retryCount > 10) {
            retryCount = 0;
            String message = "巡护卡交互失败，请检查设备";

            if (context != null) {
                switch (uuid) {
                    case "69400002-b5a3-f393-e0a9-e50e24dcca99":
                        message = body[0] == (byte) 0x01 ? "开启巡护失败，是否重新尝试" : "结束巡护失败，是否重新尝试";
                        break;
                    case "69400006-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护数据失败，是否重新尝试";
                        break;
                    case "69400008-b5a3-f393-e0a9-e50e24dcca99":
                        message = "设置定位频率失败，是否重新尝试";
                        break;
                    case "69400014-b5a3-f393-e0a9-e50e24dcca99":
                        message = "蓝牙校时设置失败，是否重新尝试";
                        break;
                    case "69400007-b5a3-f393-e0a9-e50e24dcca99":
                        message = "清空巡护信息失败，是否重新尝试";
                        break;
                    case "69400011-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取全部日志失败，是否重新尝试";
                        break;
                }
                RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "巡护卡写入失败：" + message);
                // The dialog text depends on which characteristic failed. A click on a view other
                // than R.id.dialog_sure calls this method again with the same arguments, and the
                // dialog is dismissed either way.
                DialogHelper.showMessageWithButtons(context, "提示", message, "重试", "取消",
                        new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                                if (v.getId() != R.id.dialog_sure) {
                                    writeCharacteristicWithRetry(body, uuid, command);
                                }
                                dialog.dismiss();

                            }
                        });
            }
            return false;
        }

        byte[] data = encodePacket(body, command);
        characteristic.setValue(data);
        boolean result = gatt.writeCharacteristic(characteristic);
        Log.i("gainPatrolState", "writeRXCharacteristic: ");
        RunLogger.log(result + "UUID：" + uuid + "写入参数：" + toHexString(data));
        if (!result) {
            retryCount++;
            // Retried after 200 ms on retryHandler; the caller has already received true.
            retryHandler.postDelayed(() -> writeCharacteristicWithRetry(body, uuid, command), 200);
        } else {
            retryCount = 0;
        }
        return true;
    }

    /**
     * Read counterpart with a 300 ms repeat and the same shared limit and dialog. It returns
     * gatt's result, so a failed first attempt reports false while the retry is still pending. The
     * value arrives in onCharacteristicRead and goes through handleNotification.
     */
    private synchronized boolean readCharacteristicWithRetry(String uuid) {

        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) return false;
        if (!CardBindingState.getInstance().isFlowStarted()) return false;
        if (retryCount > 10) {
            retryCount = 0;
            String message = "获取巡护卡信息失败，请检查设备";
            if (context != null) {
                switch (uuid) {
                    case "69400002-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡巡护状态失败, 是否重新尝试";
                        break;
                    case "69400003-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡信息失败, 是否重新尝试";
                        break;
                    case "69400008-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡定位频率失败, 是否重新尝试";
                        break;
                    case "69400014-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡时间失败, 是否重新尝试";
                        break;
                    case "69400004-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡电量失败, 是否重新尝试";
                        break;
                    case "69400010-b5a3-f393-e0a9-e50e24dcca99":
                        message = "获取巡护卡剩余空间失败, 是否重新尝试";
                        break;
                }
                RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "巡护卡读取失败：" + message);
                DialogHelper.showMessageWithButtons(context, "提示", message, "重试", "取消",
                        new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                                if (v.getId() != R.id.dialog_sure) {
                                    readCharacteristicWithRetry(uuid);
                                }
                                dialog.dismiss();

                            }
                        });
            }
            return false;
        }

        boolean result = gatt.readCharacteristic(characteristic);
        Log.i("gainPatrolState", "readRXCharacteristic: ");
        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "读取信息UUID：" + uuid + "读取结果：" + result);
        if (!result) {
            retryCount++;
            retryHandler.postDelayed(() -> readCharacteristicWithRetry(uuid), 300);
        } else {
            retryCount = 0;
        }

        return result;
    }

    /**
     * Reads a firmware characteristic once, with no retry; called only for the chunk bitmap on
     * 00007001.
     */
    private synchronized boolean readTrackCharacteristic(String uuid) {
        if (deviceInfoService == null) return false;
        BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) return false;
        if (!CardBindingState.getInstance().isFlowStarted()) return false;


        boolean result = gatt.readCharacteristic(characteristic);
        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "writeOtaCharacteristic：" + uuid + "读取结果：" + result);
        return result;
    }

    @Override
    public void setStatusListener(BluetoothEventAdapter bluetoothEventAdapter) {
        statusListener = bluetoothEventAdapter;
    }

    @Override
    public boolean isReady() {
        // Reads 69400010 through the retrying read helper; the value comes back in
        // onCharacteristicRead.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取存储空间");
        return readCharacteristicWithRetry("69400010-b5a3-f393-e0a9-e50e24dcca99");
    }

    @Override
    public boolean isBluetoothEnabled() {
        // Enables notification on 69400011 and writes body {1} with command -117; log parts
        // arriving as 0x0B notifications are assembled by parseLogResponse.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取日志");

        enableNotification("69400011-b5a3-f393-e0a9-e50e24dcca99");
        return writeCharacteristicWithRetry(new byte[]{1}, "69400011-b5a3-f393-e0a9-e50e24dcca99", (byte) -117);
    }

    /**
     * Returns false when service, the characteristic or gatt is missing, and otherwise the result
     * of setCharacteristicNotification.
     */
    private boolean enableNotification(String uuid) {

        if (service == null) return false;
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) return false;
        if (gatt == null) return false;

        return gatt.setCharacteristicNotification(characteristic, true);
    }

    @Override
    public boolean isDeviceBound() {
        // Only enables notification on 69400005; nothing is written.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡开启定位监听，开启后将3s接收一次定位信息");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("69400005-b5a3-f393-e0a9-e50e24dcca99"));
        if (characteristic != null) {

            return gatt.setCharacteristicNotification(characteristic, true);
        }

        return false;
    }

    @Override
    public boolean setAutoReconnect(boolean enabled) {
        // Stores dispatchMode before reading 69400002, so that handleNotification routes the reply
        // by it.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取巡护状态");
        dispatchMode = enabled;
        return readCharacteristicWithRetry("69400002-b5a3-f393-e0a9-e50e24dcca99");
    }

    private boolean dispatchMode;

    /**
     * 轨迹下载
     */
    @Override
    public boolean showProgress(String message, ProgressBar progressBar) {
        // Starts a track sync in trackMode 0. It stores progressBar, clears locationList, parses
        // message from hex into the request body and sends it on 69400006 with command -122.
        // Returns false when notification cannot be enabled.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡准备同步轨迹" + message);

        this.progressBar = progressBar;
        if (!enableNotification("69400006-b5a3-f393-e0a9-e50e24dcca99")) return false;
        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "请求同步轨迹" + message);

        Log.i(tag, "开始写入allTrackLocationInfoParse: " + dateFormat.format(System.currentTimeMillis()));
        locationList.clear();

        trackMode = 0;
        return writeCharacteristicWithRetry(ByteUtils.hexToBytes(message), "69400006-b5a3-f393-e0a9-e50e24dcca99", (byte) -122);
    }

    @Override
    public boolean bindProgressView(CircleProgressView circleProgress) {
        // Same request path as showProgress, but with trackMode 1 and a fixed body {0, 0, 0, 0,
        // 0xFF}; parseTrackBatch later sends {current, total, 0xFE} to resume.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡准备同步全部轨迹");
        this.circleProgress = circleProgress;

        if (!enableNotification("69400006-b5a3-f393-e0a9-e50e24dcca99")) return false;

        RunLogger.log(dateFormat.format(System.currentTimeMillis()) + "巡护卡准备同步全部轨迹，设置监听完成");
        Log.i(tag, "开始写入allTrackLocationInfoParse: " + dateFormat.format(System.currentTimeMillis()));
        locationList.clear();

        trackMode = 1;

        return writeCharacteristicWithRetry(new byte[]{0, 0, 0, 0, (byte) 0xFF}, "69400006-b5a3-f393-e0a9-e50e24dcca99", (byte) -122);
    }

    /**
     * 设定巡护状态
     */
    @Override
    public boolean setEnabled(boolean enabled) {
        // patrolState is stored before the write, so a 0x02 reply is read against the requested
        // state. If notification on 69400002 cannot be enabled, the body stays {0xFF} instead of
        // {1} or {0}, and it is still written with command -126.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡设定巡护状态" + enabled);

        patrolState = enabled;
        byte[] body = new byte[]{(byte) 0xFF};
        if (enableNotification("69400002-b5a3-f393-e0a9-e50e24dcca99")) {
            if (enabled) body = new byte[]{1};
            else body = new byte[]{0};
        }
        return writeCharacteristicWithRetry(body, "69400002-b5a3-f393-e0a9-e50e24dcca99", (byte) -126);
    }

    /**
     * 设置定位频率
     */
    @Override
    public boolean hasState(int time) {
        // Values above 32767 are rejected before anything is sent. Otherwise the first two bytes
        // of ByteUtils.intToBytes(time) go to 69400008 with command -120; nothing is written if
        // notification cannot be enabled.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡设定定位频率" + time);

        if (time > 32767) return false;
        if (enableNotification("69400008-b5a3-f393-e0a9-e50e24dcca99")) {
            byte[] bytes = ByteUtils.intToBytes(time);
            return writeCharacteristicWithRetry(new byte[]{bytes[0], bytes[1]}, "69400008-b5a3-f393-e0a9-e50e24dcca99", (byte) -120);
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        // Reads 69400008 through the retrying read helper; the reply comes back through
        // onCharacteristicRead.
        return readCharacteristicWithRetry("69400008-b5a3-f393-e0a9-e50e24dcca99");
    }

    @Override
    public void disconnect() {
        // Reads 69400005 through the retrying read helper, ignoring its result.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取定位状态");

        readCharacteristicWithRetry("69400005-b5a3-f393-e0a9-e50e24dcca99");
    }

    @Override
    public void release() {
        // Reads 69400004 through the retrying read helper, ignoring its result.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取剩余电量");
        readCharacteristicWithRetry("69400004-b5a3-f393-e0a9-e50e24dcca99");

    }

    @Override
    public void startScan() {
        // Reads 69400003; the reply is handled by case 0x03 in handleNotification.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡获取基本信息");
        readCharacteristicWithRetry("69400003-b5a3-f393-e0a9-e50e24dcca99");
    }

    /**
     * Starts a firmware upload: notification on 00007000 is enabled and piece 0, bytes 0-15 of
     * data, is written, after which write callbacks and step replies drive the rest. path must
     * name the image file, whose length and bytes are read once paging starts. Without
     * deviceInfoService, a toast is shown and false returned.
     */
    @Override
    public boolean sendData(byte[] data, String path) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "巡护卡固件升级");
        this.firmwareData = data;
        this.firmwareFile = new File(path);
        if (deviceInfoService == null) {
            ToastUtils.showToast(context, "蓝牙未连接");
            return false;
        }
        BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(UUID.fromString("00007000-0000-1000-8000-00805f9b34fb"));
        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            return sendFirmwarePage(data, 0);
        }
        return false;
    }

    /**
     * Writes {1, index} followed by bytes index * 16 up to (index + 1) * 16 of data.
     * Arrays.copyOfRange pads with zeros when data is shorter and throws when index * 16 is past
     * its end.
     */
    private boolean sendFirmwarePage(byte[] data, int index) {

        byte[] firmwarePid = {1, (byte) index};

        byte[] firmwarePart = Arrays.copyOfRange(data, index * 16, (index + 1) * 16);
        byte[] fwPacket = ByteUtils.concatBytes(firmwarePid, firmwarePart);
        writeDeviceCharacteristic(fwPacket, "00007000-0000-1000-8000-00805f9b34fb");
        return false;
    }


    /**
     * Accepts and ignores the listener, returning true.
     */
    @Override
    public boolean registerScanListener(RtkBluetoothManager.ConnectionListener connectionListener) {
        return true;
    }
}
