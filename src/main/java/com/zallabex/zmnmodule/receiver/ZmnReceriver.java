/*
 * Passes each broadcast on without checking its action, giving the monitor only the context.
 */
package com.zallabex.zmnmodule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallabex.zmnmodule.network2.NetworkChangeListener;

/**
 * Connectivity broadcasts, handed on to the network monitor that the services register.
 */
public class ZmnReceriver extends BroadcastReceiver {
    private NetworkChangeListener networkMonitor;

    /**
     * A later call replaces the monitor; null stops the forwarding.
     */
    public void setNetworkMonitor(NetworkChangeListener networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Until setNetworkMonitor is called, broadcasts are dropped.
        if (networkMonitor != null) {
            networkMonitor.onNetworkChanged(context);
        }
    }
}
