/*
 * Shows one article in a WebView and keeps the view count, like count and like state in a bottom
 * bar in step with the server. setupView reads the url, article id and counts from the launching
 * Intent and shows them at once. It then sends a detail query and loads the page, and the query's
 * callback repaints the bar with server values. Tapping like sends a like or unlike request; its
 * callback flips isLiked, adjusts likeNumber, animates the icon and writes the new count to the
 * forum item table. Returning from the reply screen triggers a fresh query, and leaving sets
 * result code 1 for the caller.
 */
package com.valrara.chunyu.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.DialogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 帖子详情Activity
 */
public class ArticleDetailActivity extends BaseActivity {

    /**
     * Assigned only in initWebView, which runs only when both the url and article_id extras are
     * present.
     */
    private WebView webView;
    private String url;
    private String articleId; // 文章id

    /**
     * Shown just before the page load starts, and dismissed when the page finishes or when Back
     * steps to the previous web page.
     */
    protected Dialog loadingDialog;

    private EmptyView emptyView;

    private LinearLayout likeLayout; // 点赞的布局

    private LinearLayout replyLayout; // 回复的布局

    private TextView viewCountView; // 查看帖子的数目

    private TextView likeCountView; // 点赞数目

    private ImageView likeImage; // 点赞按钮

    /**
     * isLiked and likeNumber start from Intent extras and are overwritten by the detail query and
     * by each successful like request; onClick sends them as the next request's cancel flag and
     * base count.
     */
    private boolean isLiked; // 是否点赞过

    private String viewNumber; // 浏览量

    private String likeNumber; // 点赞量

    /**
     * Filled by the JavaScript bridge after each page load.
     */
    private String articleText; // 文章的文字

    /**
     * Sets result code 1 before the base class handles the press; onBackPressed routes here too,
     * so both exits return the same code.
     */
    @Override
    protected void clickLeftButton() {
        setResult(1);
        super.clickLeftButton();
    }

    @SuppressLint("JavaScriptInterface")
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        //设置手触摸能够叫出缩小控制
        webSettings.setSupportZoom(true);
        //适应屏幕的大小显示
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // Registers JsBridge under the name local_function, which is the object the script
        // injected in onPageFinished calls.
        webView.addJavascriptInterface(new JsBridge(), "local_function");
        webView.setWebViewClient(new ArticleWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                // A message of exactly "0" gets no dialog; any other text is shown with a single
                // confirm button that closes it.
                if (!TextUtils.equals("0", message)) {
                    DialogUtil.showDialog(ArticleDetailActivity.this, message, null, "确定", null, onClickListener);
                }
                // The result is cancelled and true is returned in every case, so the WebView never
                // shows its own alert box.
                result.cancel();
                return true;
            }
        });
        loadingDialog = DialogUtil.createLoadingDialog(R.string.x_list_header_hint_loading, this);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        webView.loadUrl(url);
    }

    /**
     * 播放like动画
     *
     * @param targetView
     */
    private void playLikeAnimation(ImageView targetView) {

        // Each axis scales up to 1.5 times and back to 1; the elastic interpolator makes the
        // change overshoot and wobble.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(targetView, "scaleX", 1f, 1.5f, 1f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(targetView, "scaleY", 1f, 1.5f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);

        animatorSet.setInterpolator(new ElasticInterpolator(0.4f));
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
        animatorSet.start();
    }

    /**
     * 自定义点赞震荡的Interpolator
     */
    public class ElasticInterpolator implements Interpolator {
        /**
         * Length of one oscillation in input units; a smaller value gives more wobbles over the
         * same duration.
         */
        private float period;

        public ElasticInterpolator(float period) {
            this.period = period;
        }

        /**
         * Decaying sine f(t) = 2^(-10t)·sin((t − period/4)·2π/period) + 1. With period 0.4: t=0
         * gives −1+1 = 0, t=0.1 gives 1, t=0.2 gives 0.25·1+1 = 1.25, and t=1 gives about 1.001.
         * So the fraction overshoots past the end early and settles near 1 as the swing decays.
         */
        @Override
        public float getInterpolation(float input) {
            return (float) (Math.pow(2, -10 * input) * Math.sin((input - period / 4) * (2 * Math.PI) / period) + 1);
        }
    }

    /**
     * 请求点赞
     *
     * @param articleId 帖子id
     * @param isCancel  是否是取消
     * @param likeNum   点赞数
     */
    private void requestLike(String articleId, boolean isCancel, String likeNum) {
        // Sends the token, the article id, the count before the change and a state flag;
        // likeListener reads these same keys back to compute the new count.
        Map<String, String> requestMap = new HashMap<String, String>();
        String token = AccountManager.getToken();
        requestMap.put("token", token);
        requestMap.put("id", articleId);
        requestMap.put("like_number", likeNum);
        // isCancel comes from the current isLiked, so a liked article is unliked and an unliked
        // one is liked.
        requestMap.put("state", isCancel ? "0" : "1"); // 取消传0，添加传1
        ActivityApi.request(this, "http://app-server.example/mei/api/v1/article/like_article", requestMap, likeListener, false);
    }

    /**
     * 请求帖子详情
     */
    private void requestArticle() {
        Map<String, String> requestMap = new HashMap<String, String>();
        String token = AccountManager.getToken();
        // With no token the query is skipped and the bar keeps the Intent values.
        if (!TextUtils.isEmpty(token)) {
            requestMap.put("token", token);
            requestMap.put("article_id", articleId);
            ActivityApi.request(this, "http://app-server.example/mei/api/v1/article/query_article", requestMap, articleListener, false);
        }
    }

    /**
     * 帖子详情回调
     */
    private JsonCallback articleListener = new JsonCallback() {

        @Override
        public void onError(String error) {

        }

        @Override
        public void onSuccess(JSONObject response, Map<String, String> requestHeaders) {
            if (ActivityApi.isSuccess(response)) {
                // view_count, like_count and is_like are read from data.article; an is_like of 1
                // means liked, and any other value means not liked.
                JSONObject json = response.optJSONObject("data").optJSONObject("article");
                viewNumber = json.optString("view_count");
                likeNumber = json.optString("like_count");
                isLiked = json.optInt("is_like") == 1;

                // The fields are updated even if a view is missing; the bar is repainted only when
                // all three views are set.
                if (viewCountView != null && likeCountView != null && likeImage != null) {
                    likeImage.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.icon_like : R.drawable.icon_no_like));
                    viewCountView.setText(CommonUtils.formatCount(viewNumber));
                    likeCountView.setText(CommonUtils.formatCount(likeNumber));
                }
            }
        }
    };

    /**
     * 点赞回调
     */
    JsonCallback likeListener = new JsonCallback() {

        @Override
        public void onError(String error) {

        }

        @Override
        public void onSuccess(JSONObject response, Map<String, String> requestHeaders) {
            try {
                if (ActivityApi.isSuccess(response)) {
                    // Reads back the id, like_number and state values that requestLike sent, so
                    // the new count is computed from the count that was sent, not from the current
                    // field.
                    String itemId = requestHeaders.get("id");
                    String nowLikeNumber = requestHeaders.get("like_number");
                    boolean isDelete = TextUtils.equals(requestHeaders.get("state"), "0"); // true表示是取消赞

                    // 更新数据库
                    ContentValues contentValues = new ContentValues();
                    // State "0" subtracts one and any other state adds one. Sending like_number
                    // "12" with state "1" stores "13"; with state "0" it stores "11".
                    likeNumber = String.valueOf(isDelete ? CommonUtils.parseInt(nowLikeNumber) - 1
                            : CommonUtils.parseInt(nowLikeNumber) + 1);
                    contentValues.put("like_number", likeNumber);

                    // The toast, icon and count change only while logged in and with the like
                    // image present; the database update below runs regardless.
                    if (AccountManager.isLoggedIn() && likeImage != null) {
                        ToastUtils.showMessage(ArticleDetailActivity.this, isDelete ? "取消点赞" : "点赞成功");

                        isLiked = !isDelete;
                        likeImage.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.icon_like : R.drawable.icon_no_like));
                        // Only a new like plays the bounce; an unlike just swaps the icon.
                        if (isLiked)
                            playLikeAnimation(likeImage);
                        // Shows the raw number here, while the detail callback shows the count
                        // through CommonUtils.formatCount.
                        likeCountView.setText(String.valueOf(likeNumber));
                    }

                    // Writes the new like count to the forum item row whose forum_id equals the
                    // article id.
                    ArticleDetailActivity.this.getContentResolver().update(ChunyuContract.ForumItemTable.contentUri, contentValues, "forum_id =? ", new String[]{itemId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private class ArticleWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // 加载完成
            super.onPageFinished(view, url);
            // Runs a script that passes the text of the page's first div element to
            // JsBridge.showSource, then closes the loading dialog.
            view.loadUrl("javascript:window.local_function.showSource(document.getElementsByTagName('div')[0].innerText);");
            loadingDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 开始加载网页
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 如果网页加载失败
            view.setVisibility(View.INVISIBLE);
            // Hides the page and shows the empty view with a no-data message and image, whatever
            // the error code.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "找不到界面了，请点击返回", R.drawable.empty_view_no_return_data);
        }

        /**
         * Loads every link in this same WebView and returns true, so no external browser is
         * opened.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 不用系统默认的浏览器
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void setupView() {
        // 初始化View
        emptyView = (EmptyView) findViewById(R.id.default_load_view);
        likeLayout = (LinearLayout) findViewById(R.id.layout_like);
        replyLayout = (LinearLayout) findViewById(R.id.layout_reply);
        viewCountView = (TextView) findViewById(R.id.tv_view_num);
        likeCountView = (TextView) findViewById(R.id.tv_like_num);
        likeImage = (ImageView) findViewById(R.id.iv_like_num);

        // Both layouts send taps to onClick, which first checks for a login token.
        likeLayout.setOnClickListener(this);
        replyLayout.setOnClickListener(this);

        // 初始化数据
        url = getIntent().getStringExtra("url");
        // Without a url nothing else is read or loaded. Without an article_id the bar is filled,
        // but no query is sent and no page is loaded.
        if (url != null) {
            articleId = getIntent().getStringExtra("article_id");
            likeNumber = getIntent().getStringExtra("like_number"); // 点赞数
            viewNumber = getIntent().getStringExtra("view_number"); // 阅读数
            isLiked = getIntent().getIntExtra("is_like", 0) == 1;

            // Shows the Intent values right away, so the bar is filled before the detail query
            // returns.
            likeImage.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.icon_like : R.drawable.icon_no_like));
            viewCountView.setText(CommonUtils.formatCount(viewNumber));
            likeCountView.setText(CommonUtils.formatCount(likeNumber));

            if (articleId != null) {
                // The query is sent before the page starts loading, and the two then run
                // independently.
                requestArticle();
                initWebView();
            }
        }
    }


    // 使网页中的html能调取Java中的方法showSource
    final class JsBridge {
        /**
         * Called by page JavaScript through the local_function name.
         */
        @JavascriptInterface
        public void showSource(String html) {
            if (!TextUtils.isEmpty(html)) {
                // Removes newlines, trims, then keeps the first half of the characters by integer
                // division, so a 7-character text keeps 3. Empty or null input leaves articleText
                // unchanged.
                articleText = html.replaceAll("\n", "").trim();
                articleText = articleText.substring(0, articleText.length() / 2);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the WebView has history, Back steps back one page instead of leaving the activity,
        // closing the loading dialog first if it is showing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // 处理网页加载过来的返回按钮问题
            if (loadingDialog != null & loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_article_detail;
    }

    @Override
    public void onClick(View v) {
        // Without a token any click starts SplashActivity in a new cleared task with login true
        // and kick false, replacing this screen's task.
        if (TextUtils.isEmpty(AccountManager.getToken())) {
            Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            switch (v.getId()) {
                case R.id.layout_like:
                    // Passes isLiked as isCancel, so each tap toggles the current state.
                    requestLike(articleId, isLiked, likeNumber);
                    break;
                case R.id.layout_reply:
                    // 评论返回后onActivityResult重新查询文章
                    startActivityForResult(new Intent(this, ArticleReplyActivity.class).putExtra("article_id", articleId), 100);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Re-queries the article after any returning activity, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requestArticle();
    }
}
