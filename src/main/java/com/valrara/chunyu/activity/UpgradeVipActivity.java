/*
 * Lets the user type or scan an upgrade code and send it to the server along with the account
 * token. setupView reads the is_upgrade extra to decide whether the submit button is shown. It
 * also starts loading the help text and adds a watcher that enables submit once the input holds at
 * least two characters. A scan result fills the field with the text after "code=" and locks both
 * the field and the scan button. A response code of "0" shows a notice dialog whose positive
 * button closes the screen; any other code shows the server's message as a toast.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeVipActivity extends BaseActivity {

    private EditText codeInput;
    private Button nextButton;
    private Button scanButton;
    private LinearLayout codeLayout;
    private TextView helpText;
    /**
     * Set from the is_upgrade extra and read only in setupView: false hides the submit button,
     * true makes the code layout visible.
     */
    private boolean isUpgrade;

    @Override
    public void onBackPressed() {
        // Sends the back key through clickLeftButton, so the keyboard is hidden before leaving,
        // the same as with the toolbar back button.
        clickLeftButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                submitUpgradeCode();
                // Hides the keyboard after the request has been sent; when no view has focus, a
                // null token is passed.
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), 2);
                break;
            case R.id.btn_scan_code:
                // Request code 0x65 must match the check in onActivityResult, or the scanned
                // result is ignored.
                startActivityForResult(new Intent(UpgradeVipActivity.this, CaptureActivity.class), 0x65);
                break;
        }
    }

    @Override
    protected void setupView() {
        isUpgrade = getIntent().getBooleanExtra("is_upgrade", false);
        codeLayout = (LinearLayout) findViewById(R.id.code_layout);
        codeInput = (EditText) findViewById(R.id.et_code);
        helpText = (TextView) findViewById(R.id.text_help_notice);
        nextButton = (Button) findViewById(R.id.btn_next);
        scanButton = (Button) findViewById(R.id.btn_scan_code);
        nextButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);

        if (!isUpgrade) {
            nextButton.setVisibility(View.GONE);
        } else {
            codeLayout.setVisibility(View.VISIBLE);
        }
        // The help text arrives later through a callback that writes into helpText, which is
        // already assigned above.
        loadUpgradeExplain();
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length above 1 means at least two characters: "A" keeps submit disabled, "AB"
                // enables it. Text set from a scan also passes through this watcher.
                if (s.toString().length() > 1) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void submitUpgradeCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        // The code is upper-cased before sending, so "ab12" is submitted as "AB12"; the token is
        // read at click time.
        params.put("code", codeInput.getText().toString().toUpperCase());

        ActivityApi.request(UpgradeVipActivity.this, "http://app.service.example/mei/api/v1/user/user_upgrade", params,
                upgradeCallback, false);
    }

    private void showUpgradeNotice() {
        CommonDialog.CommonDialogBuilder dialogBuilder = new CommonDialog.CommonDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.upgrade_vip_notice)).setPositiveButton("我知道了").setCancelable(true)
                .setOnClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Every button dismisses the dialog, but only the positive one also closes
                        // the screen.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            finish();
                        }
                    }
                });
        CommonDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void loadUpgradeExplain() {
        Map<String, String> params = new HashMap<String, String>();
        // Asks the global config service for the value stored under this key, which becomes the
        // help notice text.
        params.put("key", "user.upgrade.explain");

        ActivityApi.request(UpgradeVipActivity.this, "http://app.service.example/mei/api/v1/system/query_global_config",
                params, new JsonCallback() {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess(JSONObject result, Map<String, String> headerFields) {
                if (ActivityApi.isSuccess(result)) {
                    JSONObject data = result.optJSONObject("data");
                    // Without a data object, or on any failure, the help text keeps whatever it
                    // showed before, because onError is empty.
                    if (null != data && null != helpText) {
                        String noticeText = data.optString("value");
                        helpText.setText(noticeText);
                    }
                }
            }
        }, false);
    }

    /**
     * Handles the submit response by reading result.code and comparing it case-insensitively with
     * "0". Any other code toasts the server's message, using the application instance as the
     * context.
     */
    JsonCallback upgradeCallback = new JsonCallback() {
        @Override
        public void onError(String msg) {

        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> headerFields) {
            JSONObject jsoResult = result.optJSONObject("result");
            String code = jsoResult.optString("code");
            if ("0".equalsIgnoreCase(code)) {
                showUpgradeNotice();
            } else {
                String message = jsoResult.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_upgrade_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Hides the keyboard before the base class handles the back action.
     */
    @Override
    protected void clickLeftButton() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(),
                2);
        super.clickLeftButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (0x65 == requestCode && null != data) {
            String ss = data.getStringExtra("result");
            // The scanned text must contain "code=", and everything after it becomes the code:
            // "x?code=AB12" gives "AB12". Text without it shows an error toast.
            if (ss.contains("code=")) {
                int index = ss.indexOf("code=") + 5;
                // Guards against "code=" at the very end of the text, where the remaining part
                // would be empty.
                if (ss.length() > index) {
                    String result = ss.substring(index, ss.length());
                    if (!TextUtils.isEmpty(result)) {
                        codeInput.setText(result);
                        // Moves the cursor to the end, then disables the field and the scan button
                        // so the scanned code can't be edited. Whether submit is enabled is still
                        // decided by the length watcher that setText triggered.
                        codeInput.setSelection(result.length());
                        codeInput.setEnabled(false);
                        scanButton.setText("验证成功");
                        scanButton.setEnabled(false);
                    }
                }
            } else {
                ToastUtils.showMessage(UpgradeVipActivity.this, "员工邀请码错误");
            }
        }
    }
}
