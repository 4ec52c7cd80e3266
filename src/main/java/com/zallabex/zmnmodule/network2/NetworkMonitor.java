/*
 * Tracks whether server calls are getting through and reacts to device network changes.
 * setConnected notifies every listener and counts failures, switching ServerAddressManager to
 * another server after too many. onNetworkChanged demotes LoginState from 0 to 1 when the network
 * goes away. When the network returns with state 1, it runs a fresh LoginManager login; a result
 * code 2 is posted to the handler, which shows ExitLoginPopup with the context given to
 * setContext.
 */
package com.zallabex.zmnmodule.network2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvira.dradavo.common.NetworkUtils;
import com.zallabex.zmnmodule.activity.popup.ExitLoginPopup;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor implements NetworkChangeListener {
    private Context context;
    private static NetworkMonitor instance;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private NetworkMonitor() {

    }

    private boolean connected = false;
    private int failCount = 0;
    /**
     * A plain list: the same listener added twice is notified twice, and removeListener drops one
     * occurrence.
     */
    List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;

        // failCount rises only on false and is cleared only after a switch, so the ninth failure
        // since the last switch moves to the next server.
        if(!connected){
            failCount++;
            Log.d(PhoneUtil.label,"接口连接失败");
        }

        for (ConnectionListener listener : listeners) {
            listener.onConnectionChanged(connected);
        }

        // 连续失败次数过多时切换到下一个服务器
        if (failCount > 8) {
            ServerAddressManager.getInstance().switchServer();
            failCount = 0;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onNetworkChanged(Context context) {
        Log.i(PhoneUtil.label, "网络发生变化......");
        if (NetworkUtils.getNetworkType().equals(NetworkUtils.NetworkState.NETWORK_NO)) {
            this.setConnected(false);
            if (LoginState.getInstance().getState() == 0) {
                LoginState.getInstance().setState(1);
            }
        } else {
            this.setConnected(true);
            if (1 == LoginState.getInstance().getState()) {
                LoginManager login = new LoginManager();
                login.setCallback(new LoginManager.LoginCallback() {
                    @Override
                    public void onLoginResult(int resultCode, String response) {
                        if (resultCode == 2) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
                login.login();
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * created the singleton; context must be set beforehand, or the popup is given null.
     */
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 2){
                new ExitLoginPopup(context).show();
            }
        }
    };

}
