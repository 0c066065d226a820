/*
 * Second registration step where the signed-in user sets a nickname, sex and avatar, prefilled
 * from AccountManager's current user. Tapping the avatar opens a picture screen, and the path it
 * returns is uploaded; the returned URL is kept for submission. The submit button is enabled only
 * while the trimmed nickname is non-empty. A click runs checkForm, which rebuilds the shared
 * params map, and then submitUserInfo, which posts the map and on success copies the same values
 * into the cached user. Sex is held as the display string and becomes "1" or "2" only when params
 * are built.
 */
package com.valrara.chunyu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;
import com.support.libs.widgets.SingleChoiceDialog;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.PictureScreenActivity;
import com.valrara.chunyu.callback.ResultCallback;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterPageFragment2 extends BaseFragment {

    private EditText nickNameEdit;
    private ImageView headerImage;
    private TextView sexText;
    private Button submitButton;
    private ResultCallback listener;

    private String nickName;
    private String sex;
    private ArrayList<String> sexOptions;
    /**
     * Filled by checkForm and read again in the success callback, so the cached user is updated
     * from exactly what was sent, not from the current field values.
     */
    private Map<String, String> params;
    /**
     * Starts as the current user's head icon and is replaced by the URL returned from an upload;
     * it is sent as head_image when non-empty.
     */
    private String headImageUrl;
    private LinearLayout cardLayout;
    /**
     * When true, a successful submit leaves navigation to the caller instead of starting
     * MainActivity.
     */
    private boolean skipMainRedirect = false;

    public static RegisterPageFragment2 newInstance() {
        RegisterPageFragment2 fragment = new RegisterPageFragment2();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register2_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        super.onViewInflated(inflater, view);
        params = new HashMap<String, String>();

        cardLayout = (LinearLayout) view.findViewById(R.id.register_card_layout);
        // The card layout is always hidden, and checkForm never adds a card_id key to params.
        cardLayout.setVisibility(View.GONE);

        nickNameEdit = (EditText) view.findViewById(R.id.et_nick_name);

        headerImage = (ImageView) view.findViewById(R.id.iv_header);
        sexText = (TextView) view.findViewById(R.id.tv_sex);
        headerImage.setOnClickListener(this);
        view.findViewById(R.id.rl_sex).setOnClickListener(this);
        submitButton = (Button) view.findViewById(R.id.login_btn);
        submitButton.setOnClickListener(this);

        sexOptions = new ArrayList<String>();
        String[] sexStrings = getResources().getStringArray(R.array.sex);
        for (String string : sexStrings) {
            sexOptions.add(string);
        }
        headImageUrl = AccountManager.getCurrentUser().headIcon;
        if (!TextUtils.isEmpty(headImageUrl)) {
            Glide.with(activity).load(headImageUrl).placeholder(R.drawable.default_header).dontAnimate().into(headerImage);
        }

        // The watcher is attached before setText, so the prefilled nickname immediately sets the
        // submit button's enabled state.
        nickNameEdit.addTextChangedListener(nickNameWatcher);
        nickNameEdit.setText(AccountManager.getCurrentUser().nickName);
        int intSex = AccountManager.getCurrentUser().sex;
        // A stored sex of 0 leaves sex null, meaning not chosen; 1 maps to 男 and any other nonzero
        // value maps to 女.
        if (intSex != 0) {
            sex = intSex == 1 ? "男" : "女";
            sexText.setText(sex);
        }
    }

    /**
     * Both callbacks recompute the trimmed nickname. For example, "  " trims to "" and disables
     * the button, so whitespace-only names cannot be submitted.
     */
    private TextWatcher nickNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            nickName = nickNameEdit.getText().toString().trim();
            submitButton.setEnabled(nickName.length() > 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            nickName = nickNameEdit.getText().toString().trim();
            submitButton.setEnabled(nickName.length() > 0);
        }
    };


    private UploadCallback uploadCallback = new UploadCallback() {

        @Override
        public void onSuccess(final String url, final String filePath) {
            try {
                if (headerImage != null) {
                    Glide.with(activity).load(filePath).placeholder(R.drawable.default_header).dontAnimate().into(headerImage);
                    headImageUrl=url;
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onFailure(String message, String filePath) {
            // On failure headImageUrl keeps its previous value, so the old avatar is still
            // submitted.
            ToastUtils.showMessage(activity, "上传失败：" + message);
        }
    };

    private void submitUserInfo() {
        ActivityApi.request(activity, "http://api.example/mei/api/v1/user/set_user_info", params, new JsonCallback() {

            @Override
            public void onError(String msg) {
                //get data fail
            }

            @Override
            public void onSuccess(JSONObject json, Map<String, String> params) {
                // The cached user is changed only when the server reports success.
                if (ActivityApi.isSuccess(json)) {
                    UserInfo currentUser = AccountManager.getCurrentUser();
                    String age = RegisterPageFragment2.this.params.get("age");
                    String sex = RegisterPageFragment2.this.params.get("sex");
                    // Age and sex are parsed only when their keys are present. checkForm never
                    // adds age, so the user's age is left as it was.
                    if (!TextUtils.isEmpty(age)) {
                        currentUser.age = CommonUtils.parseInt(RegisterPageFragment2.this.params.get("age"));
                    }
                    if (!TextUtils.isEmpty(sex)) {
                        currentUser.sex = CommonUtils.parseInt(RegisterPageFragment2.this.params.get("sex"));
                    }
                    // These fields are overwritten unconditionally, so a key missing from params
                    // sets the field to null through HashMap.get. Here that can be head_image, and
                    // card_id always is.
                    currentUser.headIcon = RegisterPageFragment2.this.params.get("head_image");
                    currentUser.nickName = RegisterPageFragment2.this.params.get("nick_name");
                    currentUser.card = RegisterPageFragment2.this.params.get("card_id");
                    if (!skipMainRedirect) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK discards the existing back stack, so
                        // Back cannot return to the registration screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }
        }, true);
    }

    private boolean checkForm() {
        // Clearing first keeps keys from an earlier submit, such as an old sex, from being sent
        // again.
        params.clear();
        // Unlike the watcher, this value is not trimmed, so " Ann " is sent with its spaces.
        nickName = nickNameEdit.getText().toString();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtils.showText(activity, R.string.entry_nickname);
            return false;
        }
        params.put("nick_name", nickName);
        if (!TextUtils.isEmpty(headImageUrl)) {
            params.put("head_image", headImageUrl);
        }

        if (!TextUtils.isEmpty(sex)) {
            // Maps the display string back to a code: 男 gives "1", and any other choice gives "2".
            params.put("sex", TextUtils.equals(sex, "男") ? "1" : "2");
        }
        // The token is added on every submit, alongside the form fields.
        params.put("token", AccountManager.getToken());


        return true;
    }

    public void setCallback(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Pass true when the caller handles what happens after a successful submit.
     */
    public void setLoginFlow(boolean skipMainRedirect) {
        this.skipMainRedirect = skipMainRedirect;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 (RESULT_CANCELED) ends handling, and only -1 (RESULT_OK) triggers an
        // upload.
        if (resultCode == 0)
            return;
        switch (requestCode) {
            // Request code 2 is the one used when the picture screen is started from onClick.
            case 2:
                if (resultCode == -1) {
                    // The chosen image arrives as the "path" extra and is uploaded with the
                    // current token. The result goes to uploadCallback.
                    String path = data.getStringExtra("path");
                    ActivityApi.uploadFile(activity, "http://api.example/mei/api/v1/file/upload",
                            AccountManager.getToken(), "1", path, uploadCallback);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header:
                Intent intent = new Intent(activity, PictureScreenActivity.class);
                // Request code 2 routes the picked image back through onActivityResult.
                startActivityForResult(intent, 2);
                break;
            case R.id.login_btn:
                if (checkForm())
                    submitUserInfo();
                break;
            case R.id.rl_sex:

                SingleChoiceDialog choiceDialog = new SingleChoiceDialog(activity, new SingleChoiceDialog.ChoiceListener() {

                    @Override
                    public void onChoice(DialogInterface dialog, String[] items) {
                        // Only the first selected item is used as the new sex.
                        sex = items[0];
                        sexText.setText(sex);
                        sexText.setTextColor(getResources().getColor(R.color.default_text_color));
                    }
                }, false);
                // Preselects the current choice, or 女 when no sex has been chosen yet.
                choiceDialog.setChoices(sexOptions, null, TextUtils.isEmpty(sex) ? "女" : sex);
                choiceDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
