/*
 * Shows the firmware changelog page from the help server in a WebView. The no-cache mode makes
 * each opening fetch the page from the network instead of using a stored copy.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.track.ServerUrls;

public class OtaLogActivity extends BaseZHActivity {

    private WebView webView;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setContentView(R.layout.activity_ota_log);
        setTitle("固件更新日志");

        webView = findViewById(R.id.xh_about_version_describe);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(ServerUrls.helpUrl + "/lht/upload_log/versiondescribe.html");
    }
}
