/*
 * Shows a help page in a WebView, passing the device's model, brand, OS version, HarmonyOS flag
 * and platform version to the server as query parameters. onInitialize builds the layout and
 * configures the WebView. It installs a client that replaces the page with an error layout when
 * the main document fails to load, and that keeps every link inside the view. It then logs the
 * device data and loads the composed URL. onSafeDestroy detaches the WebView from its parent and
 * clears its children.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.sos.DeviceInfoUtil;

public class XhKeepBackgroundActivity extends BaseZHActivity {


    WebView webView;

    LinearLayout menuBar;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.keep_background);
        setToolbarVisible(true);
        setTitle("白名单设置");
        menuBar = findViewById(R.id.menu_bar);
        // Tapping the menu bar closes the activity, so it works as a back button.
        menuBar.setOnClickListener(v->{
            finish();
        });
        webView = findViewById(R.id.xh_about_version_describe);
        View errorLayout = findViewById(R.id.error_layout);
        WebSettings settings = webView.getSettings();
        //支持js
        settings.setJavaScriptEnabled(true);
        //设置Web视图
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        //是否可以无限放大
        settings.setSupportZoom(true);
        //缓存模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        //插件
        settings.setPluginState(WebSettings.PluginState.ON);
        //排版适应屏幕
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Mixed content mode is set only on API levels above LOLLIPOP (21); on API 21 and below
        // the platform default stays in effect.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The failed request is compared with the WebView's current URL so only a failure
                // of the main page shows the error layout; failed images, scripts or other
                // sub-resources leave the page visible.
                if (request.getUrl().toString().equals(XhKeepBackgroundActivity.this.webView.getUrl())) {
                    errorLayout.setVisibility(View.VISIBLE);
                    XhKeepBackgroundActivity.this.webView.setVisibility(View.GONE);
                }
            }

            //协议跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link is loaded in this same WebView, and returning true tells the
                // framework the load is handled here, so no external browser is launched.
                view.loadUrl(url);
                return true;
            }


        });
        settings.setBlockNetworkImage(false);
        RunLogger.log("SystemUtil.getDeviceBrand():" + DeviceInfoUtil.getBrand());
        RunLogger.log("SystemUtil.getSystemVersion():" + DeviceInfoUtil.getOsVersion());
        // The query string combines DeviceInfoUtil values; is_harmonyos is sent as 1 when
        // isHarmonyOs() is true and 0 otherwise.
        String url = ServerUrls.helpUrl + "/patrol/help/help.htm?model=" + DeviceInfoUtil.getModel()
                + "&brand=" + DeviceInfoUtil.getBrand()
                + "&version=" + DeviceInfoUtil.getOsVersion()
                + "&is_harmonyos=" + (DeviceInfoUtil.isHarmonyOs()?"1":"0")
                + "&harmony_version=" + DeviceInfoUtil.getPlatformVersion();
        RunLogger.log("XhKeepBackgroundActivity: url->" + url);
        webView.loadUrl(url);

    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        if (webView != null) {
            // The WebView is removed from its parent before its own children are cleared, so the
            // destroyed activity's view tree no longer holds it.
            ViewGroup parent = ((ViewGroup) webView.getParent());
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
        }
    }
}
