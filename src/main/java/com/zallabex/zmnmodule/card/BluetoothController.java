/*
 * Lists the calls the screens make on the patrol card: registering listeners for card events,
 * records and tracks, scanning, connecting and disconnecting, querying Bluetooth, binding and
 * connection state, driving progress views, sending data and releasing the link. Results come back
 * through BluetoothEventAdapter and RecordListener.
 */
package com.zallabex.zmnmodule.card;

import android.content.Context;
import android.widget.ProgressBar;

import com.zallabex.zmnmodule.bluetooth.RtkBluetoothManager;
import com.zallabex.zmnmodule.bluetooth2.DeviceInfo;
import com.zallabex.zmnmodule.view.CircleProgressView;

/** The patrol card over Bluetooth LE, as the screens use it. */
public interface BluetoothController {
    /**
     * This method takes a Context along with the listener, whereas setTrackListener and
     * setStatusListener take only the listener.
     */
    void addListenerWithContext(BluetoothEventAdapter bluetoothEventAdapter, Context context);

    void setRecordListener(RecordListener recordListener);

    void connect(Context con);

    void connectWithCallback(Context context, DeviceInfo device);

    void stopScan();

    boolean isScanning();

    void setTrackListener(BluetoothEventAdapter listener);

    void setStatusListener(BluetoothEventAdapter bluetoothEventAdapter);

    boolean isReady();

    boolean isBluetoothEnabled();

    boolean isDeviceBound();

    boolean setAutoReconnect(boolean enabled);

    boolean showProgress(String message, ProgressBar progressBar);

    boolean bindProgressView(CircleProgressView circleProgress);

    boolean setEnabled(boolean enabled);

    boolean hasState(int time);

    boolean isConnected();

    void disconnect();

    void release();

    void startScan();

    /**
     * Returns a boolean, so the caller learns from the return value whether the data was sent.
     */
    boolean sendData(byte[] data, String path);

    boolean registerScanListener(RtkBluetoothManager.ConnectionListener connectionListener);
}
