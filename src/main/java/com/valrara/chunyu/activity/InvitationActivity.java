/*
 * Generates or displays a registration invitation code along with a QR image for it. When the
 * invitation_name extra is present, that code and its QR are shown right away. Otherwise a
 * phone-number form is shown, and the send button is enabled only while the number passes
 * DeviceUtil.isValidPhone. The send button posts the number and token, and a successful reply
 * switches to the code view. The codeGenerated flag records that the switch came from a request,
 * so the back button returns to the form instead of leaving. The history button is offered only in
 * form mode.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.widget.QrCodeGenerator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Desc:注册邀请码
 */
public class InvitationActivity extends BaseActivity {

    /**
     * The background container for both views: white behind the form, transparent behind the code
     * view.
     */
    private LinearLayout layoutScan;
    /**
     * The phone-entry form, shown while no code is displayed.
     */
    private LinearLayout layoutEnsureCode;
    /**
     * The result view holding the code text and QR image.
     */
    private LinearLayout layoutEnsuredCode;
    private Button sendCodeButton;
    private EditText phoneEditText;
    private TextView invitationCodeText;
    private ImageView invitationQrImage;

    private String invitationName;
    /**
     * Set only when a server request produced a code, and cleared when back returns to the form. A
     * code passed in by extra leaves it false, so back simply leaves.
     */
    private boolean codeGenerated;

    @Override
    public int getLayoutResource() { return R.layout.activity_invitation_layout; }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The keyboard is hidden before the request; getCurrentFocus may be null, so a null
            // token is passed then.
            case R.id.btn_send_code:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                requestInvitationCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void setupView() {
        // A non-empty value puts the screen in display mode; a missing or empty one puts it in
        // generation mode.
        invitationName = getIntent().getStringExtra("invitation_name");
        layoutScan = (LinearLayout) findViewById(R.id.layout_scan);
        layoutEnsureCode = (LinearLayout) findViewById(R.id.layout_ensure_code);
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        sendCodeButton = (Button) findViewById(R.id.btn_send_code);
        layoutEnsuredCode = (LinearLayout) findViewById(R.id.layout_ensured_code);
        invitationCodeText = (TextView) findViewById(R.id.tv_invitation_code);
        invitationQrImage = (ImageView) findViewById(R.id.img_invitation_code);
        if (!TextUtils.isEmpty(invitationName)) {
            mCenterTitleView.setText("注册邀请码");
            layoutScan.setBackgroundColor(getResources().getColor(R.color.transparent));
            invitationCodeText.setText(invitationName);
            layoutEnsureCode.setVisibility(View.GONE);
            layoutEnsuredCode.setVisibility(View.VISIBLE);
            // Display mode shows the code from the extra without any server request.
            showQrCode(invitationName);
        } else {
            layoutScan.setBackgroundColor(getResources().getColor(R.color.white));
            mCenterTitleView.setText("注册邀请码生成");
        }
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The click listener is attached only once a number first validates, and is set
                // again on each valid change. An invalid edit disables the button without removing
                // the listener.
                if (DeviceUtil.isValidPhone(charSequence.toString())) {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setOnClickListener(InvitationActivity.this);
                } else {
                    sendCodeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    protected int getLeftButtonResId() { return R.drawable.back_bk; }

    @Override
    protected CharSequence getRightButtonText() {
        // The "历史" text is used only in generation mode; in display mode the base class's default
        // is used.
        return TextUtils.isEmpty(invitationName) ? "历史" : super.getRightButtonText();
    }

    @Override
    protected void clickRightButton() {
        startActivity(new Intent(this, InvitationHistoryActivity.class));
    }

    @Override
    protected void clickLeftButton() {
        // Back from a generated code returns to the form and keeps the typed phone number. Any
        // other state hides the keyboard and runs the base back action.
        if (codeGenerated && phoneEditText != null && layoutScan != null && layoutEnsuredCode != null) {
            codeGenerated = false;
            layoutScan.setBackgroundColor(getResources().getColor(R.color.white));
            layoutEnsureCode.setVisibility(View.VISIBLE);
            layoutEnsuredCode.setVisibility(View.GONE);
        } else {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            super.clickLeftButton();
        }
    }

    JsonCallback codeRequestListener = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject object, Map<String, String> mapHeader) {
            // A "0" code in the result object means success. The payload sits in the top-level
            // "data" object, not inside "result".
            JSONObject jsonResult = object.optJSONObject("result");
            if ("0".equalsIgnoreCase(jsonResult.optString("code"))) {
                JSONObject object1 = object.optJSONObject("data");
                if (object1 != null){
                    String code = object1.optString("code");
                    int status = object1.optInt("status");
                    // Status 1 means the phone already belongs to a member; only a toast is shown
                    // and the view stays on the form.
                    if (status == 1) {
                        ToastUtils.showMessage(ChunyuApp.instance, "该手机已是专业美女会员");
                    } else if (!TextUtils.isEmpty(code)) {
                        // The flag is set before switching views so that back knows to return to
                        // the form.
                        codeGenerated = true;
                        showInvitationCode(code);
                        showQrCode(code);
                    }
                }
            } else {
                // On a non-zero code the server's message is shown as a toast.
                String message = jsonResult.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);

            }
        }

        @Override
        public void onError(String error) {

        }
    };

    /**
     * 请求邀请码
     */
    private void requestInvitationCode() {
        // Sends the user's token and the typed phone number. The button can only be clicked once
        // the number passes DeviceUtil.isValidPhone.
        Map<String, String> params = new HashMap<String,String>();
        params.put("token", AccountManager.getToken());
        params.put("phone", phoneEditText.getText().toString());
        ActivityApi.request(this, "https://api.server.example/mei/api/v1/redeem_code/get_code", params, codeRequestListener, false);
    }

    /**
     * 展示邀请码
     *
     * @param invitationCode 邀请码
     */
    private void showInvitationCode(String invitationCode) {
        // If any view is missing the method returns and nothing changes, but codeGenerated is
        // already set by the caller.
        if (invitationCodeText == null || layoutEnsureCode == null || layoutEnsuredCode == null || mCenterTitleView == null || layoutScan == null)
            return;

        // This matches the display-mode setup in setupView, with a transparent background and the
        // result view replacing the form.
        layoutScan.setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutEnsureCode.setVisibility(View.GONE);
        layoutEnsuredCode.setVisibility(View.VISIBLE);
        mCenterTitleView.setText("注册邀请码");
        invitationCodeText.setText(invitationCode);
    }

    /**
     * 显示二维码
     *
     * @param invitationCode 邀请码
     */
    public void showQrCode(String invitationCode) {
        // The code is appended as-is to the query string, so "AB12" yields a URL ending in
        // "?code=AB12". The QR is drawn at 220dp converted to pixels.
        String url = "http://api.server.example/mei/static/qr/index.html?code=" + invitationCode;
        try {
            Bitmap bitmap = QrCodeGenerator.createQrCode(url, DeviceUtil.dpToPx(220.0F, getResources()));
            // A null bitmap leaves the image view as it was.
            if (invitationQrImage != null && bitmap != null) {
                invitationQrImage.setImageBitmap(bitmap);
            }
        } catch (Throwable e) {
            // Any failure during encoding is only printed, and the screen still shows the code
            // text.
            e.printStackTrace();
        }
    }
}
