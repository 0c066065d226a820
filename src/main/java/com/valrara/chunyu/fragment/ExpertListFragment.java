/*
 * Lists experts from a paged server call and stores them in the expert table. onDataReady sends
 * page and size. parseResponse turns each row of data into expert columns tagged with tagId and
 * bulk-inserts them, and createLoader reads back the rows of that type. shouldRequest returns
 * true, so the server is asked on every load whatever the cache holds. Tapping an item opens that
 * expert's detail screen. The adapter's ask action either restarts at login when there is no token
 * or opens the question form.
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
import com.valrara.chunyu.activity.ExpertDetailActivity;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.adapter.ExpertAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专家列表
 */
public class ExpertListFragment extends BaseCursorListFragment {


    public static BaseCursorListFragment newInstance() {
        // Uses 30 as both the loader id and the tag string, with the base item layout.
        return newInstance(30, String.valueOf(30), R.layout.base_fragment_item_layout1, new ExpertListFragment());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Reads expert_id from the cursor's current row and opens the detail screen with it.
        String expertId = cursor.getString(cursor.getColumnIndex("expert_id"));
        //专家详情
        Intent intent = new Intent(activity, ExpertDetailActivity.class).putExtra("expert_id", expertId);
        startActivity(intent);
    }

    @Override
    protected boolean parseResponse(JSONObject jsonResult) {
        // A body without a "result" object never gets here: BaseRecyclerListFragment.onResponse skips it.
        JSONObject jsonRet = jsonResult.optJSONObject("result");
        // optInt yields 0 when code is absent, so a missing code is treated as success.
        int code = jsonRet.optInt("code");
        if (code == 0) {
            // Here data is the row array itself.
            JSONArray rows = jsonResult.optJSONArray("data");
            if (rows != null) {
                int length = rows.length();
                // An empty page 1 deletes every row in the expert table, with no type filter, and
                // shows the empty state. An empty page of any number returns false.
                if (length <= 0) {
                    if (currentPage == 1) {
                        activity.getContentResolver().delete(ChunyuContract.ExpertTable.contentUri, null, null);
                        onNoCache();
                    }
                } else {
                    ContentResolver cr = activity.getContentResolver();
                    ContentValues[] values = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonData = rows.optJSONObject(i);
                        ContentValues value = new ContentValues();
                        try {
                            //expert_des
                            value.put("expert_des", jsonData.optString("title").replaceAll("\n",""));
                            // expert_id
                            value.put("expert_id", jsonData.optString("user_id"));
                            // expert_head
                            value.put("expert_head", jsonData.optString("head_image"));
                            //expert_name
                            value.put("expert_name", jsonData.optString("name"));
                            //experience
                            value.put("experience", jsonData.optString("exp"));
                            // created_at
                            value.put("created_at", jsonData.optString("created_at"));
                            // type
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
                        // Returns true only when the provider reports at least one inserted row. A
                        // nonzero code or missing data falls through to false.
                        int num = cr.bulkInsert(ChunyuContract.ExpertTable.contentUri, values);
                        if (num > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean shouldRequest(boolean cacheReturned, boolean serverReturn,
                                    long lastRequestTime) {
        //每次都更新
        return true;
    }

    /**
     * 创建一个Loader
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Selects only rows whose type equals this list's tagId.
        return new CursorLoader(activity, ChunyuContract.ExpertTable.contentUri,
                null,
                "type =? ",
                new String[]{tagId}, null);
    }


    @Override
    protected void initViews(LayoutInflater inflater, View rootView) {
        recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    @Override
    protected CursorAdapter newAdapter() {
        ExpertAdapter adapter = new ExpertAdapter(activity, null);
        adapter.setListener(new ExpertAdapter.OnExpertClickListener() {
            @Override
            public void onExpertClick(String expertId) {
                //提问
                String token = AccountManager.getToken();
                // With no token, the app restarts at SplashActivity as a fresh task, with login
                // true and kick false.
                if(TextUtils.isEmpty(token)){
                    Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }else {
                    // The expert id is passed as question_id, with type 3 and is_expert_reply
                    // false.
                    Intent intent = new Intent(activity, PublicQuestionActivity.class).putExtra("type", 3).putExtra("question_id", expertId).putExtra("is_expert_reply",false);
                    startActivity(intent);
                }
            }
        });
        return adapter;
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        // The request has no expert filter, only page and size.
        ActivityApi.request(activity, "http://api.example/mei/api/v1/expert/list_expert", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        // Shows the empty view with a no-data state and leaves the list's visibility unchanged.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setState(EmptyView.State.NO_DATA, "暂无专栏", R.drawable.ico_empty_message);
    }
}
