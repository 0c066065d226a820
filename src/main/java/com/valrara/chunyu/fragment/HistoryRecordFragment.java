/*
 * Shows the logged-in user's feedback history by fetching it page by page from a remote API and
 * caching the rows in a content provider table. onDataReady sends the token, the current page and
 * the page size. parseResponse turns the returned rows into ContentValues and bulk-inserts them.
 * createLoader reads back only the rows whose user_id matches the current account. The currentPage
 * and pageSize values come from the base class and tie the request to the first-page handling
 * during parsing.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.FeedbackAdapter;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryRecordFragment extends BaseCursorListFragment {

    /**
     * Builds the fragment through the base class factory with a fixed id, its string form, and the
     * shared list item layout.
     */
    public static BaseCursorListFragment newInstance() {
        return newInstance(6, String.valueOf(6), R.layout.base_fragment_item_layout1, new HistoryRecordFragment());
    }

    private FeedbackAdapter feedbackAdapter;

    @Override
    public void onClick(View view) {

    }


    @Override
    protected void onCursorLoaded(Cursor cursor) {
    }

    @Override
    protected boolean parseResponse(JSONObject jsonObject) {
        JSONObject result = jsonObject.optJSONObject("result");
        try {
            int code = result.getInt("code");
            // Only a result code of 0 leads to any parsing or database write; any other code falls
            // through to the final return false.
            if (code == 0) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray jsonArray = data.optJSONArray("rows");
                if (jsonArray != null) {
                    int size = jsonArray.length();
                    ContentResolver resolver = activity.getContentResolver();

                    ContentValues[] values = new ContentValues[size];
                    // An empty rows array on page 1 deletes all cached feedback for this user and
                    // shows the empty state; on later pages nothing is deleted.
                    if (size <= 0) {
                        if (currentPage == 1) {
                            activity.getContentResolver().delete(ChunyuContract.FeedbackTable.contentUri, "user_id =? ", new
                                    String[]{AccountManager.getUserId()});
                            onNoCache();
                        }
                        return false;
                    }

                    // Each JSON row becomes one ContentValues, so values has one entry per row, in
                    // server order.
                    for (int index = 0; index < size; index++) {
                        JSONObject object = jsonArray.optJSONObject(index);
                        ContentValues contentValues = new ContentValues();

                        // If the content string is not valid JSON, every put below is skipped, but
                        // the empty ContentValues is still stored at this index.
                        try {
                            String json1 = object.optString("content");
                            JSONObject jsonObject1 = new JSONObject(json1);
                            if (jsonObject1 != null) {
                                contentValues.put("problem", jsonObject1.optString("text").trim());
                            }
                            contentValues.put("feedback_id", object.optString("id"));
                            contentValues.put("user_id", object.optString("user_id"));
                            contentValues.put("created_at", object.optString("created_at"));
                            contentValues.put("answer", object.optString("reply"));
                            contentValues.put("reply_at", object.optString("reply_at"));

                            // Only the first row of page 1 carries the first_page flag.
                            if (index == 0 && currentPage == 1) {
                                contentValues.put("first_page", true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        values[index] = contentValues;
                    }

                    if (resolver != null) {
                        int rows = resolver.bulkInsert(ChunyuContract.FeedbackTable.contentUri, values);
                        if (rows > 0 ) {
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every path through this method returns false, whether or not rows were inserted.
        return false;
    }


    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Uses the same user_id filter as the delete in parseResponse, so each account sees only
        // its own cached rows.
        return new CursorLoader(activity, ChunyuContract.FeedbackTable.contentUri, null, "user_id=? ", new String[]{AccountManager.getUserId()}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View content) {

    }

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter is created without a cursor and kept in a field as well as returned.
        feedbackAdapter = new FeedbackAdapter(activity, null);
        return feedbackAdapter;
    }

    @Override
    protected void onDataReady() {
        Map<String,String> params = new HashMap<>();
        params.put("token",AccountManager.getToken());
        // Page numbering follows currentPage, so page 1 here is the case that parseResponse checks
        // before clearing the cache.
        params.put("page",String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));

        ActivityApi.request(activity,  "https://api.example/mei/api/v1/feedback/list_feedback", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        // Also reached from parseResponse when the first page is empty; removes any click listener
        // and shows the no-data message and icon.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "你还没有提过问题", R.drawable.ico_empty_message);
        }
    }

    /**
     * Public entry point that simply forwards to the base class refresh.
     */
    public void refresh2() {
        refresh();
    }

}
