/*
 * Receives every connectivity report NetworkMonitor.setConnected makes, true or false.
 */
package com.zallabex.zmnmodule.network2;

public interface ConnectionListener {
    void onConnectionChanged(boolean connected);
}
