/*
 * Shows a help page in a WebView, chosen by the "type" extra. "explain" loads the patrol-card
 * manual and "location_notice" loads the patrol-card location page, both under ServerUrls.helpUrl.
 * JavaScript and zoom are on and caching is off. Any other type leaves the title unset and loads
 * nothing.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.track.ServerUrls;

public class CardExplainActivity extends BaseZHActivity {
    private WebView webView;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_card_explain);
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");

        webView = findViewById(R.id.webview);
        // 获取WebSettings对象
        WebSettings webSettings = webView.getSettings();

        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);

        // 启用缩放
        webSettings.setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 禁用缓存
        // 加载网页
        if (type.equals("explain")) {
            setTitle("巡护卡使用说明");
            webView.loadUrl(ServerUrls.helpUrl + "/manuals/patrolCardManuals.html");
        } else if (type.equals("location_notice")) {
            setTitle("巡护卡定位");
            webView.loadUrl(ServerUrls.helpUrl + "/manuals/patrolCardProblem.html");
        }
    }

}
