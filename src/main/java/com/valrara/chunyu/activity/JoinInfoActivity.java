/*
 * Collects a name and avatar before joining a course activity, in one of two modes chosen by the
 * is_sign extra, which defaults to true. Sign-up posts the form straight away. Check-in first
 * opens a QR scanner, then posts the scanned code. Tapping the avatar opens a picture picker; the
 * chosen file is uploaded, and the returned URL is kept in headImageUrl, which both requests send.
 * validateInput fills userName, which the submit methods read, so it must run first. On success
 * saveProfile copies the name and avatar to the current user, and the screen finishes with result
 * 1 for sign-up or 2 for check-in.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.model.Conversation2;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Desc:活动信息完善
 */
public class JoinInfoActivity extends BaseActivity {

    public static final String KEY_STORE_ID = "store_id";
    private static final String KEY_IS_SIGN = "is_sign";
    private static final String KEY_COURSE_ID = "course_id";
    private ImageView headerImage;
    private Button joinButton;
    private EditText nameEditText;
    private TextView nameHintText;
    /**
     * Starts as the current user's avatar URL and is replaced after each successful upload; both
     * requests send it as head_img.
     */
    private String headImageUrl;

    private List<Conversation2> stores;
    private String userName;
    private String storeId;
    private String courseId;

    /**
     * True means sign-up and false means check-in; it is read from KEY_IS_SIGN with a default of
     * true.
     */
    private boolean isSign; //报名/签到

    @Override
    public int getLayoutResource() {
        return R.layout.activity_join_info_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header:
                Intent mIntent = new Intent(this, PictureScreenActivity.class);
                // Request code 100 is matched in onActivityResult to upload the chosen picture.
                startActivityForResult(mIntent,100);
                break;
            case R.id.join_info_btn:
                // validateInput must run first, because it stores the typed name in userName for
                // the submit methods.
                if (validateInput()) {

                    if (isSign) {
                        submitApply();

                    } else {
                        // Check-in goes through the scanner; the "event" flag and course_id go
                        // with it, and request code 101 routes the scan result back to
                        // submitScanCode.
                        Intent intent = new Intent(this, CaptureActivity.class);
                        intent.putExtra("event", true);
                        intent.putExtra("course_id", courseId);
                        startActivityForResult(intent, 101);
                    }
                } else {
                    ToastUtils.showMessage(this, getResources().getString(R.string.toast_join_info_text));
                }
                break;
        }
    }

    @Override
    protected void setupView() {
        storeId = getIntent().getStringExtra(KEY_STORE_ID);
        courseId = getIntent().getStringExtra(KEY_COURSE_ID); //课程id
        isSign = getIntent().getBooleanExtra(KEY_IS_SIGN, true);

        headerImage = (ImageView) findViewById(R.id.iv_header);
        nameHintText = (TextView) findViewById(R.id.join_name_tv);
        joinButton = (Button) findViewById(R.id.join_info_btn);
        // Check-in mode only relabels the button; the layout stays the same.
        if (!isSign){
            joinButton.setText("确定签到");
        }
        stores = new ArrayList<>();
        nameEditText = (EditText) findViewById(R.id.et_name);
        joinButton.setSelected(true);
        joinButton.setOnClickListener(this);
        headImageUrl = AccountManager.getCurrentUser().headIcon;
        nameHintText.setText("点击上传头像");
        headerImage.setOnClickListener(this);
        // The "点击上传头像" hint stays visible only when the user has no avatar yet.
        if (!TextUtils.isEmpty(headImageUrl)) {
            nameHintText.setVisibility(View.GONE);
            Glide.with(this).load(headImageUrl).dontAnimate().placeholder(R.drawable.default_header).into(headerImage);
        }
        String name = AccountManager.getCurrentUser().name;
        // The existing name is prefilled, and the cursor is moved to its end for editing.
        if (!TextUtils.isEmpty(AccountManager.getCurrentUser().name)) {
            nameEditText.setText(name);
            nameEditText.setSelection(nameEditText.length());
        }
    }

    @Override
    protected void clickLeftButton() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.clickLeftButton();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    private JsonCallback applyListener = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject response, Map<String, String> mapHeader) {

            try {
                JSONObject result = response.optJSONObject("result");

                if ("0".equalsIgnoreCase(result.optString("code"))) {

                    // The result is set before finish so the caller receives 1 for a completed
                    // sign-up.
                    setResult(1);
                    saveProfile();
                    finish();
                } else {

                    String message = result.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onError(String error) {

        }
    };

    /**
     * Uses userName as captured by validateInput, and the field values for store and course.
     */
    private void submitApply() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", AccountManager.getToken());
        param.put("name", userName);
        param.put("store_id", storeId);
        param.put("head_img", headImageUrl);
        param.put("course_id", courseId);
        ActivityApi.request(this, "https://api.server.example/mei/api/v1/activity/activity_apply", param, applyListener, true);
    }

    private JsonCallback scanListener = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject response, Map<String, String> mapHeader) {
            JSONObject result = response.optJSONObject("result");

            if ("0".equalsIgnoreCase(result.optString("code"))) {

                saveProfile();
                // Check-in reports result 2, so the caller can tell it apart from sign-up's 1.
                setResult(2);
                finish();
            } else {

                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
        }

        @Override
        public void onError(String error) {

        }
    };

    private void submitScanCode(String courseUrl, String courseId) {
        // This re-checks the name and avatar because it runs from the scanner's result rather than
        // directly after validation.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(headImageUrl)) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("token", AccountManager.getToken());
            param.put("code", courseUrl);
            param.put("course_id", courseId);
            param.put("name", userName);
            param.put("head_img", headImageUrl);
            ActivityApi.request(this, "https://api.server.example/mei/api/v1/activity/activity_scan_code", param, scanListener, true);
        } else {
            ToastUtils.showMessage(this, "请完善您的信息");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results are handled whatever the result code, as long as data is present. The
        // course id comes from the scanner's reply, not from the courseId field.
        if (requestCode == 101) {
            if (data != null) {
                String content = data.getStringExtra("result");
                String cid = data.getStringExtra(KEY_COURSE_ID);
                if (content != null) {
                    // Everything after "code=" is sent. For "…?code=AB12&x=1", index+5 skips the
                    // five characters of "code=", leaving "AB12&x=1". If nothing follows "code=",
                    // the length check fails and no request is made.
                    if (content.contains("code=")) {

                        int index = content.indexOf("code=");
                        if (content.length()>index+5) {
                            String courseUrl = content.substring(index+5,content.length());
                            if (!TextUtils.isEmpty(courseUrl)) {
                                submitScanCode(courseUrl, cid);
                            } else {
                                submitScanCode(content,cid);
                            }
                        }
                    } else {
                        // Scan text without "code=" is sent whole as the code.
                        submitScanCode(content,cid);
                    }
                }
            }
        } else if (resultCode != 0){
            switch (requestCode) {
                case 100: {
                    if (resultCode == -1) {
                        // The picker returns the local file path in the "path" extra, and that
                        // path is what gets uploaded.
                        String filePath = data.getStringExtra("path");
                        ActivityApi.uploadFile(this,
                                "https://api.server.example/mei/api/v1/file/upload",
                                AccountManager.getToken(),
                                "1",
                                filePath,
                                uploadListener);
                    }
                    break;
                }
            }
        }
    }

    private UploadCallback uploadListener = new UploadCallback() {
        @Override
        public void onSuccess(String url, String filePath) {
            try {
                if (headerImage != null) {
                    Glide.with(JoinInfoActivity.this).load(filePath).placeholder(R.drawable.default_header).dontAnimate().into(headerImage);
                    // The url is stored only if the image view exists, so a missing view leaves
                    // the previous avatar value in place.
                    headImageUrl = url;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure(String message, String filePath) {
            // On failure headImageUrl keeps its earlier value and the server message is toasted.
            ToastUtils.showMessage(JoinInfoActivity.this, "上传失败：" + message);
        }
    };

    /**
     * 1.验证图片。
     * 2.验证名字。
     */
    private boolean validateInput() {
        // userName is stored as a side effect, even when validation fails. Name, avatar URL and
        // course id are required in both modes.
        userName = nameEditText.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(headImageUrl) || TextUtils.isEmpty(courseId)) {
            return false;
        }
        // A store id is required only for sign-up. For example, check-in with an empty storeId
        // still passes.
        if (isSign && TextUtils.isEmpty(storeId)) {
            return false;
        }

        return true;
    }

    private void saveProfile() {
        // Only the in-memory current user is updated, and the per-user flag keyed by user id plus
        // "key_pref_is_upload_head" is set to true. A null user skips both steps.
        UserInfo user = AccountManager.getCurrentUser();
        if (user != null) {
            user.headIcon = headImageUrl;
            user.name = userName;
            PrefsUtil.putBoolean2(ChunyuApp.instance, AccountManager.getUserId() + "key_pref_is_upload_head", true);
        }
    }
}
