/*
 * Wraps a scanned Bluetooth device together with a display name, and identifies entries by that
 * name.
 */
package com.zallabex.zmnmodule.bluetooth2;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    private String name;
    private BluetoothDevice device;

    public DeviceInfo(String name, String mac, BluetoothDevice device) {
        this.name = name;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
    public String getName() {
        return this.name;
    }
    /**
     * Equality rests on the name alone, so two devices with the same name match even if they are
     * different hardware.
     */
    @Override
    public boolean equals(Object other) {
        DeviceInfo info = (DeviceInfo)other;
        return this.name.equals(info.getName());
    }
}
