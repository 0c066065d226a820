/*
 * Edits the signed-in user's profile and saves it to the server. setupView reads the cached
 * UserInfo and picks one of two layouts. For any type other than 2, the nickname, real name, sex
 * and card fields are editable; type 2 shows a read-only name and position. Tapping the header
 * opens PictureScreenActivity to get a picture path, which is uploaded, and the returned URL is
 * kept in headImageUrl. Saving runs collectParams to fill requestParams, then saveUserInfo posts
 * them and, on code "0", copies the same map back into the shared UserInfo before closing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;
import com.support.libs.widgets.SingleChoiceDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {
    private Button saveButton;
    private EditText cardEdit, nameEdit, newNameEdit;
    private TextView sexText, staffNameText;
    private UserInfo userInfo;
    /**
     * Rebuilt by collectParams on every save and read again by the save callback, so the values
     * written into UserInfo are exactly the ones that were sent.
     */
    private Map<String, String> requestParams;
    /**
     * Cached input state. sex holds the displayed label, one of the two strings set in setupView,
     * or null when none is stored and none has been chosen. headImageUrl starts as the stored icon
     * and is replaced by an uploaded URL.
     */
    private String sex, realName, nickName, cardId, headImageUrl;
    private ArrayList<String> sexOptions;
    private LinearLayout personInfoLayout, staffInfoLayout;
    private ImageView headerIcon;
    private RelativeLayout cardLayout;

    /**
     * Shared by all three edit fields. Both callbacks recompute every cached value, not only the
     * one that changed, and enable the save button only while the trimmed nickname is non-empty;
     * for example, "  " trims to length 0 and disables it.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            cardId = cardEdit.getText().toString().trim();
            nickName = nameEdit.getText().toString().trim();
            realName = newNameEdit.getText().toString().trim();
            saveButton.setEnabled(nickName.length() > 0);
            saveButton.setSelected(nickName.length() > 0);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void afterTextChanged(Editable s) {
            cardId = cardEdit.getText().toString().trim();
            nickName = nameEdit.getText().toString().trim();
            realName = newNameEdit.getText().toString().trim();
            saveButton.setEnabled(nickName.length() > 0);
            saveButton.setSelected(nickName.length() > 0);
        }
    };

    private UploadCallback uploadCallback = new UploadCallback() {

        // The local file is shown at once, while the server URL is only stored in headImageUrl; it
        // reaches the server on the next save. Any exception from the image load is swallowed.
        @Override
        public void onSuccess(String url, String filePath) {
            try {
                if (headerIcon != null) {
                    Glide.with(PersonalActivity.this).load(filePath)
                            .placeholder(R.drawable.default_header).dontAnimate().into(headerIcon);
                    headImageUrl = url;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure(String message, String filePath) {
            ToastUtils.showMessage(PersonalActivity.this, "上传失败：" + message);
        }
    };

    /**
     * 采集用户填写的信息，用于提交后台保存
     */
    private boolean collectParams() {
        // The map is reused across save attempts, so clearing it first keeps keys from an earlier
        // attempt out of this request.
        requestParams.clear();
        requestParams.put("token", AccountManager.getToken());

        // This branch must match the layout chosen in setupView. Unlike the watcher, it reads the
        // raw untrimmed text, and that text is what gets sent.
        if (userInfo != null && userInfo.type != 2) {
            nickName = nameEdit.getText().toString();
            realName = newNameEdit.getText().toString();
            if (TextUtils.isEmpty(nickName)) {
                ToastUtils.showText(this, R.string.entry_nickname);
                return false;
            }
            requestParams.put("nick_name", nickName);
            requestParams.put("name", realName);
            if (!TextUtils.isEmpty(headImageUrl)) {
                requestParams.put("head_image", headImageUrl);
            }
            // The label becomes a code: "男" sends "1" and any other label sends "2". When no sex
            // was ever set or chosen, the key is left out.
            if (!TextUtils.isEmpty(sex)) {
                requestParams.put("sex",
                        TextUtils.equals(sex, "男") ? "1" : "2");
            }
        } else {
            // For type 2 only the name and header are sent, and the name is read back from the
            // read-only label filled in setupView.
            nickName = staffNameText.getText().toString();
            requestParams.put("name", nickName);
            if (!TextUtils.isEmpty(headImageUrl)) {
                requestParams.put("head_image", headImageUrl);
            }
        }

        return true;
    }

    /**
     * Call only after collectParams returns true, because this sends requestParams exactly as
     * filled there. The response is read as a "result" object holding "code" and "message".
     */
    private void saveUserInfo() {
        JsonCallback onSuccessListener = new JsonCallback() {

            @Override
            public void onSuccess(JSONObject obj, Map<String, String> headers) {
                JSONObject result = obj.optJSONObject("result");
                String code = result.optString("code");

                // On success the shared UserInfo is updated from the sent map, parsing numeric
                // strings; for example, "sex" = "2" becomes the int 2. Card and sex are
                // overwritten only when present.
                if ("0".equalsIgnoreCase(code)) {
                    if (userInfo != null && userInfo.type != 2) {
                        String age = requestParams.get("age");
                        String sex = requestParams.get("sex");
                        if (!TextUtils.isEmpty(age)) {
                            userInfo.age = CommonUtils.parseInt(requestParams
                                    .get("age"));
                        }
                        if (!TextUtils.isEmpty(sex)) {
                            userInfo.sex = CommonUtils.parseInt(requestParams
                                    .get("sex"));
                        }
                        userInfo.headIcon = requestParams.get("head_image");
                        if (!TextUtils.isEmpty(requestParams.get("card_id"))) {
                            userInfo.card = requestParams.get("card_id");
                        }
                        userInfo.nickName = requestParams.get("nick_name");
                        userInfo.name = requestParams.get("name");
                    } else {
                        userInfo.headIcon = requestParams.get("head_image");
                    }

                    // The caller receives result code 10086 only on this success path, and the
                    // screen closes only after a successful save.
                    setResult(10086);
                    finish();
                } else {
                    String msg = result.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, msg);
                }
            }

            // Network errors are ignored here, so the screen stays open and the user can retry.
            @Override
            public void onError(String error) {
            }
        };

        ActivityApi.request(this,
                "http://service.example/api/v1/user/set_user_info",
                requestParams, onSuccessListener, true);
    }

    /**
     * Hides the soft keyboard before the default back handling. When no view has focus, a null
     * token is passed.
     */
    @Override
    protected void clickLeftButton() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null
                : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        super.clickLeftButton();
    }

    public int getLayoutResource() {
        return R.layout.activity_personal_info;
    }

    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * A cancelled result returns before the switch, so data is read only for results that were not
     * cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            return;
        switch (requestCode) {
            case 2:
                // Request 2 is the picture screen started from the header row. Its "path" extra is
                // uploaded with the token and type "1", and uploadCallback handles the outcome.
                if (resultCode == RESULT_OK) {
                    String picturePath = data.getStringExtra("path");
                    ActivityApi.uploadFile(this,
                            "http://service.example/api/v1/file/upload",
                            AccountManager.getToken(), "1", picturePath, uploadCallback);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // Saving proceeds only when collectParams accepts the input, for example when the
                // nickname is non-empty.
                if (collectParams()) {
                    saveUserInfo();
                }
                break;
            case R.id.rl_person_header:
                startActivityForResult(new Intent(this, PictureScreenActivity.class), 2);
                break;
            case R.id.rl_sex:
                // Choosing an option sets sex, which collectParams later converts to a code, and
                // switches the label from the gray placeholder color to the normal color.
                SingleChoiceDialog sexDialog = new SingleChoiceDialog(this,
                        new SingleChoiceDialog.ChoiceListener() {
                            @Override
                            public void onChoice(DialogInterface dialog,
                                    String[] checkedItems) {
                                sex = checkedItems[0];
                                sexText.setText(sex);
                                sexText.setTextColor(getResources().getColor(R.color.default_text_color));
                            }
                        }, false);
                // The dialog preselects the current label, or "女" when none is set yet.
                sexDialog.setChoices(sexOptions, null, TextUtils.isEmpty(sex) ? "女" : sex);
                sexDialog.show();
                break;
            default:
                break;
        }
    }

    protected void setupView() {
        super.setupView();

        requestParams = new HashMap<String, String>();
        // getCurrentUser must return a user here, because its fields are read without a null
        // check. Sex code 1 or 2 maps to a label; any other value leaves sex null.
        userInfo = AccountManager.getCurrentUser();
        if (userInfo.sex == 1) {
            sex = "男";
        } else if (userInfo.sex == 2) {
            sex = "女";
        }
        sexOptions = new ArrayList<String>();
        for (String option : getResources().getStringArray(R.array.sex)) {
            sexOptions.add(option);
        }

        String userName = userInfo.nickName;
        String realName = userInfo.name;
        String userPhone = userInfo.userId;
        headImageUrl = userInfo.headIcon;
        String position = userInfo.position;

        personInfoLayout = (LinearLayout) findViewById(R.id.person_info_layout);
        cardLayout = (RelativeLayout) findViewById(R.id.rl_card);
        // The card row is always hidden, yet its field is still filled and possibly watched below.
        cardLayout.setVisibility(View.GONE);
        staffInfoLayout = (LinearLayout) findViewById(R.id.person_staff_info_layout);
        saveButton = (Button) findViewById(R.id.btn_save);
        headerIcon = (ImageView) findViewById(R.id.person_icon);
        findViewById(R.id.rl_person_header).setOnClickListener(this);

        if (userInfo.type != 2) {
            staffInfoLayout.setVisibility(View.GONE);
            personInfoLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.rl_sex).setOnClickListener(this);

            sexText = (TextView) findViewById(R.id.tv_sex);
            sexText.setText("请选择");
            sexText.setTextColor(getResources().getColor(R.color.default_text_gray_color));
            // The label starts as a gray "请选择" placeholder and changes only when a sex code is
            // stored. For example, code 3 gives empty text in the normal color.
            if (userInfo.sex != 0) {
                sexText.setText(userInfo.sex == 1 ? "男" : (userInfo.sex == 2 ? "女"
                        : ""));
                sexText.setTextColor(getResources().getColor(R.color.default_text_color));
            }

            cardEdit = (EditText) findViewById(R.id.tv_card);
            nameEdit = (EditText) findViewById(R.id.tv_name);
            newNameEdit = (EditText) findViewById(R.id.tv_new_name);

            if (!TextUtils.isEmpty(userName)) {
                nameEdit.setText(userName);
                nameEdit.setSelection(userInfo.nickName.length());
            }
            if (!TextUtils.isEmpty(realName)) {
                newNameEdit.setText(realName);
                newNameEdit.setSelection(realName.length());
            }
            cardEdit.setText(userInfo.card);

            // The card field takes edits only when editable is "1"; otherwise it is disabled and
            // not watched.
            if (TextUtils.equals("1", userInfo.editable)) {
                cardEdit.addTextChangedListener(textWatcher);
            } else {
                cardEdit.setEnabled(false);
            }

            nameEdit.addTextChangedListener(textWatcher);
            newNameEdit.addTextChangedListener(textWatcher);
        } else {
            personInfoLayout.setVisibility(View.GONE);
            staffInfoLayout.setVisibility(View.VISIBLE);

            staffNameText = (TextView) findViewById(R.id.tv_staff_name);
            TextView staffPositionText = (TextView) findViewById(R.id.tv_staff_position);

            if (!TextUtils.isEmpty(userName)) {
                staffNameText.setText(userName);
            }
            if (!TextUtils.isEmpty(position)) {
                staffPositionText.setText(position);
            }
        }

        // Loads the stored header URL with a placeholder. The save button starts enabled for both
        // layouts, before any watcher has run.
        Glide.with(this).load(headImageUrl).placeholder(R.drawable.default_header).dontAnimate()
                .into(headerIcon);
        saveButton.setEnabled(true);
        saveButton.setSelected(true);
        saveButton.setOnClickListener(this);
    }
}
