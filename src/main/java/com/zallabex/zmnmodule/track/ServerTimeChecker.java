/*
 * Probes a URL on a LoadingTask and reports through ServerTimeCallback whether the server answered
 * with a Date header.
 */
package com.zallabex.zmnmodule.track;

import android.content.Context;

import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;

import java.net.URL;
import java.net.URLConnection;

/**
 * 检查服务器是否可达
 * 
 */
public class ServerTimeChecker {

    // 检查结果回调接口
    public interface ServerTimeCallback {

        void onResult(boolean reachable, String result);

    }

    /**
     * 根据url判断服务器链接
     * 
     * @param url
     * @param callback
     */
    public static void checkServerTime(final String url, final ServerTimeCallback callback) {
        new LoadingTask(null, null, new TaskCallback() {

            // Written in compute and read in onResult; it stays false when the device reports no
            // network, since no connection is attempted then.
            private boolean reachable = false;

            @Override
            public Object compute() throws Exception {
                StringBuffer sb = new StringBuffer();
                URLConnection connection;
                if (NetworkUtils.isNetworkConnected()) {
                    connection = new URL(url).openConnection();
                    // Only the connect phase is bounded, to 3000 ms; no read timeout is set.
                    connection.setConnectTimeout(3000);
                    // 尝试连接
                    connection.connect();
                    // getDate returns 0 when the response has no Date header, so a reply without
                    // one counts as unreachable.
                    if (connection.getDate() != 0) {
                        reachable = true;
                    } else {
                        reachable = false;
                    }
                }

                return sb;
            }

            @Override
            public boolean onResult(Context context, Object result) throws Exception {
                StringBuffer sb = (StringBuffer) result;
                callback.onResult(reachable, sb.toString());
                return false;
            }

            @Override
            public void onDismissed(Context context) throws Exception {
                // A dismissed task reports unreachable with an empty string.
                callback.onResult(false, "");
            }

        }).execute();

    }

}
