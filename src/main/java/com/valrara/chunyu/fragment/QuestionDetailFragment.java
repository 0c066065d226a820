/*
 * Shows one question topic with its replies. A header view holds the asker's avatar, name, time
 * and text, and the list rows come from ReplyTable filtered by type equal to tagId. onDataReady
 * requests a page of the topic. parseResponse fills the header from the topic and user list,
 * caches users in userMap, and bulk-inserts the replies into ReplyTable, where the loader picks
 * them up. Tapping reply or answer opens another screen for request 101, or sends the user to
 * login when there is no token. A result code of 1 refreshes the list and sets replied, which
 * callers read through isReplied.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.QuestionHeaderAdapter;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.activity.ReplyListActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.provider.ChunyuContract;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailFragment extends BaseCursorListFragment {

    private TextView staffAnswerView;//回复按钮

    private ImageView headerImage;//头像

    private TextView nameView;//姓名

    private TextView timeView;//时间

    private TextView contentView;//话题内容

    private SimpleDateFormat dateFormat;//日期格式化

    /**
     * Keyed by user id string and filled in parseResponse. It is kept across pages, and the first
     * record seen for an id is never replaced.
     */
    private HashMap<String, UserInfo> userMap;//用户信息map

    private String questionId;//话题ID

    /**
     * From the arguments; picks which userMap entry fills the header's avatar and name.
     */
    private String userId;

    /**
     * Set only after a reply or answer screen returns result 1 for request 101.
     */
    private boolean replied;

    /**
     * tagId "15" is both the type stored on inserted replies and the loader's filter, which ties
     * this fragment to its own rows in ReplyTable.
     */
    public static BaseCursorListFragment newInstance(String questionId, String userId) {
        QuestionDetailFragment fragment = new QuestionDetailFragment();
        if (fragment != null) {
            Bundle bundle = new Bundle(4);
            bundle.putString("tagId", String.valueOf(15));
            bundle.putInt("load_id", 15);
            bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
            bundle.putString("question_id", questionId);
            bundle.putString("user_id", userId);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    @Override
    protected boolean parseResponse(JSONObject jo) {
        // Becomes true only when at least one reply row is inserted.
        boolean result = false;
        JSONObject requestResultJson = jo.optJSONObject("result");
        try {
            // Code 0 is success. Any other code goes to the else branch, which clears the stored
            // replies and shows the server message.
            int code = requestResultJson.getInt("code");
            if (code == 0) {
                JSONObject body = jo.optJSONObject("data");
                if (body == null)
                    return result;
                JSONObject topicJson = body.optJSONObject("topic");
                String content = "";
                String createdAt = "";
                int topicId = 0;
                int topicUserId = 0;
                if (topicJson != null) {
                    String topic = topicJson.optString("content");
                    topicId = topicJson.optInt("id");
                    topicUserId = topicJson.optInt("user_id");
                    // The topic's content is itself a JSON string whose "text" field is the body.
                    // If it does not parse, the JSONException ends the whole method with result
                    // false.
                    JSONObject contentJson = new JSONObject(topic);
                    if (contentJson != null) {
                        content = contentJson.optString("text");
                        createdAt = CommonUtils.formatTimeAgo(topicJson.optLong("created_at"));
                    }
                    if (timeView != null && contentView != null) {
                        contentView.setText(content);
                        timeView.setText(createdAt);
                    }
                }

                JSONArray userJson = body.optJSONArray("users");
                if (userJson == null)
                    return result;
                int count = userJson.length();
                if (count > 0 && userMap != null) {
                    for (int j = 0; j < count; j++) {

                        JSONObject users = userJson.getJSONObject(j);
                        String uid = users.optString("id");
                        // Users already cached are skipped, so a later page cannot change their
                        // details.
                        if (!userMap.containsKey(uid)) {
                            String nickName = users.optString("nickname");
                            String userName = users.optString("name");
                            String headUrl = users.optString("head_image");
                            String position = users.optString("position");
                            String positionType = users.optString("level_label");
                            int sex = users.optInt("sex");

                            UserInfo userInfo = new UserInfo();
                            userInfo.nickName = TextUtils.isEmpty(nickName) ? userName
                                    : nickName;
                            userInfo.userId = uid;
                            // With "type" present, position prefers level_label over position.
                            // Without it, type becomes 1 and position stays unset.
                            if (users.has("type")) {
                                userInfo.type = users.optInt("type");
                                userInfo.position = TextUtils.isEmpty(positionType) ? position
                                        : positionType;
                            }else {
                                userInfo.type = 1;
                            }
                            userInfo.headIcon = headUrl;
                            userInfo.sex = sex;
                            userMap.put(userInfo.userId, userInfo);
                        }
                    }
                }
                if (userMap != null && userMap.containsKey(userId)) {
                    UserInfo userInfo = userMap.get(userId);
                    String head_image = userInfo.headIcon;
                    String nickname = userInfo.nickName;
                    String level_label = userInfo.position;
                    // The header is filled only for page 1, so later pages leave it as it is.
                    if (headerImage != null && nameView != null && currentPage == 1) {
                        if (!TextUtils.isEmpty(head_image)) {
                            Glide.with(ChunyuApp.instance).load(head_image).dontAnimate().placeholder(R.drawable.default_header).into(headerImage);
                        }
                        nameView.setText(nickname);
                        if (!TextUtils.isEmpty(level_label)) {
                            // When a level label exists it follows the nickname after two spaces,
                            // replacing the plain nickname set just above.
                            nameView.setText(nickname + "  " + level_label);
                        }
                    }


                }
                JSONObject replyJson = body.optJSONObject("replies");
                if (replyJson != null) {
                    JSONArray jsonArray = replyJson.optJSONArray("rows");
                    if (jsonArray == null)
                        return result;

                    int jsonLength = jsonArray.length();
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues[] contentValueArray = new ContentValues[jsonLength];
                    // An empty first page deletes this fragment's replies and resets the empty
                    // view. An empty later page keeps the rows and only returns false.
                    if (jsonLength <= 0) {
                        if (currentPage == 1){
                            activity.getContentResolver().delete(ChunyuContract.ReplyTable.contentUri, "type=? ",new String[]{tagId});
                            onNoCache();
                        }
                        return result;
                    }
                    for (int i = 0; i < jsonLength; i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // A failure in one row is printed, and that row's values are still stored
                        // before the loop moves on.
                        try {
                            String replyJsonString = jsonObject.optString("content");
                            JSONObject replyJsonObject = new JSONObject(replyJsonString);
                            if (replyJsonObject != null) {
                                cv.put("reply_content", replyJsonObject.optString("text").trim());
                            }

                            cv.put("reply_id",jsonObject.optInt("id"));
                            cv.put("topic_id", topicId);
                            cv.put("topic_user_id",topicUserId);
                            cv.put("rating",jsonObject.optInt("rating"));
                            cv.put("user_id",jsonObject.optString("user_id"));
                            // Author name, avatar and position are copied from userMap, which is
                            // why the users array is parsed before the replies.
                            if (userMap != null && userMap.containsKey(jsonObject.optString("user_id"))){
                                UserInfo userInfo = userMap.get(jsonObject.optString("user_id"));
                                cv.put("user_name",userInfo.nickName);
                                cv.put("header_url",userInfo.headIcon);
                                cv.put("user_position",userInfo.position);
                            }
                            cv.put("created_at",jsonObject.optString("created_at"));
                            cv.put("reply_number",jsonObject.optString("reply_num"));
                            cv.put("type",tagId);
                            if (i == 0 && currentPage == 1){
                                cv.put("first_page",true);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        contentValueArray[i] = cv;
                    }

                    if (contentResolver != null) {
                        int inserted = contentResolver.bulkInsert(ChunyuContract.ReplyTable.contentUri, contentValueArray);
                        if (inserted > 0)
                            result = true;
                    }
                }
            } else {
                // Without a result object nothing is cleared or shown.
                if (requestResultJson != null){
                    activity.getContentResolver().delete(ChunyuContract.ReplyTable.contentUri, "type=? ",new String[]{tagId});
                    onNoCache();
                    String message = requestResultJson.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected Loader<Cursor> createLoader(int loaderId, Bundle args) {

        // Filtering on type equal to tagId keeps rows stored under other tags out of this list.
        return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null, "type=? ", new String[]{tagId},null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View v) {

        // userMap must exist before refresh, because parseResponse adds users only to a non-null
        // map.
        userMap = new HashMap<String, UserInfo>();

        questionId = getArguments().getString("question_id");
        userId = getArguments().getString("user_id");
        dateFormat = new SimpleDateFormat("");

        // The header is inflated against the recycler without attaching it, then added as its
        // header view.
        View headView = inflater.inflate(R.layout.fragment_staff_header_layout, recyclerView, false);
        staffAnswerView = (TextView) headView.findViewById(R.id.text_staff_answer);
        // Clicks are handled in onClick, which reacts only to this id.
        staffAnswerView.setOnClickListener(this);
        headerImage = (ImageView) headView.findViewById(R.id.header_image);
        nameView = (TextView) headView.findViewById(R.id.question_name);
        timeView = (TextView) headView.findViewById(R.id.question_time);
        contentView = (TextView) headView.findViewById(R.id.question_content);
        recyclerView.addHeaderView(headView);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        refresh();
    }

    @Override
    protected CursorAdapter newAdapter() {
        QuestionHeaderAdapter adapter = new QuestionHeaderAdapter(activity, null, recyclerView);
        adapter.setReplyListener(new QuestionHeaderAdapter.ReplyClickListener() {
            @Override
            public void onReplyClick(String replyId, String userId) {

                if (!TextUtils.isEmpty(questionId)) {
                    if (!TextUtils.isEmpty(AccountManager.getToken())) {
                        // Opens the reply thread, passing the topic id as topic_id and the tapped
                        // reply's id as question_id, for request 101.
                        startActivityForResult(new Intent(activity, ReplyListActivity.class)
                                .putExtra("topic_id", questionId)
                                .putExtra("question_id", replyId)
                                .putExtra("user_id", userId), 101);
                    } else {
                        // With no token, the login screen starts in a new task that clears the
                        // current one.
                        Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true)
                                .putExtra("kick", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        return adapter;
    }

    @Override
    protected void onDataReady() {

        // Requests the current page of this topic with channel "2"; the response goes to
        // requestCallback.
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", String.valueOf(currentPage));
        param.put("size", String.valueOf(pageSize));
        param.put("id",questionId);
        param.put("channel", "2");
        ActivityApi.request(activity, "http://api.service.example/mei/api/v1/topic/query_topic", param, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        // Hides the empty view and sets it up beforehand as a no-data state with no click action.
        if (emptyView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据",
                    R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.text_staff_answer:
                if (!TextUtils.isEmpty(AccountManager.getToken())) {
                    // Opens the answer screen with type 1 and this question's id, for request 101,
                    // so onActivityResult can refresh afterwards.
                    startActivityForResult(new Intent(activity, PublicQuestionActivity.class).putExtra("type", 1).putExtra("question_id",questionId), 101);
                } else {
                    Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true)
                            .putExtra("kick", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 101 with result code 1 triggers a reload and marks the question as replied.
        if (requestCode == 101 && resultCode == 1){
            refresh();
            replied = true;
        }
    }

    public boolean isReplied() {
        return replied;
    }
}
