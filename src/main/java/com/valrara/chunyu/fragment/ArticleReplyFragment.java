/*
 * Posts a typed comment to the article whose id arrives in the arguments set by newInstance.
 * submitReply checks login and length, disables the send button and sends the request.
 * replyCallback turns the button back on for both success and error. When the result code is "0"
 * it also sets replied, clears the input and hides the keyboard. The host reads isReplied to
 * decide whether to refresh the article.
 */
package com.valrara.chunyu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热帖评论：输入评论内容并发表到文章下
 */
public class ArticleReplyFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate; it stays null when the fragment was created without
     * newInstance.
     */
    private String articleId;
    private EditText contentEdit;
    private Button sendButton;
    /**
     * 发表过评论后为true，返回时文章页据此刷新
     */
    private boolean replied;

    public static ArticleReplyFragment newInstance(String articleId) {
        ArticleReplyFragment fragment = new ArticleReplyFragment();
        Bundle args = new Bundle();
        args.putString("article_id", articleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Once a comment succeeds this stays true for the rest of the fragment's life.
     */
    public boolean isReplied() {
        return replied;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_article_reply_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            articleId = getArguments().getString("article_id");
        }
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        contentEdit = (EditText) rootView.findViewById(R.id.article_reply_edit);
        sendButton = (Button) rootView.findViewById(R.id.article_reply_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.article_reply_send) {
            // Trimming makes whitespace-only input empty and keeps surrounding spaces out of the
            // length checks.
            submitReply(contentEdit.getText().toString().trim());
        }
    }

    private void submitReply(String content) {
        // Login is checked by the token before the text, so a logged-out user is sent to login
        // even with an empty box.
        if (TextUtils.isEmpty(AccountManager.getToken())) {
            Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showMessage(activity, "请输入点什么吧");
            return;
        }
        // Length counts UTF-16 chars, so each Chinese character counts one: 4 chars are rejected,
        // 5 to 500 are accepted, 501 are rejected.
        if (content.length() < 5) {
            ToastUtils.showMessage(activity, getString(R.string.reply_less_notice));
            return;
        }
        if (content.length() > 500) {
            ToastUtils.showMessage(activity, getString(R.string.reply_most_notice));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("article_id", articleId);
        JSONObject object = new JSONObject();
        try {
            object.put("text", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server gets the comment as a JSON object string holding the text under "text", not
        // as the raw text.
        params.put("content", object.toString());
        // Disabled while the request is out so a second tap cannot send twice; both callback paths
        // turn it back on.
        sendButton.setEnabled(false);
        ActivityApi.request(activity, "http://app-server.example/mei/api/v1/article/reply_article", params, replyCallback, false);
    }

    private JsonCallback replyCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            // The button is re-enabled before the activity check, so it comes back even when the
            // activity is gone.
            if (sendButton != null) {
                sendButton.setEnabled(true);
            }
            if (activity == null) {
                return;
            }
            JSONObject result = response.optJSONObject("result");
            // Success needs a result object whose code is the string "0"; a missing code reads as
            // "" and counts as failure, showing the server's message.
            if (result != null && "0".equals(result.optString("code"))) {
                replied = true;
                contentEdit.setText("");
                hideKeyboard();
                ToastUtils.showMessage(activity, "评论成功");
            } else {
                ToastUtils.showMessage(activity, result == null ? "评论失败" : result.optString("message"));
            }
        }

        @Override
        public void onError(String message) {
            if (sendButton != null) {
                sendButton.setEnabled(true);
            }
            if (activity != null) {
                ToastUtils.showMessage(activity, "评论失败，请检查网络");
            }
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit box's window token, so the keyboard opened for it is closed.
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }
}
