/*
 * Shows the logged-in user's bonus amount and a button that opens the answer screen.
 * refreshCurrentAnswer runs once the views are inflated and again when that screen returns with
 * REQUEST_ANSWER. It asks ActivityApi for the amount, and amountCallback keeps the returned data
 * object in answerData. onClick reads the event id and answer_free from answerData. When logged
 * out, any click goes to SplashActivity for login.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.AnswerActivity;
import com.valrara.chunyu.activity.MyWalletActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * 活动页的“美女答题”：显示我的答题奖金，进入答题页（AnswerActivity）。
 * 答题页返回或切换到本页时刷新。
 */
public class AnswerFragment extends BaseFragment {

    private static final int REQUEST_ANSWER = 102;

    private TextView amountText;
    private Button startButton;
    /**
     * Null until the first successful amount response; the start button then passes a null
     * event_id and answer_free 0.
     */
    private JSONObject answerData;

    public static AnswerFragment newInstance() {
        return new AnswerFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_answer_entry_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        amountText = (TextView) rootView.findViewById(R.id.answer_entry_amount);
        startButton = (Button) rootView.findViewById(R.id.answer_entry_start);
        amountText.setOnClickListener(this);
        startButton.setOnClickListener(this);
        refreshCurrentAnswer();
    }

    /**
     * 按登录状态刷新入口，已登录时重新查询答题奖金
     */
    public void refreshCurrentAnswer() {
        // Both are null before onViewInflated, so a call made earlier does nothing.
        if (amountText == null || activity == null) {
            return;
        }
        if (AccountManager.isLoggedIn()) {
            startButton.setText("进入答题");
            ActivityApi.getUserAmount(activity, amountCallback);
        } else {
            startButton.setText("登录参与答题");
            amountText.setText("");
        }
    }

    private JsonCallback amountCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            // A response that fails isSuccess leaves the shown amount and answerData unchanged.
            if (amountText == null || !ActivityApi.isSuccess(response)) {
                return;
            }
            JSONObject data = response.optJSONObject("data");
            answerData = data;
            String account = data == null ? "" : data.optString("account");
            // An empty or missing account shows as 0; an account of 12.5 shows as 我的奖金：12.5元.
            amountText.setText("我的奖金：" + (TextUtils.isEmpty(account) ? "0" : account) + "元");
        }

        @Override
        public void onError(String message) {
            showToast(message);
        }
    };

    @Override
    public void onClick(View v) {
        if (!AccountManager.isLoggedIn()) {
            Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
            // NEW_TASK with CLEAR_TASK clears the current task, so the login screen replaces every
            // screen that was open.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            return;
        }
        switch (v.getId()) {
            case R.id.answer_entry_start:
                // 本期答题活动和免答权随奖金一起返回
                startActivityForResult(new Intent(activity, AnswerActivity.class).putExtra("event_id", answerData == null ? null : answerData.optString("event_id", null))
                        .putExtra("answer_free", answerData == null ? 0 : answerData.optInt("answer_free")), REQUEST_ANSWER);
                break;
            case R.id.answer_entry_amount:
                startActivity(new Intent(activity, MyWalletActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The refresh runs for any resultCode, so even a cancelled answer screen re-queries the
        // amount.
        if (requestCode == REQUEST_ANSWER) {
            refreshCurrentAnswer();
        }
    }
}
