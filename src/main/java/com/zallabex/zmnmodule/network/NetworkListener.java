/*
 * Watches connectivity and forwards each change to NetworkManager through a StartupTask. The
 * constructor picks the mechanism once: a NetworkCallback from API 21 on, otherwise a broadcast
 * receiver. register and unRegister then use the matching branch on the same instance, with
 * register called first.
 */
package com.zallabex.zmnmodule.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.calvira.dradavo.error.StartupTask;

public class NetworkListener {
    private Context context;
    private BroadcastReceiver networkListen;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkListener(Context ctx) {
        this.context = ctx;
        // Only one of networkCallback and networkListen is created, so the other stays null for
        // the life of the object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("TAG", "网络可用的回调");
                    // These callbacks arrive on a ConnectivityManager thread rather than the main
                    // thread, and use the constructor's context.
                    networkChange(getContext());
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.i("TAG", "网络丢失的回调");
                    networkChange(getContext());
                }
            };
        } else {
            networkListen = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("TAG", "网络变化的回调");
                    networkChange(context);
                }
            };
        }
    }

    private void networkChange(Context context) {
        // run_try receives the context and passes it to the shared NetworkManager, so every event
        // path ends there.
        new StartupTask(context) {
            @Override
            public void run_try(Context context) throws Exception {
                NetworkManager.getInstance().networkChange(context);
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public void register(Context ctx) {
        Log.i("TAG", "开始监听网络变化");
        ConnectivityManager conn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 26 only changes to the system default network are reported; on 21–25 the
        // default-built request can match several networks, so onAvailable and onLost may fire
        // once per network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            conn.registerDefaultNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder().build();
            conn.registerNetworkCallback(request, networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkListen, intentFilter);
        }
    }



    public void unRegister(Context ctx) {
        Log.i("TAG", "结束监听网络变化");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager conn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            conn.unregisterNetworkCallback(networkCallback);
        } else {
            // The receiver was registered on the constructor's context, so ctx must be that same
            // context or Android throws IllegalArgumentException.
            ctx.unregisterReceiver(networkListen);
        }
    }
}
