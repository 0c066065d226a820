/*
 * Shows a paged list of questions for one category tag, cached in the local content provider and
 * refreshed from a remote topic list request. onDataReady sends the page request through
 * ActivityApi with the base class's requestCallback, and parseResponse turns the returned rows
 * into ContentValues and bulk-inserts them into SocialQuestionTable. createLoader reads the same
 * table back through a CursorLoader, using the same list_type and category_type values that
 * parseResponse writes, so inserted rows show up in the list. Tag 28 also filters and clears by
 * the logged-in user id and sends type 2 instead of 1. The detail and prize screens both use
 * request code 102, and returning with result 1 triggers a refresh.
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
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.QuestionAdapter;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertQuestionFragment extends BaseCursorListFragment {

    /**
     * Passes the tag to the base factory twice, as a number and as its string form, together with
     * the list layout and a new fragment instance.
     */
    public static BaseCursorListFragment newInstance(int tag) {
        return newInstance(tag, String.valueOf(tag), R.layout.base_fragment_item_layout1, new ExpertQuestionFragment());
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Reads the two ids from whatever row the cursor is already positioned on, because this
        // method never moves the cursor.
        if (cursor != null) {
            int index1 = cursor.getColumnIndex("question_id");
            String id = cursor.getString(index1);

            int index2 = cursor.getColumnIndex("user_id");
            String userId = cursor.getString(index2);

            // Request code 102 is checked in onActivityResult, so a detail screen that returns
            // result 1 reloads the list.
            startActivityForResult(new Intent(activity, QuestionDetailActivity.class).putExtra("question_id", id).putExtra
                    ("user_id", userId), 102);
        }
    }

    @Override
    protected boolean parseResponse(JSONObject jsonObject) {
        JSONObject result = jsonObject.optJSONObject("result");

        try {
            // If code is missing, getInt throws a JSONException, which the outer catch handles,
            // and the method returns false.
            int code = result.getInt("code");
            if (code == 0) {
                // data is read from the top-level object, a sibling of result rather than a child
                // of it.
                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray jsonArray = data.optJSONArray("rows");

                if (jsonArray != null) {
                    int size = jsonArray.length();
                    ContentResolver resolver = activity.getContentResolver();
                    // One slot per returned row; the loop below fills every slot, so bulkInsert
                    // receives no null entries.
                    ContentValues [] values = new ContentValues[size];

                    if (size <= 0) {
                        // Only an empty first page clears the cache and shows the empty state; an
                        // empty later page just returns false and keeps the rows already loaded.
                        if (currentPage == 1) {
                            //清空数据库
                            if (TextUtils.equals(tagId,String.valueOf(28))){
                                activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? AND user_id=? ", new
                                        String[]{String.valueOf(1000), tagId, AccountManager.getUserId()});
                            }else{
                                activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? ", new
                                        String[]{String.valueOf(1000), tagId});
                            }

                            onNoCache();
                        }
                        return false;
                    }

                    for (int index = 0; index < size; index++) {
                        JSONObject object = jsonArray.optJSONObject(index);
                        ContentValues contentValues = new ContentValues();
                        try {
                            // content holds JSON text inside a string field, so it is parsed a
                            // second time to get its text value.
                            String json1 = object.optString("content");
                            JSONObject jsonObject1 = new JSONObject(json1);
                            if (jsonObject1 != null) {
                                contentValues.put("question", jsonObject1.optString("text").trim());
                            }
                            contentValues.put("question_id", object.optString("id"));
                            contentValues.put("user_id", object.optString("user_id"));
                            contentValues.put("answer_number", object.optString("reply_num"));
                            contentValues.put("question_time", object.optString("created_at"));
                            contentValues.put("status",object.optString("status"));
                            contentValues.put("is_raffle",object.optString("is_raffle"));

                            // The reply is optional; answer and answer_time are only set when a
                            // reply object is present.
                            JSONObject replyObj = object.optJSONObject("reply");
                            if (replyObj != null) {
                                String reply = replyObj.optString("content");
                                JSONObject replyJo = new JSONObject(reply);
                                if (replyJo != null) {
                                    contentValues.put("answer", replyJo.optString("text").trim());
                                }
                                contentValues.put("answer_time", replyObj.optString("created_at"));
                            }

                            // These two values must match the selection in createLoader and in the
                            // delete above, or inserted rows would not appear in the list or be
                            // cleared.
                            contentValues.put("list_type", 1000);
                            contentValues.put("category_type", tagId);

                            // Only row 0 of page 1 is flagged; for example, row 0 of page 2 gets
                            // no first_page value.
                            if (index == 0 && currentPage == 1) {
                                contentValues.put("first_page", true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        values[index] = contentValues;
                    }

                    if (resolver != null ) {
                        // Returns true only when the provider reports at least one inserted row; a
                        // null resolver or zero rows falls through to false.
                        int rows = resolver.bulkInsert(ChunyuContract.SocialQuestionTable.contentUri, values);
                        if (rows > 0) {
                            return true;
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
    protected boolean shouldRequest(boolean hasCache, boolean expired, long timestamp) {
        // Always asks for network data, whether or not a cache exists and whether or not it has
        // expired.
        return true;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        if (TextUtils.equals(tagId,String.valueOf(28))){
            // Tag 28 adds the current user id to the filter, so it lists only that user's
            // questions; other tags list every cached row for the tag.
            return new CursorLoader(activity, ChunyuContract.SocialQuestionTable.contentUri, null, "list_type=? AND category_type=? AND user_id =? ", new
                    String[]{String.valueOf(1000), tagId,AccountManager.getUserId()}, null);
        }else{
            return new CursorLoader(activity, ChunyuContract.SocialQuestionTable.contentUri, null, "list_type=? AND category_type=? ", new
                    String[]{String.valueOf(1000), tagId}, null);
        }
    }

    @Override
    protected void initViews(LayoutInflater inflater, View content) {
        // Starts a refresh as soon as the views exist, so the network request runs on first
        // display.
        refresh();
    }

    @Override
    protected CursorAdapter newAdapter() {
        // The third argument is true only for tag 28.
        QuestionAdapter adapter = new QuestionAdapter(activity, null, TextUtils.equals(tagId,String.valueOf(28)));
        adapter.setListener(new QuestionAdapter.OnRaffleClickListener() {
            @Override
            public void onRaffleClick(int topic_id) {

                // Uses the same request code 102 as the detail screen, so returning with result 1
                // from the prize page also refreshes the list.
                startActivityForResult(new Intent(activity, PrizeWebViewActivity.class).putExtra("type","3").putExtra
                        ("topic_id",topic_id), 102);

            }
        });
        return adapter;
    }

    @Override
    protected void onDataReady() {
        Map<String,String> params = new HashMap<>();
        // The token is sent only for a logged-in user; anonymous requests carry just the paging
        // and type fields.
        if(AccountManager.isLoggedIn()){
            params.put("token",AccountManager.getToken());
        }
        // currentPage and pageSize come from the base class; parseResponse reads the same
        // currentPage to decide whether to clear the cache.
        params.put("page",String.valueOf(currentPage));
        params.put("size",String.valueOf(pageSize));
        params.put("channel","2");
        // Tag 28 requests type 2 and every other tag requests type 1, matching the user filter
        // used in createLoader.
        if (TextUtils.equals(tagId,String.valueOf(28))){
            params.put("type","2");
        }else{
            params.put("type","1");
        }

        ActivityApi.request(activity,  "http://api.example/mei/api/v1/topic/list_topic", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        // emptyView may be null, for example before the views exist, so the state is only set when
        // it is present.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result falls through to the base handling without a reload.
        if (requestCode == 102 && resultCode == 1) {
            refresh();
        }
    }
}
