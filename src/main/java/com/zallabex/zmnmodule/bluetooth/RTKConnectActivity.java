/*
 * Screen for choosing and connecting an RTK receiver over Bluetooth. onCreate loads bonded devices
 * into the first list, and a background thread keeps restarting discovery while the scanning flag
 * is true. Each ACTION_FOUND broadcast for a named device not already listed adds it to the second
 * list. Picking a row in one list clears the selection in the other, and the connect button uses
 * whichever is selected: a paired device connects through RtkBluetoothManager, a discovered one
 * through PatrolCardModel. Connection changes reported to connectListener stop scanning and update
 * the status text on the UI thread.
 */
package com.zallabex.zmnmodule.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.bluetooth2.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RTKConnectActivity extends FragmentActivity {

    private TextView connectNameView;
    private ListView pairedListView;
    private ListView availableListView;
    private Button scanButton;
    private ImageView scanImage;
    private DeviceListAdapter pairedAdapter;
    private DeviceListAdapter availableAdapter;
    /**
     * Both lists are handed by reference to the adapters, so adding to a list and notifying its
     * adapter is enough to refresh it.
     */
    private List<DeviceItem> pairedDevices = new ArrayList<>();
    private List<DeviceItem> foundDevices = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;


    private void initView() {
        connectNameView = findViewById(R.id.connect_name);
        // Shows an already connected device by name on entry; the connection callback later shows
        // the address instead.
        if(RtkBluetoothManager.getInstance(null).getDevice() != null) {
            connectNameView.setText("已连接设备："+ RtkBluetoothManager.getInstance(null).getDevice().getName());
        }
        pairedListView = (ListView) findViewById(R.id.bluetooth_list);
        pairedAdapter = new DeviceListAdapter(this, pairedDevices);
        availableAdapter = new DeviceListAdapter(this, foundDevices);
        scanButton = findViewById(R.id.checkbox_saomiao);
        scanButton.setOnClickListener(clickListener);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        availableListView = findViewById(R.id.bluetooth_list_keyong);
        availableListView.setAdapter(availableAdapter);
        availableListView.setOnItemClickListener(itemClickListener);
        scanImage = findViewById(R.id.saomiao_image);
        findViewById(R.id.bluetooth_connect).setOnClickListener(clickListener);
        findViewById(R.id.bluetooth_close).setOnClickListener(clickListener);
        findViewById(R.id.bluetooth_showtx).setOnClickListener(clickListener);
        // Scanning starts as soon as the views exist, since the scanning field is already true
        // from its initializer.
        startScanning();
    }


    /**
     * Each callback posts its work through runOnUiThread, so views are touched only on the main
     * thread whichever thread reports the event.
     */
    private RtkBluetoothManager.ConnectionListener connectListener = new RtkBluetoothManager.ConnectionListener() {

        @Override
        public void onConnectionChanged(final boolean isConnected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Either outcome ends scanning: clearing the flag lets the scan thread leave
                    // its loop, and cancelDiscovery stops the round in progress.
                    if (isConnected) {
                        scanning = false;
                        bluetoothAdapter.cancelDiscovery();
                        scanImage.setVisibility(View.GONE);
                        Toast.makeText(RTKConnectActivity.this, "扫描已关闭", Toast.LENGTH_LONG).show();
                        if(RtkBluetoothManager.getInstance(null).getDevice() != null) {
                            connectNameView.setText("已连接设备" +
                                    RtkBluetoothManager.getInstance(null).getDevice().getAddress()
                            );
                        }
                    }else {
                        scanning = false;
                        bluetoothAdapter.cancelDiscovery();
                        scanImage.setVisibility(View.GONE);
                        Toast.makeText(RTKConnectActivity.this, "扫描已关闭", Toast.LENGTH_LONG).show();
                        // On disconnect or failure the manager's device is cleared, so later
                        // adapter redraws no longer mark it as connected and the service button
                        // does nothing.
                        RtkBluetoothManager.getInstance(null).setDevice(null);

                        connectNameView.setText("连接失败");

                    }
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RTKConnectActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onServices(final List<String> list) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Copies the service strings into an array for the list dialog; the click
                    // handler is empty, so the dialog only displays them.
                    String[] dd = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        dd[i] = list.get(i);
                    }

                    DialogHelper.showListDialog(RTKConnectActivity.this, "展示特性", dd, new ClickListener()
                    {
                        @Override
                        public void onDialogClick(final DialogInterface dialog, final int which) throws Exception
                        {

                        }
                    });
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code below requires Bluetooth hardware, since getDefaultAdapter returns null when
        // there is none.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Bonded devices are loaded before initView creates the adapters, so the paired list is
        // already filled when first drawn.
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {
                device.getBluetoothClass();
                Log.i("123123", device.getName() + " android123 " + device.getAddress());
                DeviceItem deviceItem = new DeviceItem(device.getAddress(), device.getName(), device);
                this.pairedDevices.add(deviceItem);
            }
        }

        setContentView(R.layout.activity_rtk_connect);
        setTitle("RTK连接");
        initView();
        // Only ACTION_FOUND is listened for; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, filter);
        // Registers connectListener with the manager; the discovered-device connect path also
        // registers it with PatrolCardModel.
        RtkBluetoothManager.getInstance(null).setListener(connectListener);
        AppSettings.getInstance().getPreferenceString("CONNECT_RTK_MAC");
    }



    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        // stop the scanning thread so it does not restart discovery
        scanning = false;
        bluetoothAdapter.cancelDiscovery();
        super.onDestroy();
        unregisterReceiver(discoveryReceiver);
    }

    /**
     * Written on the UI thread and read by the scan thread; starting true lets the thread launched
     * from initView loop straight away.
     */
    private boolean scanning = true;

    /**
     * Each call starts a new thread. While discovery is running it rechecks every 3 seconds; when
     * discovery has ended it calls startDiscovery and checks again at once. Discovery therefore
     * repeats until scanning turns false, and on exit the thread cancels any round still running.
     */
    private void startScanning() {

        new Thread(){
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                super.run();
                while (scanning) {
                    if (bluetoothAdapter.isDiscovering()) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }else {
                        bluetoothAdapter.startDiscovery();
                    }
                }
                bluetoothAdapter.cancelDiscovery();
            }
        }.start();

    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.bluetooth_connect) {
                // A paired selection takes priority; the available list is used only when no
                // paired row is selected, and -1 in both asks the user to pick a device.
                int deviceItem = pairedAdapter.getSelectedPosition();
                if (deviceItem == -1) {
                    int position = availableAdapter.getSelectedPosition();
                    if(position == -1) {
                        DialogHelper.getInstance();
                        DialogHelper.showDefaultTitleMessage(RTKConnectActivity.this, "请选择连接设备");
                        return;
                    }

                    DeviceItem item = availableAdapter.getItem(position);
                    // The item is stored as the manager's device before PatrolCardModel connects,
                    // so getDevice checks here and in the adapters see it.
                    RtkBluetoothManager.getInstance(null).setDevice(item);
                    PatrolCardModel.getInstance().registerScanListener(connectListener);
                    PatrolCardModel.getInstance().connectWithCallback(RTKConnectActivity.this,
                            new DeviceInfo(
                                    item.getAddress(),
                                    item.getName(),
                                    item.getDevice()
                            )
                    );
                } else {
                    DeviceItem item = pairedAdapter.getItem(deviceItem);
                    RtkBluetoothManager.getInstance(null).setDevice(item);
                    // Paired devices connect through the manager directly.
                    RtkBluetoothManager.getInstance(null).connect(RTKConnectActivity.this);
                }
            } else if (v.getId() == R.id.bluetooth_close) {
                RtkBluetoothManager.getInstance(null).disconnect(RTKConnectActivity.this);

            } else if (v.getId() == R.id.checkbox_saomiao) {
                // Toggles scanning: turning it off clears the flag and stops discovery, and
                // turning it on starts a fresh scan thread because the previous one exits once the
                // flag is false.
                if (scanning) {
                    scanning = false;
                    bluetoothAdapter.cancelDiscovery();
                    scanImage.setVisibility(View.GONE);
                    Toast.makeText(RTKConnectActivity.this, "扫描已关闭", Toast.LENGTH_LONG).show();
                } else {
                    scanning = true;
                    startScanning();
                    scanImage.setVisibility(View.VISIBLE);
                    Toast.makeText(RTKConnectActivity.this, "正在扫描附近设备", Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.bluetooth_showtx) {
                // Service discovery is asked for only when the manager has a device set.
                if(RtkBluetoothManager.getInstance(null).getDevice() != null) {
                    RtkBluetoothManager.getInstance(null).discoverServices();
                }
            }
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selection is exclusive across the two lists: picking a row in one resets the other
            // to -1, and both are redrawn so their highlights update.
            if (parent.getId() == R.id.bluetooth_list) {
                pairedAdapter.setSelectedPosition(position);
                pairedAdapter.notifyDataSetChanged();
                availableAdapter.setSelectedPosition(-1);
                availableAdapter.notifyDataSetChanged();
            } else if (parent.getId() == R.id.bluetooth_list_keyong) {
                pairedAdapter.setSelectedPosition(-1);
                pairedAdapter.notifyDataSetChanged();
                availableAdapter.setSelectedPosition(position);
                availableAdapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getBluetoothClass();
                // Devices without a name are skipped, so they never appear in the available list.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                DeviceItem deviceItem = new DeviceItem(device.getAddress(), device.getName(), device);
                // Duplicates are found through DeviceItem.equals, that is by address, in both
                // lists. A bonded device found by discovery, or a device reported again in a later
                // round, is therefore not added twice.
                if (!foundDevices.contains(deviceItem) && !pairedDevices.contains(deviceItem)) {
                    foundDevices.add(deviceItem);
                    // setDevices hands over the same list again; notifyDataSetChanged is what
                    // redraws the new row.
                    availableAdapter.setDevices(foundDevices);
                    availableAdapter.notifyDataSetChanged();
                }
            }
        }
    };


}
