/*
 * Drives a single phone form that either registers a new account (type 0) or resets a password
 * (any other type), chosen by the arguments newInstance stores. Text watchers copy the phone, code
 * and password fields into member fields and toggle the code and submit buttons. The code button
 * sends a verification code request and, on success, starts a one-second countdown on the handler.
 * The submit button runs submit, which checks the input and fills the shared params map before
 * register or resetPassword posts it. A scan result returned under request code 101 fills and
 * locks the invite key field, and a register failure with code 8 unlocks it again.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.activity.UpgradeVipActivity;
import com.valrara.chunyu.callback.ResultCallback;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.manager.DeviceInfo;
import com.valrara.chunyu.widget.ViewableTextView;
import com.valrara.chunyu.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterPageFragment1 extends BaseFragment {

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText keyEdit;
    private ViewableTextView passwordView;
    private Button loginButton;
    private Button getCodeButton;
    private Button scanButton;
    /**
     * Receives result 1 and the submitted params after a successful registration; while it is
     * null, a successful registration only saves the login.
     */
    private ResultCallback listener;

    private String phone;
    /**
     * Set while the resend countdown runs, so the text watcher does not re-enable the code button
     * early.
     */
    private boolean countingDown = false;
    /**
     * Seconds left before a new code can be requested; set back to 60 when the countdown finishes.
     */
    private int countdown = 60;
    private String code;
    private String password;
    /**
     * Request parameters shared by submit, register and resetPassword; submit clears and refills
     * it before each request, and this same map is handed to the listener after registration.
     */
    private Map<String, String> params;
    /**
     * Zero selects registration; any other value selects password reset.
     */
    private int type;
    private boolean isStaff;
    private TextView goVipText;
    private LinearLayout loginRegisterLayout;

    /**
     * Stores the type and staff flag in the arguments bundle so onViewInflated can read them back,
     * also when the system recreates the fragment.
     */
    public static RegisterPageFragment1 newInstance(int type, boolean isStaff) {
        RegisterPageFragment1 fragment = new RegisterPageFragment1();
        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putBoolean("is_staff", isStaff);
        fragment.setArguments(data);
        return fragment;
    }

    Handler handler = new Handler();
    // Resend countdown, ticks once per second until it reaches zero
    Runnable countdownTask = new Runnable() {

        public void run() {
            try {
                // Decrements before checking: the first tick, one second after the code is sent,
                // shows 59, and the tick that reaches 0 restores 60 and re-enables the button, so
                // the wait lasts about 60 seconds.
                countdown--;

                if (countdown == 0) {
                    countdown = 60;
                    countingDown = false;
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(getString(R.string.get_code));
                    handler.removeCallbacks(this);
                } else {
                    getCodeButton.setEnabled(false);
                    String format = getResources().getString(R.string.register_resend_captchar);
                    countingDown = true;
                    format = String.format(format, countdown + "");
                    getCodeButton.setText(format);
                    // Rescheduling itself is the only thing that keeps the countdown going.
                    handler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // All fields are re-read whenever any watched field changes, so the stored values
            // follow the current input; submit relies on the password stored here.
            phone = phoneEdit.getText().toString().trim();
            code = codeEdit.getText().toString().trim();
            password = passwordView.getText();
            // Submit is enabled only for a valid phone, a code of exactly four characters and a
            // password of at least six; with the 18-character cap set in onViewInflated, passwords
            // of 6 to 18 characters are accepted. A three-character code such as 123 keeps the
            // button disabled.
            loginButton.setEnabled(DeviceUtil.isValidPhone(phone) && code.length() == 4 && password.length() >= 6);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            phone = phoneEdit.getText().toString().trim();
            code = codeEdit.getText().toString().trim();
            password = passwordView.getText();
            // While the countdown runs, the tick controls the code button's state, so it is left
            // alone here.
            if (!countingDown) {
                getCodeButton.setEnabled(DeviceUtil.isValidPhone(phone));
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register1_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        super.onViewInflated(inflater, view);
        // Defaults of 0 and false apply when the keys are absent, which gives registration as a
        // non-staff user.
        type = getArguments().getInt("type", 0);
        isStaff = getArguments().getBoolean("is_staff", false);
        params = new HashMap<String, String>();

        phoneEdit = (EditText) view.findViewById(R.id.et_phone);
        goVipText = (TextView) view.findViewById(R.id.text_go_vip);
        goVipText.setOnClickListener(this);

        loginRegisterLayout = (LinearLayout) view.findViewById(R.id.login_register_layout);
        RelativeLayout keyLayout = (RelativeLayout) view.findViewById(R.id.ll_key);
        LinearLayout goVipTextLayout = (LinearLayout) view.findViewById(R.id.text_go_vip_layout);
        // The invite key row is hidden, yet keyEdit still gets the watcher, and its text is still
        // sent as key on registration.
        keyLayout.setVisibility(View.GONE);
        goVipTextLayout.setVisibility(View.VISIBLE);

        codeEdit = (EditText) view.findViewById(R.id.et_code);
        keyEdit = (EditText) view.findViewById(R.id.et_key);
        passwordView = (ViewableTextView) view.findViewById(R.id.et_password);
        passwordView.setHintText("密码");
        passwordView.setMaxlength(18);
        passwordView.setHintColor(getResources().getColor(R.color.default_text_gray_color));

        getCodeButton = (Button) view.findViewById(R.id.btn_getcode);
        scanButton = (Button) view.findViewById(R.id.btn_scan_code);
        scanButton.setOnClickListener(this);

        view.findViewById(R.id.tv_go_login).setOnClickListener(this);
        loginButton = (Button) view.findViewById(R.id.login_btn);
        // Only the label and hint differ between modes; the click handler is the same, and submit
        // branches on type.
        if (type == 0) {
            loginButton.setText("下一步");
            phoneEdit.setHint("请输入手机号");
        } else {
            loginButton.setText("完成");
        }
        loginButton.setOnClickListener(this);

        getCodeButton.setOnClickListener(this);

        passwordView.addTextWatcher(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
        keyEdit.addTextChangedListener(textWatcher);
        // INVISIBLE hides the layout in reset mode but keeps its space in the layout.
        loginRegisterLayout.setVisibility(type == 0 ? View.VISIBLE : View.INVISIBLE);

    }

    //发送手机验证码
    private void sendVerificationCode(String phone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // The mode and staff flag are mapped to string values: type 0 sends 1 and any other type
        // sends 2, while staff sends userType 2 and others send 1.
        params.put("type", type == 0 ? "1" : "2");
        params.put("userType", isStaff ? "2" : "1");

        ActivityApi.request(activity, "http://api.example/mei/api/v1/verification_code/send", params, new JsonCallback() {

            @Override
            public void onError(String msg) {
                //get data fail
            }

            @Override
            public void onSuccess(JSONObject json, Map<String, String> params) {
                JSONObject resultObj = json.optJSONObject("result");
                // The countdown starts only when the result code is 0; any other code shows the
                // returned message and leaves the button as the watcher set it.
                if ("0".equalsIgnoreCase(resultObj.optString("code"))) {
                    getCodeButton.setEnabled(false);
                    // The first tick is delayed one second, so the button keeps its label until
                    // then.
                    handler.postDelayed(countdownTask, 1000);
                } else {
                    String message = resultObj.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            }
        }, true);
    }

    private void submit() {
        // Cleared first so that keys from an earlier attempt do not carry over into this request.
        params.clear();
        // Phone and code are re-read here without trimming, unlike in the watcher, while the
        // password comes from the value the watcher stored.
        phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showText(activity, R.string.entry_phone);
            return;
        }
        params.put("phone", phone);
        code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showText(activity, R.string.entry_code);
            return;
        }
        params.put("code", code);
        // Default type; the reset branch overwrites it from the staff flag, and the register
        // branch keeps 2.
        params.put("type", "2");

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showText(activity, R.string.pls_entry_pwd);
            return;
        }

        if (type == 0) {
            //注册请求
            String encryptPwd = DeviceUtil.encrypt(password);
            // In both branches the password is sent only in the form DeviceUtil.encrypt returns.
            params.put("password", encryptPwd);
            params.put("device", DeviceInfo.getDeviceId(activity));
            params.put("platform", "2");
            params.put("key", keyEdit.getText().toString().trim());
            // register and resetPassword read the params field, so they must run only after this
            // map has been filled.
            register();
        } else {
            //修改密码请求
            String encryptPwd = DeviceUtil.encrypt(password);
            params.put("new_password", encryptPwd);
            if(isStaff){
                params.put("type","2");
            }else{
                params.put("type","1");
            }

            resetPassword();
        }
    }

    public void resetPassword() {
        ActivityApi.request(activity, "http://api.example/mei/api/v1/user/find_password", params, new JsonCallback() {

            @Override
            public void onError(String msg) {
                //get data fail
            }

            @Override
            public void onSuccess(JSONObject json, Map<String, String> params) {
                JSONObject resultObj = json.optJSONObject("result");
                if ("0".equalsIgnoreCase(resultObj.optString("code"))) {
                    ToastUtils.showMessage(activity, "修改成功");
                    // A successful reset closes the hosting activity.
                    getActivity().finish();
                } else {
                    String message = resultObj.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            }
        }, true);
    }


    public void setCallback(ResultCallback listener) {
        this.listener = listener;
    }

    public void register() {
        ActivityApi.request(activity, "http://api.example/mei/api/v1/user/register", params, new JsonCallback() {

            @Override
            public void onError(String msg) {
                //get data fail
            }

            @Override
            public void onSuccess(JSONObject json, Map<String, String> params) {
                JSONObject resultObj = json.optJSONObject("result");
                String code = resultObj.optString("code");
                if ("0".equalsIgnoreCase(code)) {
                    // Saves the login with the phone and encrypted password from the map passed to
                    // onSuccess, then gives the fragment's own params map to the listener with
                    // result 1.
                    AccountManager.saveLoginResult(json, params.get("phone"), params.get("password"));
                    if (listener != null) {
                        listener.onResult(1, RegisterPageFragment1.this.params);
                    }
                } else {
                    // For result code 8, the invite key is cleared and the field and scan button
                    // are unlocked so a new key can be scanned; the message is shown in either
                    // case.
                    if (TextUtils.equals(code, "8") && keyEdit != null) {
                        keyEdit.setText("");
                        keyEdit.setEnabled(true);
                        scanButton.setEnabled(true);
                        scanButton.setText("扫码验证");
                    }
                    String message = resultObj.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            }
        }, true);
    }

    // 在fragment中打开相机扫描,需要加上下面这方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when the scan button starts CaptureActivity.
        if (requestCode == 101) {
            if (data != null) {
                String result = data.getStringExtra("result");
                String key = "code=";
                if (result.contains(key)) {
                    // Takes everything after the first code= in the result: for x?code=AB12, start
                    // is that index plus 5 and the key becomes AB12. A result that ends right at
                    // code= leaves the field untouched.
                    int start = result.indexOf(key) + key.length();
                    if (result.length() > start) {
                        String inviteCode = result.substring(start, result.length());
                        if (!TextUtils.isEmpty(inviteCode)) {
                            keyEdit.setText(inviteCode);
                            keyEdit.setSelection(inviteCode.length());
                            // A scanned key locks the field and the scan button until a register
                            // failure with code 8 unlocks them.
                            keyEdit.setEnabled(false);
                            scanButton.setText("验证成功");
                            scanButton.setEnabled(false);
                        }
                    }
                } else {
                    // The error toast appears only when the scanned text has no code= at all.
                    ToastUtils.showMessage(activity, "注册邀请码错误");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_go_login:
                // Going to login just closes this screen.
                getActivity().finish();
                break;
            case R.id.text_go_vip:
                startActivity(new Intent(activity,UpgradeVipActivity.class));
                break;
            case R.id.btn_getcode:
                phone = phoneEdit.getText().toString();
                // A code is requested only for a phone that DeviceUtil accepts; otherwise a hint
                // toast is shown and no request is made.
                if (DeviceUtil.isValidPhone(phone)) {
                    sendVerificationCode(phone);
                } else {
                    ToastUtils.showMessage(activity, getString(R.string.entry_right_phone));
                }
                break;
            case R.id.btn_scan_code:
                Intent intent = new Intent(activity, CaptureActivity.class);
                startActivityForResult(intent, 101);
                break;
            case R.id.login_btn:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
