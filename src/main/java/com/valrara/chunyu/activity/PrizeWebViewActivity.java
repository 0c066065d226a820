/*
 * Loads a prize-draw web page whose address setupView builds from the "type", "reply_id" and
 * "topic_id" extras plus the account token. The page calls back through a JavaScript bridge named
 * "android". When the page reports a prize, the bridge opens GoodsAddressActivity and closes this
 * screen with result 1; leaving through back or the left button sets the same result. Same-host
 * links stay in the WebView, and other links go to an outside app.
 */
package com.valrara.chunyu.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

public class PrizeWebViewActivity extends BaseActivity {

    /**
     * 转盘/抽奖类型
     */
    private String type;

    private WebView webView;

    private class PrizeJsInterface {

        private Context context;

        public PrizeJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void prizeResult(String prize, String outTime, String prizeId) {

            // Passes the page's prize name, time and id on to the address screen, together with
            // this screen's type.
            startActivity(new Intent(context, GoodsAddressActivity.class).putExtra("name", prize).putExtra("time", outTime)
                    .putExtra("prizeId", prizeId).putExtra("type", type));
            setResult(1);
            finish();
        }

        @JavascriptInterface
        public void startPrizeRecord() {
            startActivity(new Intent(PrizeWebViewActivity.this, PrizeActivity.class));
        }
    }

    private class PrizeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void clickLeftButton() {
            // The caller gets result 1 on this exit too, the same code as after a prize.
            setResult(1);
        super.clickLeftButton();
    }

    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    @Override
    protected void clickRightButton() {
        startActivity(new Intent(this, PrizeActivity.class));
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_web_layout;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "获奖记录";
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // The back key steps through the WebView's history first and reaches the activity only
        // when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void setupView() {
        super.setupView();

        type = getIntent().getStringExtra("type");
        // -1 marks an id that was not passed and keeps it out of the URL.
        int replyId = getIntent().getIntExtra("reply_id", -1);
        int topicId = getIntent().getIntExtra("topic_id", -1);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PrizeJsInterface(this), "android");
        webView.setWebViewClient(new PrizeWebViewClient());
        // Type "3" selects the topic raffle page; any other value, null included, gets the
        // turntable page.
        String url = TextUtils.equals(type, "3") ? "http://service.example/static/topic_raffle/index.html"
                : "http://service.example/static/turntable/index.html";
        // Example: type "2" with reply_id 15 gives ...?token=<token>&type=2&reply_id=15; a missing
        // type is appended as the text null.
        url = url + "?token=" + AccountManager.getToken() + "&type=" + type;
        if (TextUtils.equals(type, "2") && (replyId != -1)) {
            url = url + "&reply_id=" + replyId;
        } else if (TextUtils.equals(type, "3") && (topicId != -1)) {
            url = url + "&topic_id=" + topicId;
        }
        webView.loadUrl(url);
        final String pageHost = Uri.parse(url).getHost();
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                if (isPageOfHost(url, pageHost)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                }

                // Returning true stops the WebView from loading the URL itself: same-host pages
                // are loaded explicitly above, and an external link that no app can open is
                // dropped.
                return true;
            }
        });
    }

    private static boolean isPageOfHost(String url, String host) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return host != null && host.equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

}
