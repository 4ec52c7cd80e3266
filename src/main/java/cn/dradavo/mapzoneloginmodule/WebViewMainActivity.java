/*
 * Shows a web page inside this Activity's WebView, with a back arrow and a title bar filled from
 * intent extras. A caller builds the Intent with one of the newIntent overloads; onCreate finds
 * the header views, initArgs reads the extras and shows a loading dialog, and initView wires the
 * WebView to MyWebViewClient. onCreate then applies the settings and loads the URL. The client
 * closes the dialog when a page finishes or fails, and it keeps followed links inside the view.
 * The Back key and onClick step back through page history before finishing, and they cancel mTimer
 * when one is set.
 */
package cn.dradavo.mapzoneloginmodule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewMainActivity extends Activity {


    private ImageView ivLeft;
    private TextView tvTitle,tvRight;
    private ProgressDialog dialog;
    private String url;

    private String title;
    private String from;
    private boolean isDownTime = false;
    private CountDownTimer mTimer;
    private int taskId;
    private int videoTaskId;
    private int articleTaskId;

    /**
     * Puts only "url" and "title" in the Intent; with no "taskId" extra, initArgs falls back to 0.
     */
    public static Intent newIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewMainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * Must run after onCreate has looked up ivLeft and tvTitle, or the calls on them fail with a
     * NullPointerException.
     */
    public void initArgs() {
        // The dialog is created before the page load starts because MyWebViewClient dismisses it
        // in onPageFinished and onReceivedError.
        dialog = new ProgressDialog(this);
        dialog.setMessage("努力加载中..");
        dialog.show();
        from = getIntent().getStringExtra("from");
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        taskId = getIntent().getIntExtra("taskId",0);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initView() {
        // Assigns the webView field that onCreate reads right afterwards for its settings and
        // loadUrl, so this must run before them.
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new MyWebViewClient());
    }


    /**
     * Steps back one page when the WebView has history; only when there is none does the Activity
     * finish and the timer get cancelled.
     */
    public void onClick(View v) {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        finish();
        if (mTimer != null) {
            mTimer.cancel();
        }

    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvRight = (TextView) findViewById(R.id.tv_right);
        initArgs();
        initView();
        // 设置支持JavaScript脚本
        WebSettings settings = webView.getSettings();
        // Skips the HTTP cache, so each load fetches the page afresh from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // 加载地址
        webView.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed in both branches: it goes back one page if possible and
        // otherwise finishes; other keys return false, reported as not handled here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                if (mTimer != null) {
                    mTimer.cancel();
                }
            }
            return true;
        }
        return false;
    }

    public static Intent newIntent(Context context, String url, String title, int taskId) {
        Intent intent = new Intent(context, WebViewMainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("taskId", taskId);
        return intent;
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Re-applies the settings from onCreate after every finished page, and adds zoom
            // support with text scaled to 220%.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setUseWideViewPort(true);
            view.getSettings().setLoadWithOverviewMode(true);
            view.getSettings().setDomStorageEnabled(true);
            view.getSettings().setAllowFileAccess(true);
            view.getSettings().setAppCacheEnabled(true);
            view.getSettings().setSupportZoom(true);//支持缩放
            view.getSettings().setTextZoom(220);//文字放大到220%
            super.onPageFinished(view, url);

            dialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.i("WebViewMainActivity", "url -->" + " " + url);
            super.onPageStarted(view, url, favicon);
        }



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            dialog.dismiss();
            Toast.makeText(WebViewMainActivity.this, "网络不好，请稍后再试", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // 使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面
            try {


                if (url.startsWith("http:")
                        || url.startsWith("https:")) {
                    view.loadUrl(url);
                } else {
                    view.loadUrl("http://" + url);
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

    }
}
