/*
 * Lazily created singleton that combines three connectivity signals with the login state for gate
 * checks: the common NetworkUtils type and connected flags, the ConnectivityManager active
 * network, and NetworkMonitor. isOfflineOrNotLogin and checkNetworkWithPrompt return true when the
 * caller should not go online; the prompt variant also shows a message dialog or starts a
 * re-login.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.network2.NetworkMonitor;

public class NetworkUtils {
    private static NetworkUtils instance; // 静态单例实例

    public static NetworkUtils getInstance() {
        // 第一次检查，避免不必要的同步
        if (instance == null) {
            synchronized (NetworkUtils.class) {
                // 第二次检查，确保只创建一个实例
                if (instance == null) {
                    instance = new NetworkUtils();
                }
            }
        }
        return instance;
    }

    //网络可用：网络类型不为断网或网络已连接，且NetworkMonitor监听结果为已连接
    public boolean isNetworkUsable(){
        // The first part passes if either the type is not NETWORK_NO or the common check reports
        // connected, but NetworkMonitor must report connected in every case.
        return (com.calvira.dradavo.common.NetworkUtils.getNetworkType() !=
                com.calvira.dradavo.common.NetworkUtils.NetworkState.NETWORK_NO || com.calvira.dradavo.common.NetworkUtils.isConnected())
                && NetworkMonitor.getInstance().isConnected();
    }

    /**
     * 网络是否连接
     * @param activity
     * @return
     */
    public boolean isNetworkConnected(Context activity){
        boolean isNetworkConnected = false;
        // A null context or no active network yields false.
        if (activity != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                isNetworkConnected = mNetworkInfo.isAvailable();
            }
        }
        return isNetworkConnected;
    }

    /**
     * 离线模式判定
     * @return
     */
    public boolean isOfflineOrNotLogin(Context activity) {
        // Offline when there is no network type or no connection; with a network, a missing active
        // network from ConnectivityManager or login state 1 also counts as offline.
        if (com.calvira.dradavo.common.NetworkUtils.getNetworkType() ==
                com.calvira.dradavo.common.NetworkUtils.NetworkState.NETWORK_NO
                || !com.calvira.dradavo.common.NetworkUtils.isConnected()) {
           return true;
        }
        else {
            if (!isNetworkConnected(activity)){
                return true;
            }
            return 1 == LoginState.getInstance().getState();
        }
    }

    /**
     * 网络校验并提示用户
     * @return
     */
    public boolean checkNetworkWithPrompt(Context activity) {
        // True means blocked: a dialog is shown for no network type or no connection, and a
        // different one when NetworkMonitor reports no link.
        if (com.calvira.dradavo.common.NetworkUtils.getNetworkType() ==
                com.calvira.dradavo.common.NetworkUtils.NetworkState.NETWORK_NO ||
                !com.calvira.dradavo.common.NetworkUtils.isConnected()) {
            String msg = "网络连接不可用，检查网络是否打开！";
            DialogHelper.showDefaultTitleMessage(activity, msg);
            return true;
        }
        else {
            if (!NetworkMonitor.getInstance().isConnected()){
                String msg = "网络连接不可用，检查网络是否连通！";
                DialogHelper.showDefaultTitleMessage(activity, msg);
                return true;
            }
            // Login state 1 starts a login with no dialog and still returns true, so the caller
            // stops this attempt.
            if(1 == LoginState.getInstance().getState()){
                // 异步重新登录
                new LoginManager().login();
                return true;
            }
        }
        return false;
    }
}
