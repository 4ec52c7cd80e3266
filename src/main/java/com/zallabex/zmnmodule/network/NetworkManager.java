/*
 * Holds one eagerly created shared instance; NetworkListener calls its networkChange on each
 * connectivity event.
 */
package com.zallabex.zmnmodule.network;

import android.content.Context;

public class NetworkManager {
    private static NetworkManager instance = new NetworkManager();
    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkListener networkListener;

    public void networkChange(Context ctx) {
    }
}
