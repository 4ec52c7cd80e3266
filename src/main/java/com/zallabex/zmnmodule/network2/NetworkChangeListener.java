/*
 * Callback for a device network change; NetworkMonitor implements it.
 */
package com.zallabex.zmnmodule.network2;

import android.content.Context;

public interface NetworkChangeListener {
    void onNetworkChanged(Context context);
}
