/*
 * Lets the user write a notice for the room whose id arrives as the "room_id" intent extra, and
 * posts it with the account token. The submit button's selected state follows whether the field
 * has text, and clicks act only while it is selected. Leaving with non-blank text first asks for
 * confirmation. A reply whose result code is "0" closes the screen; any other reply shows the
 * server's message.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NoticeActivity extends BaseActivity {
    private Button submitButton;
    private EditText noticeEdit;
    private String roomId;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_public_notice_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        // Null when the launching intent carries no "room_id" extra; it is sent as is in
        // submitNotice.
        roomId = getIntent().getStringExtra("room_id");
        submitButton = (Button) findViewById(R.id.notice_submit_button);
        noticeEdit = (EditText) findViewById(R.id.notice_edit);
        submitButton.setOnClickListener(this);
        noticeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Selected state doubles as the submit gate checked in onClick. Length is taken
                // before trimming, so text of only spaces also selects the button.
                submitButton.setSelected(s.toString().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notice_submit_button:
                // Clicks on an unselected button, meaning an empty field, are ignored rather than
                // sending an empty notice.
                if (submitButton != null && submitButton.isSelected()) {
                    submitNotice();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Trimming means text of only whitespace exits at once, with no confirmation dialog.
        if (noticeEdit != null && !TextUtils.isEmpty(noticeEdit.getText().toString().trim())) {
            confirmExit();
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        finish();
    }

    @Override
    protected void clickLeftButton() {
        // Routes the toolbar back button through the same confirmation check as the system back
        // key.
        onBackPressed();
    }

    private void submitNotice() {
        // The trimmed text is what gets sent, so leading and trailing spaces never reach the
        // server.
        String notic = noticeEdit.getText().toString().trim();
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountManager.getToken());
        map.put("notice", notic);
        map.put("live_stream_id", roomId);
        ActivityApi.request(this, "http://api.example/mei/api/v1/live/edit_item_detail_notice", map, submitCallback, true);
    }

    JsonCallback submitCallback = new JsonCallback() {
        @Override
        public void onError(String url) {

        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> headers) {
            // The status lives in a nested "result" object, and its code is compared as the string
            // "0".
            JSONObject metaObj = result.optJSONObject("result");
            if ("0".equalsIgnoreCase(metaObj.optString("code"))) {
                ToastUtils.showMessage(NoticeActivity.this, "发布成功");
                finish();
                return;
            }
            String message = metaObj.optString("message");
            // The failure message is shown through the application instance rather than this
            // activity.
            ToastUtils.showMessage(ChunyuApp.instance, message);
        }
    };

    private void confirmExit() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        // "否" or cancelling only dismisses the dialog and keeps the typed text; only the positive
        // button finishes the activity.
        builder.setMessage(getString(R.string.public_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    finish();
                }
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }
}
