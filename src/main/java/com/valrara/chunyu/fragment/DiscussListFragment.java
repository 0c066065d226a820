/*
 * Shows a paged list of topics filtered by tagId and caches it in the DynamicTable content
 * provider. onDataReady sends the page request with requestCallback. parseResponse fills the users
 * map and turns each topic row into ContentValues, which it bulk-inserts. createLoader reads the
 * same table back with the same type (and, for tag 36, user) filter that parseResponse uses when
 * it deletes rows. Opening a topic needs a token: with one, the detail screen opens under request
 * code 102, and a result of 1 calls refresh(); without one, the app goes to the splash screen to
 * log in.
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

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DiscussDetailActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.adapter.DiscussAdapter2;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.provider.ChunyuContract.DynamicTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussListFragment extends BaseCursorListFragment {

    /**
     * User id to UserInfo, kept for the life of the fragment and shared across pages.
     * parseResponse adds only ids not yet present, so a user seen earlier keeps its first nickname
     * and head image even if later responses differ.
     */
    private HashMap<String, UserInfo> users;

    @Override
    protected void initViews(LayoutInflater inflater, View root) {
        users = new HashMap<String, UserInfo>();
        recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    @Override
    protected CursorAdapter newAdapter() {
        // Starts with no cursor; rows reach the adapter through the loader built in createLoader.
        DiscussAdapter2 adapter = new DiscussAdapter2(activity, null, true);
        adapter.setListener(new DiscussAdapter2.OnDiscussClickListener() {
            @Override
            public void onDiscussClick(String id, String user_head, String user_name, String content) {
                // With a non-empty token the detail screen opens under code 102 so
                // onActivityResult can react to it. Otherwise the splash screen starts from the
                // application instance with NEW_TASK and CLEAR_TASK, which replaces the whole
                // task.
                String token = AccountManager.getToken();
                if (!TextUtils.isEmpty(token)) {
                    startActivityForResult(new Intent(activity, DiscussDetailActivity.class)
                            .putExtra("discuss_id", id)
                            .putExtra("name", user_name)
                            .putExtra("head_url", user_head)
                            .putExtra("content", content), 102);
                } else {
                    Intent intent = new Intent(ChunyuApp.instance,SplashActivity.class).putExtra("login",true).putExtra("kick",false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });
        return adapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int arg0, Bundle arg1) {
        // For tagId "36" the query also matches the current user id, e.g. args ["36", userId]; any
        // other tag filters on type alone.
        if (TextUtils.equals(String.valueOf(36), tagId)) {
            return new CursorLoader(activity, DynamicTable.contentUri, null, "type=? AND user_id =? ",
                    new String[]{tagId, AccountManager.getUserId()}, null);
        } else {
            return new CursorLoader(activity, DynamicTable.contentUri, null, "type=? ", new String[]{tagId}, null);
        }
    }

    @Override
    protected boolean shouldRequest(boolean isPullRefresh, boolean isReset, long total) {
        // Requests on every pull refresh, reset or load more, whatever the cached total.
        return true;
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        String token = AccountManager.getToken();
        if (!TextUtils.isEmpty(token)) params.put("token", token);
        // Trace: logged in with tagId "36" gives 2; logged in with any other tag is set to 2 and
        // then back to 1; logged out gives 1. The token is added whenever it is non-empty,
        // separately from isLoggedIn.
        int type = 1;
        if (AccountManager.isLoggedIn()) {
            type = 2;
        }
        if (!TextUtils.equals(tagId, String.valueOf(36))) {
            type = 1;
        }
        params.put("type", String.valueOf(type));
        // currentPage is also what parseResponse checks to treat page 1 specially.
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        params.put("channel", "4");
        ActivityApi.request(activity, "https://api.example/app/api/v1/topic/list_topic",
                params, requestCallback, false);
    }

    @Override
    protected boolean parseResponse(JSONObject object) {
        JSONObject resultObj = object.optJSONObject("result");
        try {
            // A body without a "result" object never gets here: BaseRecyclerListFragment.onResponse skips it.
            int code = resultObj.getInt("code");
            if (code == 0) {
                // A response with code 0 but no "data" object returns false, as one without
                // topics does.
                JSONObject dataObj = object.optJSONObject("data");
                if (dataObj == null) return false;
                JSONObject topics = dataObj.optJSONObject("topics");
                if (topics == null) return false;
                // 更新用户缓存
                JSONArray usersArr = dataObj.optJSONArray("users");
                if (usersArr != null) {
                    int uNum = usersArr.length();
                    // Each new user takes nickname, falling back to name when nickname is empty.
                    // When the item has "type", that value is used and position prefers
                    // level_label over position; otherwise type is 1 and position is left unset.
                    if (uNum > 0 && users != null) {
                        for (int i = 0; i < uNum; i++) {
                            JSONObject item = usersArr.getJSONObject(i);
                            String id = item.optString("id");
                            if (users.containsKey(id)) {
                                continue;
                            }
                            String nickname = item.optString("nickname");
                            String name = item.optString("name");
                            String head_image = item.optString("head_image");
                            String position = item.optString("position");
                            String level_label = item.optString("level_label");
                            int sex = item.optInt("sex");

                            UserInfo info = new UserInfo();
                            info.nickName = TextUtils.isEmpty(nickname) ? name : nickname;
                            info.userId = id;
                            if (item.has("type")) {
                                info.type = item.optInt("type");
                                info.position = TextUtils.isEmpty(level_label) ? position : level_label;
                            } else {
                                info.type = 1;
                            }
                            info.headIcon = head_image;
                            info.sex = sex;
                            users.put(info.userId, info);
                        }
                    }
                }

                // Without a rows array the method returns false and leaves the table untouched.
                JSONArray rows = topics.optJSONArray("rows");
                if (rows != null) {
                    int len = rows.length();
                    ContentResolver resolver = activity.getContentResolver();
                    // One slot per row, so newbies[i] always matches rows[i].
                    ContentValues[] newbies = new ContentValues[len];
                    if (len <= 0) {
                        // An empty page 1 deletes this tag's cached rows (only this user's rows
                        // for tag 36), then shows the empty view. An empty later page returns
                        // false and leaves the table as it is.
                        if (currentPage == 1) {
                            if (TextUtils.equals(String.valueOf(36), tagId)) {
                                activity.getContentResolver().delete(ChunyuContract.DynamicTable.contentUri,
                                        "type=? AND user_id=? ", new String[]{tagId, AccountManager.getUserId()});
                            } else {
                                activity.getContentResolver().delete(ChunyuContract.DynamicTable.contentUri,
                                        "type=? ", new String[]{tagId});
                            }
                            //清空缓存后显示无数据
                            onNoCache();
                        }
                        return false;
                    } else {
                        for (int i = 0; i < len; i++) {
                            JSONObject item = rows.optJSONObject(i);
                            ContentValues value = new ContentValues();
                            // The row's "content" field is itself a JSON string holding "text" and
                            // "images". If it fails to parse, the exception skips every put below
                            // it, so that row is inserted as an empty ContentValues.
                            try {
                                String ret = item.optString("content");
                                JSONObject content = new JSONObject(ret);
                                if (content != null) {
                                    value.put("content", content.optString("text").trim());
                                }
                                JSONArray images = content.optJSONArray("images");
                                if (images != null && images.length() > 0) {
                                    value.put("content_image", images.toString());
                                }
                                String user_id = item.optString("user_id");
                                // The status column takes the "liked" value as a string.
                                value.put("status", item.optString("liked"));
                                if (!TextUtils.isEmpty(user_id)) {
                                    value.put("user_id", user_id);
                                    // Name and head come from the users cache, which this
                                    // response's users array or an earlier page has filled. An id
                                    // not in the cache leaves both columns unset.
                                    UserInfo info = users.get(user_id);
                                    if (info != null) {
                                        value.put("user_name", info.nickName);
                                        value.put("user_head", info.headIcon);
                                    }
                                }
                                value.put("share_id", item.optString("id"));
                                value.put("type", tagId);
                                value.put("reply_number", item.optString("dislike_num"));
                                value.put("like_number", item.optString("like_num"));
                                value.put("created_at", item.optString("created_at"));
                                // Only the first row of page 1 is marked first_page.
                                if (i == 0 && currentPage == 1) {
                                    value.put("first_page", true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            newbies[i] = value;
                        }

                        if (resolver != null) {
                            // Returns true only when the provider reports at least one inserted
                            // row. A null resolver or zero inserts falls through to false. Rows
                            // from earlier loads are not deleted before a non-empty page 1 is
                            // inserted.
                            int num = resolver.bulkInsert(DynamicTable.contentUri, newbies);
                            if (num > 0) {
                                return true;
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

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Reads share_id, user_name, user_head and content at the cursor's current position, then
        // follows the same token check as a click in the adapter.
        if (cursor != null) {
            String token = AccountManager.getToken();
            if (!TextUtils.isEmpty(token)) {
                String id = cursor.getString(cursor.getColumnIndex("share_id"));
                String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
                String user_head = cursor.getString(cursor.getColumnIndex("user_head"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                startActivityForResult(new Intent(activity, DiscussDetailActivity.class)
                        .putExtra("discuss_id", id)
                        .putExtra("name", user_name)
                        .putExtra("head_url", user_head)
                        .putExtra("content", content), 102);
            } else {
                Intent intent = new Intent(ChunyuApp.instance,SplashActivity.class).putExtra("login",true).putExtra("kick",false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    protected void onNoCache() {
        // emptyView may still be null here, for example when parseResponse calls this before the
        // views exist.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the detail request (102) reloads the list; other codes are
        // passed to super and otherwise ignored.
        if (requestCode == 102 && resultCode == 1) {
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
