/*
 * Shows an expert's profile header above a paged list of that expert's answered questions.
 * onDataReady sends page, size and expert_id to the server. parseResponse fills the header on page
 * 1 and caches the posters from topics.users in userCache, keyed by user id. It then turns each
 * row of topics.topics.rows into reply columns tagged with tagId and bulk-inserts them into the
 * reply table. createLoader reads that table back with the same tagId. initViews builds the header
 * and the cache before it calls refresh(), because parsing writes into both.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ExpertDetailsActivity;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.adapter.ReplyAdapter2;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家简介
 */
public class ExpertDetailFragment extends BaseCursorListFragment {

    private TextView nameView;
    private TextView experienceView;
    private TextView descriptionView;
    private TextView detailView;
    /**
     * Read from the arguments in initViews. An empty id makes onDataReady skip the request
     * entirely.
     */
    private String expertId;
    private SimpleDateFormat dateFormat;
    private int imageWidth;
    private FrameLayout inputContainer;
    private ImageView headerImage;
    /**
     * These five fields hold the last parsed expert values. onClick forwards them to the details
     * screen, so they stay null until a response has been parsed.
     */
    private String headImage;
    private String expertName;
    private String experience;
    private String description;
    private String title;
    private boolean needsRefresh;
    /**
     * Holds poster info keyed by user id, filled from topics.users and read while building rows.
     * It is created in initViews; while it is null, no names are cached or attached.
     */
    private HashMap<String, UserInfo> userCache;

    /**
     * Bundles the loader id and tag string (both 31), the reply layout and the expert id. The
     * Bundle capacity of 4 matches the four entries.
     */
    public static BaseCursorListFragment newInstance(String expertId) {
        ExpertDetailFragment fragment = new ExpertDetailFragment();
        if (fragment != null) {
            Bundle args = new Bundle(4);
            args.putString("tagId", String.valueOf(31));
            args.putInt("load_id", 31);
            args.putInt("layoutResId", R.layout.fragment_question_reply_layout);
            args.putString("expert_id", expertId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Does nothing with the cursor. The only item action on this screen is the reply listener set
     * in newAdapter.
     */
    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    /**
     * Returns true only when at least one reply row was bulk-inserted. It returns false for a
     * nonzero code, missing data, an empty page, a failed insert or a JSONException.
     */
    @Override
    protected boolean parseResponse(JSONObject jsonResult) {
        JSONObject jsonRet = jsonResult.optJSONObject("result");
        try {
			// Any nonzero result code rejects the response before the header or the database is
			// touched.
			if(jsonRet.getInt("code")!=0){
				return false;
			}
            // "data" sits beside "result" at the top level, not inside it.
            JSONObject jsonData = jsonResult.optJSONObject("data");
            if(jsonData == null) {
                return false;
            }
            // These are stored before the view check, so the detail link can pass them on even on
            // pages that leave the header alone.
            headImage = jsonData.optString("head_image");
            expertName = jsonData.optString("name");
            experience = jsonData.optString("exp");
            description = jsonData.optString("description");
            title = jsonData.optString("title");

            // 页面第一次加载才显示
            if(headerImage!=null && nameView!=null && experienceView!=null && descriptionView !=null) {
                if(currentPage==1) {
                    nameView.setText(expertName);
                    // For example, exp "8" shows as "8年临床经验". The header shows title with its line
                    // breaks removed, while description only goes to the details screen.
                    experienceView.setText(experience+"年临床经验");
                    descriptionView.setText(title.replaceAll("\n",""));
                    Glide.with(activity).load(headImage).placeholder(R.drawable.default_loading).dontAnimate().into(headerImage);
                }
            }

            //缓存用户信息
            JSONObject topics = jsonData.optJSONObject("topics");
            if (topics != null) {
                JSONArray users = topics.optJSONArray("users");
                if (users != null) {
                    int length = users.length();
                    if (length > 0) {
                        // Ids already in the cache are skipped, so the first record seen for a
                        // user wins across pages.
                        if (userCache != null) {
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonUser = users.getJSONObject(i);
                                String userId = jsonUser.optString("id");
                                if (userCache.containsKey(userId)) {
                                    continue;
                                }
                                String nickName = jsonUser.optString("nickname");
                                String name = jsonUser.optString("name");
                                String headImage = jsonUser.optString("head_image");
                                String position = jsonUser.optString("position");
                                String levelLabel = jsonUser.optString("level_label");
                                int sex = jsonUser.optInt("sex");
                                UserInfo user = new UserInfo();
                                // The nickname falls back to name when it is empty.
                                user.nickName = TextUtils.isEmpty(nickName) ? name : nickName;
                                user.userId = userId;
                                // Only records that carry a type key get a type and a position,
                                // with level_label preferred over position. Others default to type
                                // 1 with no position.
                                if (jsonUser.has("type")) {
                                    user.type = jsonUser.optInt("type");
                                    user.position = TextUtils.isEmpty(levelLabel) ? position : levelLabel;
                                } else {
                                    user.type = 1;
                                }
                                user.headIcon = headImage;
                                user.sex = sex;
                                userCache.put(user.userId, user);
                            }
                        }
                    }
                }
                // The page rows sit in the nested topics object, not in the outer one.
                JSONObject jsonTopics = topics.optJSONObject("topics");
                if (jsonTopics != null) {
                    JSONArray rows = jsonTopics.optJSONArray("rows");
                    if (rows != null) {
                        int length = rows.length();
                        // An empty page 1 deletes this tag's stored replies and shows the empty
                        // state. An empty later page only returns false.
                        if (length <= 0) {
                            if (currentPage == 1) {
                                activity.getContentResolver().delete(
                                        ChunyuContract.ReplyTable.contentUri, "type=? ",
                                        new String[]{tagId});
                                onNoCache();
                            }
                            return false;
                        } else {
                            ContentResolver cr = activity.getContentResolver();
                            ContentValues[] values = new ContentValues[length];
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonData1 = rows.optJSONObject(i);
                                ContentValues value = new ContentValues();
                                try {
                                    // content is itself a JSON string, so it is parsed a second
                                    // time to take its text field.
                                    String contentJson = jsonData1.optString("content");
                                    JSONObject jsonContent = new JSONObject(contentJson);
                                    if (jsonContent != null) {
                                        value.put("reply_content", jsonContent.optString("text").trim());
                                    }
                                    //reply_id
                                    value.put("reply_id", jsonData1.optString("id"));
                                    // user_id
                                    value.put("user_id", jsonData1.optString("user_id"));
                                    //user_name
                                    if (TextUtils.equals(jsonData1.optString("hide_name"), "1")) {
                                        value.put("user_name", "匿名");
                                    } else {
                                        // Posters missing from userCache get no name, avatar or
                                        // position columns.
                                        if (userCache != null && userCache.containsKey(jsonData1.optString("user_id"))) {
                                            UserInfo user = userCache.get(jsonData1.optString("user_id"));
                                            value.put("user_name", user.nickName);
                                            value.put("header_url", user.headIcon);
                                            value.put("user_position", user.position);
                                        }
                                    }
                                    // Only the first entry of replies is kept, as quote_content.
                                    JSONArray replies = jsonData1.optJSONArray("replies");
                                    if (replies != null && replies.length() > 0) {
                                        JSONObject jsonReply = replies.optJSONObject(0);
                                        String replyContentJson = jsonReply.optString("content");
                                        JSONObject jsonReplyContent = new JSONObject(replyContentJson);
                                        if (jsonReplyContent != null) {
                                            value.put("quote_content", jsonReplyContent.optString("text").trim());
                                        }
                                    }
                                    // created_at
                                    value.put("created_at", jsonData1.optString("created_at"));
                                    //reply_num
                                    value.put("reply_number", jsonData1.optString("reply_num"));

                                    // The type column ties each row to this list's tagId, which is
                                    // the value createLoader selects on.
                                    value.put("type", tagId);
                                    // Only the first row of page 1 is flagged first_page.
                                    if (i == 0) {
                                        if (currentPage == 1) {
                                            value.put("first_page", true);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                values[i] = value;
                            }
                            if (cr != null) {
                                // Success requires the provider to report at least one inserted
                                // row.
                                int num = cr.bulkInsert(ChunyuContract.ReplyTable.contentUri, values);
                                if (num > 0) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 创建一个Loader
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Filters the reply table by type = tagId, so rows written by other lists sharing the
        // table stay out.
        return new CursorLoader(activity,
                ChunyuContract.ReplyTable.contentUri, null,
                "type=? ", new String[]{tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View rootView) {
        // A new cache is made on each call, so every setup starts with no known posters.
        userCache = new HashMap<String, UserInfo>();
        // This is the width of one of three images across a row. Example: 1080px screen, margin 16
        // and offset 10 give (1080 − 64 − 20) / 3 = 332.
        imageWidth = (getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.water_horizontal_margin) * 4 - getResources().getDimensionPixelOffset(R.dimen.adapter_dynamic_img_left) * 2) / 3;
        expertId = getArguments().getString("expert_id");
        //实例化获取格式化日期的类
        dateFormat = new SimpleDateFormat("");

        // The reply input area is hidden on this screen.
        inputContainer = (FrameLayout) rootView.findViewById(R.id.input_container);
        //隐藏输入框
        inputContainer.setVisibility(View.GONE);

        // Inflated with the list as parent for its layout params, not attached: the list adds it as a header view.
        View header = inflater.inflate(R.layout.fragment_header_expert_detail_layout, recyclerView, false);
        headerImage = (ImageView) header.findViewById(R.id.img_expert_header);
        nameView = (TextView) header.findViewById(R.id.text_expert_name);
        experienceView = (TextView) header.findViewById(R.id.text_expert_experience);
        descriptionView = (TextView) header.findViewById(R.id.text_expert_description);
        detailView = (TextView) header.findViewById(R.id.text_expert_detail);
        //添加下划线
        detailView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // onClick handles this view and opens the expert details screen.
        detailView.setOnClickListener(this);
        recyclerView.addHeaderView(header);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));

        // This is called last, once the header views and userCache exist, because parseResponse
        // writes into both.
        refresh();
    }

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter starts without a cursor; the loader's cursor is expected to arrive later.
        ReplyAdapter2 adapter = new ReplyAdapter2(activity, null);
        adapter.setListener(new ReplyAdapter2.OnReplyClickListener() {
            @Override
            public void onReplyClick(String name, String userId, String questionId) {
                //提问此问题
                Intent intent = new Intent(activity, PublicQuestionActivity.class).putExtra("type", 3).putExtra("question_id", questionId);
                // Request code 101 is the one onActivityResult checks to reload the list.
                activity.startActivityForResult(intent, 101);
            }
        });
        return adapter;
    }

    @Override
    protected void onDataReady() {
        // Without an expert id, no request is sent.
        if (!TextUtils.isEmpty(expertId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", String.valueOf(currentPage));
            params.put("size", String.valueOf(pageSize));
            params.put("expert_id", expertId);
            ActivityApi.request(activity, "http://api.example/mei/api/v1/expert/get_expert_detail", params, requestCallback, false);
        }
    }

    @Override
    protected void onNoCache() {
        // Makes the list visible and hides the empty view, while setting the empty view's no-data
        // state and dropping its click listener.
        if (emptyView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 for request 101 reloads. refresh() is called before needsRefresh is
        // set.
        if (requestCode == 101 && resultCode == 1) {
            refresh();
            needsRefresh = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_expert_detail:
                //专家详情
                Intent intent = new Intent(activity, ExpertDetailsActivity.class).putExtra("expert_head", headImage).putExtra("expert_name", expertName).putExtra("expert_exp", experience).putExtra("expert_detail", title).putExtra("expert_des", description);
                startActivity(intent);
                break;
        }
    }
}
