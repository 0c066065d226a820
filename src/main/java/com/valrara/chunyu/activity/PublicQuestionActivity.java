/*
 * Shows one text editor whose title, hint, length cap and extra panels depend on the integer
 * "type" extra, and posts the trimmed text when the right title-bar button is pressed. setupView
 * reads the intent extras once and configures the views. clickRightButton then dispatches on
 * replyType, and on isExpertReply for type 3, to a submit method. That method checks a minimum
 * length, builds a form map holding the account token and the text wrapped as a JSON object, and
 * sends it with replyCallback. On a success code the activity sets result 1 and finishes. Back or
 * the left button asks for confirmation only when the editor is not empty.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 发布提问和点评
 */
public class PublicQuestionActivity extends BaseActivity {

    private EditText contentEdit;

    /**
     * Target id from the "question_id" extra; it is sent as topic_id, course_id or expert_id
     * depending on which submit path runs.
     */
    private String questionId;

    private LinearLayout noteItemsLayout;

    private CheckBox anonymousCheck;

    private RelativeLayout noNameLayout;

    private TextView noticeText;

    // 0 新话题 1 回复话题 2 回复课程 3 提问专家
    private int replyType;

    /**
     * Record id from the "signIn_id" extra, sent only by submitCourseReply as record_id.
     */
    private String signInId;

    /**
     * Defaults to true when the extra is absent and is read only for type 3, where true means
     * replying to a topic and false means asking an expert.
     */
    private boolean isExpertReply;

    /**
     * Stays hidden unless raffleCallback sees data equal to 1, and that request is made only for
     * type 0.
     */
    private LinearLayout questionLayout;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_public_question_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the label toggles the checkbox, which fires the listener set in setupView to
            // show or hide noticeText.
            case R.id.text_item_no_name:{
                if (anonymousCheck!=null){
                    anonymousCheck.setChecked(!anonymousCheck.isChecked());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void setupView() {
        // A missing type defaults to 0, the new-topic mode.
        replyType = getIntent().getIntExtra("type", 0);
        signInId = getIntent().getStringExtra("signIn_id");
        isExpertReply = getIntent().getBooleanExtra("is_expert_reply", true);
        questionId = getIntent().getStringExtra("question_id");
        contentEdit = (EditText) findViewById(R.id.et_main);
        noteItemsLayout = (LinearLayout) findViewById(R.id.layout_note_items);
        anonymousCheck = (CheckBox) findViewById(R.id.item_checkbox);
        findViewById(R.id.text_item_no_name).setOnClickListener(this);
        noNameLayout = (RelativeLayout) findViewById(R.id.layout_no_name);
        noticeText = (TextView) findViewById(R.id.text_notice);

        questionLayout = (LinearLayout) findViewById(R.id.layout_question_layout);

        // Each LengthFilter caps input at the upper bound shown in the hint; the lower bound is
        // checked only at submit time. Type 0 keeps the layout's own title, hint and filters.
        if (replyType == 1) {
            setTitleText("我要回答");
            contentEdit.setHint("请写下回答的内容，20-500字");
            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        } else if (replyType == 2) {
            setTitleText("活动点评");
            noteItemsLayout.setVisibility(View.VISIBLE);
            contentEdit.setHint("请输入您对本次活动的心得体会，10-200字");
            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (replyType == 3) {
            // The anonymous row is shown only when asking an expert; submitReply sends no
            // hide_name.
            noNameLayout.setVisibility(isExpertReply ? View.GONE : View.VISIBLE);
            contentEdit.setHint(isExpertReply ? "请输入您的回复，6-200字" : "请输入您的问题，6-200字");
            if (isExpertReply){
                setTitleText("回复");
            }
            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (replyType == 0) {
            loadRaffleStatus();
        }

        // Registered after the mode setup, so it is attached in every mode, even where the
        // anonymous row stays hidden.
        anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noticeText.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
            }
        });
    }

    /**
     * Handles type 1 and every type not routed elsewhere, including 0. Type 1 needs at least 20
     * trimmed characters and the others need 10. For example, 15 characters fails for a reply but
     * passes for a new topic, which is posted with channel 2.
     */
    private void submitReplyToTopic() {
        String content = contentEdit.getText().toString().trim();
        if (replyType == 1 ? content.length() >= 20 : content.length() >= 10) {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            // If the JSON wrap throws, content is left out of the map and the request is still
            // sent.
            try {
                JSONObject contentObj = new JSONObject();
                contentObj.put("text", content);
                params.put("content", contentObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (replyType == 1) {
                params.put("topic_id", questionId);
                ActivityApi.request(this, "http://api.example/app/api/v1/topic/reply_topic", params, replyCallback, true);
            } else {
                params.put("channel", "2");
                ActivityApi.request(this, "http://api.example/app/api/v1/topic/create_topic", params, replyCallback, true);
            }
        } else {
            ToastUtils.showMessage(this, replyType == 1 ? "请输入文字，至少20个字！" : "请输入文字，至少10个字！");
        }
    }

    /**
     * Type 2 needs at least 10 trimmed characters and sends the course id together with the
     * sign-in record id.
     */
    private void submitCourseReply() {
        String content = contentEdit.getText().toString().trim();
        if (content.length() < 10) {
            ToastUtils.showMessage(PublicQuestionActivity.this, "点评内容需在10字以上");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            try {
                JSONObject contentObj = new JSONObject();
                contentObj.put("text", content);
                params.put("content", contentObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("course_id", questionId);
            params.put("record_id", signInId);
            ActivityApi.request(this, "http://api.example/app/api/v1/activity/reply_course", params, replyCallback, true);
        }

    }

    /**
     * Type 3 without expert reply creates a topic addressed to expert_id on channel 3. hide_name
     * is 1 when the anonymous box is checked and 0 otherwise.
     */
    private void submitQuestion() {
        String content = contentEdit.getText().toString().trim();
        if (content.length() < 6) {
            ToastUtils.showMessage(PublicQuestionActivity.this, "提问内容需在6字以上");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            try {
                JSONObject contentObj = new JSONObject();
                contentObj.put("text", content);
                params.put("content", contentObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("expert_id", questionId);
            params.put("channel", "3");
            params.put("hide_name", anonymousCheck.isChecked() ? "1" : "0");
            ActivityApi.request(this, "http://api.example/app/api/v1/topic/create_topic", params, replyCallback, true);
        }
    }

    /**
     * Type 3 with expert reply has the same 6-character minimum but posts a reply to topic_id on
     * channel 3.
     */
    private void submitReply() {
        String content = contentEdit.getText().toString().trim();
        if (content.length() < 6) {
            ToastUtils.showMessage(PublicQuestionActivity.this, "回复内容需在6字以上");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            try {
                JSONObject contentObj = new JSONObject();
                contentObj.put("text", content);
                params.put("content", contentObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("topic_id", questionId);
            params.put("channel", "3");
            ActivityApi.request(this, "http://api.example/app/api/v1/topic/reply_topic", params, replyCallback, true);
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "发布";
    }

    /**
     * Mirrors the branches in setupView: 2 is a course review, 3 is an expert reply or question,
     * and any other value creates or replies to a topic.
     */
    @Override
    protected void clickRightButton() {
        if (replyType == 2) {
            submitCourseReply();
        } else if (replyType == 3) {
            if (isExpertReply){
                submitReply();
            } else {
                submitQuestion();
            }
        } else {
            submitReplyToTopic();
        }
    }

    /**
     * Shared by all four submit paths; success means the result object's code is "0". The params
     * map passed back lets it recognise an expert question by a non-empty expert_id.
     */
    JsonCallback replyCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            JSONObject result = response.optJSONObject("result");
            if ("0".equalsIgnoreCase(result.optString("code"))) {
                if (!TextUtils.isEmpty(params.get("expert_id"))) {
                    ToastUtils.showMessage(PublicQuestionActivity.this, "您已成功向专家提问");
                } else {
                    ToastUtils.showMessage(PublicQuestionActivity.this, "发布成功");
                }
                // Result code 1 tells the starting screen that something was posted.
                setResult(1);
                finish();
            } else {
                // On any other code the server's message is shown through the application context
                // rather than this activity.
                String errorMsg = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, errorMsg);
            }
        }

        @Override
        public void onError(String errorMessage) {
        }
    };

    /**
     * Hides the keyboard first, passing a null token when nothing has focus. An empty editor exits
     * at once; otherwise the user must confirm discarding the text.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (contentEdit == null || TextUtils.isEmpty(contentEdit.getText().toString())) {
            finish();
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(getString(R.string.public_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the positive button finishes; the negative button or a cancel just closes
                // the dialog and keeps the draft.
                if (DialogInterface.BUTTON_POSITIVE == which)
                    finish();
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    JsonCallback raffleCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            if (ActivityApi.isSuccess(response)) {
                if (response.optInt("data") == 1) {
                    questionLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
        }
    };

    /**
     * Skipped when there is no token, so questionLayout stays hidden for users who are not logged
     * in.
     */
    private void loadRaffleStatus() {
        if (!TextUtils.isEmpty(AccountManager.getToken()))
            ActivityApi.request(this, "http://api.example/app/api/v1/topic/have_topic_raffle", new HashMap<String, String>(), raffleCallback, true);
    }

    /**
     * Sends the title-bar back button through the same draft check as the hardware back key.
     */
    @Override
    protected void clickLeftButton() {
        onBackPressed();
    }
}
