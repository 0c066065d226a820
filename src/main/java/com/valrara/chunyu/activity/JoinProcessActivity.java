/*
 * Shows one of two panels depending on intent extras. When is_notice is true (the default), the
 * notice panel is shown, and is_level chooses between the grade-notice and join-progress strings
 * for the title, heading and body. When is_notice is false, the rejection panel is shown under a
 * fixed title and, if reply_id was supplied, the reply is fetched to fill in its reason and
 * content.
 */
package com.valrara.chunyu.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinProcessActivity extends BaseActivity {

    private LinearLayout noticeLayout;
    private TextView titleText;
    private TextView contentText;
    private boolean isLevel;
    private LinearLayout noPassLayout;
    private TextView evaluateContent,noPassReason;
    private boolean isNotice;
    private int replyId;

    /**
     * Posts the id as reply_id and reads data.reply from a successful response. The reply field
     * becomes the reason text, while content is itself a JSON string that is parsed again for its
     * text field. For example, content {"text":"abc"} shows abc. Errors are ignored, and a content
     * string that fails to parse leaves the evaluation text unchanged.
     */
    private void loadReplyById(String replyId){
        Map<String, String> map = new HashMap<String, String>();
        map.put("reply_id", replyId);
        ActivityApi.request(this, "https://api.example/mei/api/v1/activity/query_reply_by_id", map, new JsonCallback() {
            @Override
            public void onError(String errMsg) {

            }

            @Override
            public void onSuccess(JSONObject data, Map<String, String> headers) {
                if (ActivityApi.isSuccess(data)){
                    JSONObject object = data.optJSONObject("data").optJSONObject("reply");
                    if (object != null){
                        String reply = object.optString("reply");
                        String content = object.optString("content");
                        // The two views are only assigned in the rejection branch of setupView, so
                        // each is null-checked before use.
                        if (noPassReason != null){
                            noPassReason.setText(reply);
                        }
                        try {
                            JSONObject contentObject = new JSONObject(content);
                            if (contentObject != null){
                                String contentString = contentObject.optString("text");
                                if (evaluateContent != null){
                                    evaluateContent.setText(contentString);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, true);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_progcess_layut;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void setupView() {
        noticeLayout = (LinearLayout) findViewById(R.id.notice_layout);
        noPassLayout = (LinearLayout) findViewById(R.id.no_pass_layout);
        // The defaults when extras are missing are: not a grade notice, no reply id (-1), and
        // notice mode.
        isLevel = getIntent().getBooleanExtra("is_level",false);
        replyId = getIntent().getIntExtra("reply_id",-1);
        isNotice = getIntent().getBooleanExtra("is_notice",true);
        if (!isNotice){
            setTitleText("审核未通过");
            noticeLayout.setVisibility(View.GONE);
            noPassLayout.setVisibility(View.VISIBLE);
            evaluateContent = (TextView) findViewById(R.id.evaluate_content);
            noPassReason = (TextView) findViewById(R.id.no_pass_reason);
            // -1 is the default for a missing extra, so no request is made without an id.
            if (replyId != -1){
                loadReplyById(String.valueOf(replyId));
            }
        }else{
            noticeLayout.setVisibility(View.VISIBLE);
            noPassLayout.setVisibility(View.GONE);
            setTitleText(isLevel?getString(R.string.grade_notice):getString(R.string.join_progress));
            titleText = (TextView) findViewById(R.id.text_title);
            titleText.setText(isLevel?getString(R.string.grade_notice_title):getString(R.string.join_progress_title));
            contentText = (TextView) findViewById(R.id.text_content);
            contentText.setText(isLevel?getString(R.string.grade_notice_content):getString(R.string.join_progress_content));
        }
    }
}
