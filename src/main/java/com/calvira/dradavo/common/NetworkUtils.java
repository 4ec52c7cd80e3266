/*
 * Classifies the current network into an enum and answers whether one is available or connected,
 * asking ConnectivityManager anew on every call. The other names are aliases of three checks:
 * getNetworkState, isConnected and isNetworkAvailable.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state of the device, read through the application context that AppSettings holds.
 */
public class NetworkUtils {

    public enum NetworkState {
        NETWORK_NO, NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_UNKNOWN
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AppSettings.getInstance().getContext();
        // Before AppSettings has a context, or without the system service, null is returned and
        // every check reports no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static NetworkState getNetworkState() {
        NetworkInfo info = getActiveNetworkInfo();
        // An available network that is not yet connected still reaches the type switch, so it can
        // be reported as Wi-Fi or mobile.
        if (info == null || !info.isAvailable()) {
            return NetworkState.NETWORK_NO;
        }
        // Types other than Wi-Fi, mobile and Ethernet give NETWORK_UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkState.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkState.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkState.NETWORK_ETHERNET;
            default:
                return NetworkState.NETWORK_UNKNOWN;
        }
    }

    public static NetworkState getNetworkType() {
        return getNetworkState();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isConnected();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isAvailable() {
        return isNetworkAvailable();
    }

    public static boolean isOnline() {
        return isConnected();
    }
}
