package cn.dradavo.mapzone.tiles;

import com.calvira.dradavo.common.NetworkUtils;

/**
 * Whether tiles can be fetched now: status 0 while the device has a connected network, 1 while it
 * has none (a failed tile then waits for the network instead of counting as failed).
 */
public class NetworkState {
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;
    private static final NetworkState INSTANCE = new NetworkState();

    public static NetworkState getInstance() {
        return INSTANCE;
    }

    public int getStatus() {
        return NetworkUtils.isConnected() ? CONNECTED : DISCONNECTED;
    }
}
