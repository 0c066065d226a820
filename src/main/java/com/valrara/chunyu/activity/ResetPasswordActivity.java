/*
 * Lets a signed-in user change their password. One text watcher on both inputs caches their texts
 * and enables submit only when each has at least six characters; inputs are capped at 18. submit
 * validates the cached texts and fills the shared params map with the token and both passwords run
 * through DeviceUtil.encrypt. requestChangePassword then posts that map. On success the account is
 * signed out; on failure the server's message is shown. params must exist before any submit, so
 * onCreate creates it ahead of initViews.
 */
package com.valrara.chunyu.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.widget.ViewableTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private Button submitButton;
    private ViewableTextView newPasswordInput, oldPasswordInput;
    private Map<String, String> params;
    /**
     * Caches filled by the text watcher; both stay null until the first edit.
     */
    private String newPassword, oldPassword;

    private void initViews() {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        submitButton = (Button) findViewById(R.id.btn_next);
        newPasswordInput = (ViewableTextView) findViewById(R.id.et_password);
        oldPasswordInput = (ViewableTextView) findViewById(R.id.et_old_password);

        oldPasswordInput.setHintText("");
        newPasswordInput.setHintText("");
        oldPasswordInput.setMaxlength(18);
        newPasswordInput.setMaxlength(18);

        submitButton.setOnClickListener(this);
        newPasswordInput.addTextWatcher(textWatcher);
        oldPasswordInput.addTextWatcher(textWatcher);
    }

    /**
     * Shared by both inputs, so it rereads both fields whichever one changed. For example, old
     * "abcdef" with new "abc12" gives lengths 6 and 5, and the button stays disabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newPassword = newPasswordInput.getText();
            oldPassword = oldPasswordInput.getText();
            submitButton.setEnabled(newPassword.length() >= 6 && oldPassword.length() >= 6);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            newPassword = newPasswordInput.getText();
            oldPassword = oldPasswordInput.getText();
            submitButton.setEnabled(newPassword.length() >= 6 && oldPassword.length() >= 6);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        // Cleared on every attempt so that keys from an earlier submit do not linger.
        params.clear();
        // TextUtils.isEmpty treats null as empty, which covers fields never edited.
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.showText(this, R.string.pls_entry_pwd);
        } else if (TextUtils.isEmpty(oldPassword)) {
            ToastUtils.showText(this, R.string.pls_entry_old_pwd);
        } else if (TextUtils.equals(newPassword, oldPassword)) { // 新旧密码不能相同
            ToastUtils.showText(this, R.string.cant_be_same_password);
        } else {
            params.put("token", AccountManager.getToken());
            params.put("old_password", DeviceUtil.encrypt(oldPassword));
            params.put("new_password", DeviceUtil.encrypt(newPassword));
            requestChangePassword();
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_forget_password_second_layout;
    }

    @Override
    protected void clickLeftButton() {
        // Dismisses the keyboard before the base class handles leaving the screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS); // 仅仅隐藏键盘
        super.clickLeftButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initViews, because submit clears and fills this map.
        params = new HashMap<String, String>();
        initViews();
        setTitleText("修改密码");
    }

    /**
     * Sends the prepared params to the change-password endpoint. ActivityApi.isSuccess decides
     * between the two outcomes. On success, a toast is followed by logout through both
     * AccountManager and PrefsUtil, so the old session ends. On failure, the text comes from the
     * "message" of the response's "result" object; if that object is absent, nothing is shown.
     */
    public void requestChangePassword() {
        ActivityApi.request(this, "https://api.example/mei/api/v1/user/change_password", params,
                new JsonCallback() {

                    @Override
                    public void onError(String errorMsg) {

                    }

                    @Override
                    public void onSuccess(JSONObject result, Map<String, String> paramsMap) {
                        if (ActivityApi.isSuccess(result)) {
                            ToastUtils.showMessage(ResetPasswordActivity.this, "修改成功");

                            /* 退出登录 */
                            AccountManager.logout(ResetPasswordActivity.this);
                            PrefsUtil.logout2(ChunyuApp.instance, false);

                        } else {
                            JSONObject notification = result.optJSONObject("result");
                            if (notification != null) {
                                String message = notification.optString("message");
                                ToastUtils.showMessage(ChunyuApp.instance, message);
                            }
                        }
                    }
                }, true);
    }

}
