/*
 * Shows a paged list of posts for one tag from a content-provider table that network responses
 * fill. onDataReady posts page, size, type and channel to the topic-list endpoint. The response
 * then goes to parseResponse, which caches the response's users in userMap, turns each row into
 * ContentValues tagged with tagId, and bulk-inserts them so the CursorLoader from createLoader can
 * show them. Tag "29" is also filtered by the signed-in user's id, and tag "21" adds a header with
 * a new-message hint whose count lives in preferences. Opening a post needs a token; without one
 * the app restarts at the splash screen for login.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.activity.SystemMessageActivity;
import com.valrara.chunyu.adapter.DynamicAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicListFragment extends BaseCursorListFragment {

    private LinearLayout headMessageLayout;
    private ImageView personIcon;
    private TextView messageText;
    private View headView;
    /**
     * Users from responses, keyed by id. The map is created in initViews and kept across pages, so
     * a user stored from an earlier page is not replaced by a later one.
     */
    private HashMap<String, UserInfo> userMap;

    /**
     * Passes the tag both as an int and as its string form, together with the shared item layout,
     * to the base factory along with this new instance.
     */
    public static BaseCursorListFragment newInstance(int tagId) {
        BaseCursorListFragment mFragment = new DynamicListFragment();
        return BaseCursorListFragment.newInstance(tagId, String.valueOf(tagId), R.layout.base_fragment_item_layout1, mFragment);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // The selection must match the delete in parseResponse. For "29", rows are limited to the
        // signed-in user as well as the type; other tags match on type alone. Example: tagId "29"
        // and user id "7" give "type=? AND user_id =?" with {"29", "7"}.
        return TextUtils.equals(String.valueOf(29), tagId) ? new CursorLoader(activity, ChunyuContract.DynamicTable.contentUri, null, "type=? AND user_id =? ", new String[]{tagId, AccountManager.getUserId()}, null) : new CursorLoader(activity, ChunyuContract.DynamicTable.contentUri, null, "type=? ", new String[]{tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View contentView) {
        userMap = new HashMap<>();

        // Only tag "21" builds the header. For other tags headMessageLayout stays null, so
        // showNewMessageHint and the header click branch do nothing.
        if (TextUtils.equals(tagId, String.valueOf(21))) {
            headView = inflater.inflate(R.layout.fragment_dynamic_head_layout, recyclerView, false);
            personIcon = (ImageView) headView.findViewById(R.id.person_icon);
            headMessageLayout = (LinearLayout) headView.findViewById(R.id.layout_head_message);
            messageText = (TextView) headView.findViewById(R.id.text_message);
            Glide.with(activity).load(AccountManager.getCurrentUser().headIcon).placeholder(R.drawable.default_header).dontAnimate().into(personIcon);
            // The unread count is stored under the user id followed by "my_dynamic_message", so
            // user "7" reads "7my_dynamic_message". With no user id the count is 0 and the hint is
            // hidden.
            int newMsgCount = !TextUtils.isEmpty(AccountManager.getUserId()) ? PrefsUtil.getInt2(activity, AccountManager.getUserId() + "my_dynamic_message", 0) : 0;
            if (newMsgCount > 0) {
                headMessageLayout.setVisibility(View.VISIBLE);
                // Clicks go to onClick, which clears the stored count and opens the message
                // screen.
                headMessageLayout.setOnClickListener(this);
            } else {
                headMessageLayout.setVisibility(View.GONE);
            }

            recyclerView.addHeaderView(headView);
        }
    }

    @Override
    protected CursorAdapter newAdapter() {
        DynamicAdapter adapter = new DynamicAdapter(activity, null);
        // With a token, the detail screen starts with request code 102 so that onActivityResult
        // can refresh the list. Without a token, the splash screen is launched in a new, cleared
        // task with login requested, which replaces the current task's activities.
        adapter.setListener(new DynamicAdapter.OnDynamicClickListener() {
            @Override
            public void onDynamicClick(String shareId, String userId) {
                if (!TextUtils.isEmpty(AccountManager.getToken())) {
                    Intent intent = new Intent(activity, DynamicDetailActivity.class);
                    intent.putExtra("shareId", shareId);
                    startActivityForResult(intent, 102);

                } else {
                    // The application instance is the context here, and FLAG_ACTIVITY_NEW_TASK is
                    // set, so the launch does not depend on this fragment's activity.
                    Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            }
        });
        return adapter;
    }

    @Override
    protected void onDataReady() {
        // The token is sent only when the user is logged in and the tag is "29".
        Map<String, String> params = new HashMap<String, String>();
        if (AccountManager.isLoggedIn() && TextUtils.equals(tagId, String.valueOf(29))) {
            params.put("token", AccountManager.getToken());
        }
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        // The server type is "2" for tag "29" and "1" for every other tag. The local rows still
        // keep the tagId itself in their type column.
        params.put("type", TextUtils.equals(tagId, String.valueOf(29)) ? "2" : "1");
        params.put("channel", "1");
        ActivityApi.request(activity, "http://app.example/mei/api/v1/topic/list_topic", params, requestCallback, false);
    }

    @Override
    protected boolean parseResponse(JSONObject json) {
        JSONObject jResult = json.optJSONObject("result");
        try {
            int code = jResult.getInt("code");
            // Only a result code of 0 goes on. Any other code, or a missing "topics" object,
            // returns false without touching the table.
            if (code == 0) {
                JSONObject data = json.optJSONObject("data");
                JSONObject jSubject = data.optJSONObject("topics");
                if (jSubject == null) {
                    return false;
                }
                // Users are merged before the rows are built, so each row can look up its author's
                // name and avatar. An id that is already present is skipped, and the first version
                // seen is kept.
                JSONArray users = data.optJSONArray("users");
                if (users != null) {
                    int length = users.length();
                    if (length > 0 && userMap != null) {
                        for (int i = 0; i < length; ++i) {
                            JSONObject userObject = users.getJSONObject(i);
                            String id = userObject.optString("id");
                            if (!userMap.containsKey(id)) {
                                String nickName = userObject.optString("nickname");
                                String name = userObject.optString("name");
                                String headImage = userObject.optString("head_image");
                                String position = userObject.optString("position");
                                String levelLabel = userObject.optString("level_label");
                                int sex = userObject.optInt("sex");
                                UserInfo userInfo = new UserInfo();
                                // The display name falls back to "name" when "nickname" is empty.
                                // Position is filled only when a "type" key exists, and then
                                // level_label wins over position. Without that key, type defaults
                                // to 1 and position is left unset.
                                userInfo.nickName = TextUtils.isEmpty(nickName) ? name : nickName;
                                userInfo.userId = id;
                                if (userObject.has("type")) {
                                    userInfo.type = userObject.optInt("type");
                                    userInfo.position = TextUtils.isEmpty(levelLabel) ? position : levelLabel;
                                } else {
                                    userInfo.type = 1;
                                }
                                userInfo.headIcon = headImage;
                                userInfo.sex = sex;
                                userMap.put(userInfo.userId, userInfo);
                            }
                        }
                    }
                }

                JSONArray jList = jSubject.optJSONArray("rows");
                if (jList != null) {

                    int length = jList.length();
                    ContentResolver resolver = activity.getContentResolver();
                    // There is one ContentValues per row. The array is allocated even when length
                    // is 0, but it is only used when length > 0.
                    ContentValues[] valuesList = new ContentValues[length];
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            JSONObject jSubject2 = jList.optJSONObject(i);
                            ContentValues values = new ContentValues();
                            try {
                                String content = jSubject2.optString("content");
                                // "content" is itself a JSON string holding "text" and "images".
                                // If parsing fails, the catch below runs and the values built so
                                // far are still placed in the array.
                                JSONObject jsonObject = new JSONObject(content);
                                if (jsonObject != null) {
                                    values.put("content", jsonObject.optString("text").trim());
                                }
                                JSONArray images = jsonObject.optJSONArray("images");
                                if (images != null && images.length() > 0) {
                                    // Images are stored as JSON array text, and only when the
                                    // array is non-empty.
                                    values.put("content_image", images.toString());
                                }
                                String userId = jSubject2.optString("user_id");
                                values.put("status", jSubject2.optString("status"));
                                if (!TextUtils.isEmpty(userId)) {
                                    values.put("user_id", userId);
                                    // The author's name and avatar come from userMap. An author
                                    // missing from the users array gets only user_id.
                                    UserInfo userInfo = userMap.get(userId);
                                    if (userInfo != null) {
                                        values.put("user_name", userInfo.nickName);
                                        values.put("user_head", userInfo.headIcon);
                                    }
                                }
                                values.put("share_id", jSubject2.optString("id"));
                                // The type column holds tagId, which is what createLoader's
                                // selection matches.
                                values.put("type", tagId);
                                values.put("reply_number", jSubject2.optString("reply_num"));
                                values.put("like_number", jSubject2.optString("like_num"));
                                values.put("created_at", jSubject2.optString("created_at"));
                                // Only the first row of page 1 carries first_page=true. It is
                                // passed to the provider with the rest of the batch.
                                if (i == 0 && currentPage == 1) {
                                    values.put("first_page", true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            valuesList[i] = values;
                        }
                        if (resolver != null) {
                            // Returns true only when the provider reports at least one inserted
                            // row.
                            int insertCount = resolver.bulkInsert(ChunyuContract.DynamicTable.contentUri, valuesList);
                            if (insertCount > 0) return true;
                            else return false;
                        } else return false;
                    } else {
                        // An empty page 1 deletes the cached rows that match the same selection as
                        // createLoader and shows the empty view. An empty later page only returns
                        // false.
                        if (currentPage == 1) {
                            if (TextUtils.equals(String.valueOf(29), tagId)) {
                                activity.getContentResolver().delete(ChunyuContract.DynamicTable.contentUri, "type=? AND user_id=? ", new String[]{tagId, AccountManager.getUserId()});
                            } else {
                                activity.getContentResolver().delete(ChunyuContract.DynamicTable.contentUri, "type=? ", new String[]{tagId});
                            }
                            onNoCache();
                        }
                        return false;
                    }
                } else return false;
            } else return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected boolean shouldRequest(boolean needLogin, boolean paginated, long interval) {
        // Always allows a request, whatever the login, pagination and interval arguments are.
        return true;
    }


    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Reads share_id at the cursor's current position. It applies the same token check and
        // request code 102 as the adapter listener.
        if (cursor != null) {
            if (TextUtils.isEmpty(AccountManager.getToken())) {
                Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                String shareId = cursor.getString(cursor.getColumnIndex("share_id"));
                Intent intent = new Intent(activity, DynamicDetailActivity.class);
                intent.putExtra("shareId", shareId);
                startActivityForResult(intent, 102);
            }
        }
    }

    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the detail screen (request 102) calls refresh(); other codes
        // leave the list as it is.
        if (requestCode == 102) {
            if (resultCode == 1) {
                refresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_head_message:
                if (headMessageLayout != null) {
                    headMessageLayout.setVisibility(View.GONE);
                    // Resets the count under the same key initViews reads, so the hint stays
                    // hidden the next time the header is built.
                    if (!TextUtils.isEmpty(AccountManager.getUserId())) {
                        PrefsUtil.putInt2(activity, AccountManager.getUserId() + "my_dynamic_message", 0);
                    }
                    startActivity(new Intent(activity, SystemMessageActivity.class));
                }
                break;
        }
    }

    /**
     * Does nothing unless the header exists, which happens only for tag "21". Any nonzero count
     * shows the hint with the given avatar and a count label such as "3条新消息". Zero hides the hint.
     */
    public void showNewMessageHint(int count, String headImage) {
        if (headMessageLayout != null) {
            if (count != 0) {
                headMessageLayout.setVisibility(View.VISIBLE);
                Glide.with(activity).load(headImage).placeholder(R.drawable.default_header).dontAnimate().into(personIcon);
                messageText.setText(count + "条新消息");
                headMessageLayout.setOnClickListener(this);
            } else {
                headMessageLayout.setVisibility(View.GONE);
            }
        }
    }

}
