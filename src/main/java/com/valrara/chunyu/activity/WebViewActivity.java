/*
 * Loads the page from the "url" extra into a WebView with JavaScript and DOM storage enabled, and
 * titles the toolbar from the "name" extra. Every link the page follows is checked by isPageOfHost
 * against the host of the starting address. An http or https link to that same host stays in the
 * WebView, and any other link is handed to an ACTION_VIEW intent. The back key first steps back
 * through the WebView history.
 */
package com.valrara.chunyu.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;

/**
 * 网页页面（活动规则、常见问题、用户协议等）：extra "url"为网页地址，"name"为标题
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_web_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 网页有历史时返回键先回退网页
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setupView() {
        super.setupView();
        String name = getIntent().getStringExtra("name");
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(name) && mToolbar != null) {
            setTitleText(name);
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without a "url" extra, pageHost is null, isPageOfHost is then false for every link, and
        // all links leave the app.
        final String pageHost = url == null ? null : Uri.parse(url).getHost();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // 同一站点的链接在本页打开，其他链接交给系统
                if (isPageOfHost(link, pageHost)) {
                    view.loadUrl(link);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Returning true in both branches means the WebView never loads the link by
                // itself; same-host links are loaded explicitly above.
                return true;
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Host and scheme are compared ignoring case: a link with scheme HTTP and the host in upper
     * case stays inside, while the same host over another scheme, or a different host, goes to the
     * system.
     */
    private static boolean isPageOfHost(String url, String host) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return host != null && host.equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }
}
