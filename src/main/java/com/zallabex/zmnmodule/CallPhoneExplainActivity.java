/*
 * Shows a help page from the app's server in a WebView, and swaps in an error view when the main
 * page fails to load. The first page loads with no extra headers. Each link the user follows is
 * intercepted: if it has the same scheme, host and port as ServerUrls.baseUrl, it is reloaded with
 * the session token in an Authorization header; any other link loads plainly.
 */
package com.zallabex.zmnmodule;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallabex.zmnmodule.activity.BaseZHActivity;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.login2.UserSession;

import java.util.HashMap;
import java.util.Map;

public class CallPhoneExplainActivity extends BaseZHActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("拨打电话说明");
        setContentView(R.layout.call_phone_activity);

        WebView webView = findViewById(R.id.webview);
        // 失败view
        final View errorLayout = findViewById(R.id.error_layout);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // 错误处理
                if (request.isForMainFrame()) {
                    errorLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Because the method returns true below, the WebView does not navigate on its own,
                // so every followed link goes through one of these two loadUrl calls.
                if (isServerUrl(url)) {
                    Map<String, String> head = new HashMap<>();
                    head.put("Authorization",  UserSession.getInstance().getToken());

                    view.loadUrl(url, head);//点击跳转刷新页面
                } else {
                    view.loadUrl(url);
                }

                return true;//已自行加载，拦截默认处理
            }
        });

        String url = ServerUrls.baseUrl + "/" + ServerUrls.webServicePath + "/help/call.html";
        webView.loadUrl(url);//加载

    }

    private static boolean isServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(String.valueOf(ServerUrls.baseUrl));
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(target.getHost())
                && server.getScheme() != null
                && server.getScheme().equalsIgnoreCase(target.getScheme())
                && server.getPort() == target.getPort();
    }
}
