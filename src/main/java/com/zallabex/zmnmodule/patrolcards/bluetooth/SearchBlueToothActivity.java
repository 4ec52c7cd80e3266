/*
 * Builds its list view in code and starts an LE scan in onCreate, stopping it in onDestroy; each
 * result adds a row only for an address not seen before, and the addresses list runs parallel to
 * the adapter's rows.
 */
package com.zallabex.zmnmodule.patrolcards.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches for Bluetooth LE devices and lists each once, by name and address. Tapping one returns
 * its address in the "mac" extra.
 */
public class SearchBlueToothActivity extends Activity {
    /**
     * Same order as the adapter's rows, so a tapped position indexes the address.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (addresses.contains(device.getAddress())) return;
            addresses.add(device.getAddress());
            // A device without a name shows its address alone; a named one gets two spaces before
            // the address.
            adapter.add((device.getName() == null ? "" : device.getName() + "  ") + device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("搜索巡护卡");
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("mac", addresses.get(position)));
            finish();
        });
        setContentView(list);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter or LE scanner no scan starts and the list stays empty.
        scanner = bluetooth == null ? null : bluetooth.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        // Must pass the same callback object that started the scan.
        if (scanner != null) scanner.stopScan(scanCallback);
        super.onDestroy();
    }
}
