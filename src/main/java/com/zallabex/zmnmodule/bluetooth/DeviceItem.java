/*
 * Holds a Bluetooth device's address, name and platform handle for display in the device lists.
 */
package com.zallabex.zmnmodule.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceItem {


    private String address;

    private String name;

    private BluetoothDevice device;

    public DeviceItem(String address, String name, BluetoothDevice device) {
        this.address = address;
        this.name = name;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        DeviceItem deviceItem = (DeviceItem) obj;

        // Equality rests on the address alone, so the same device seen twice under a different
        // name still counts as a duplicate in contains() checks.
        if (this.address.equals(deviceItem.getAddress())) {
            return true;
        } else {
            return false;
        }

    }
}
