/*
 * Lists the signed-in user's sign-in codes, which are fetched page by page from a remote API,
 * cached in a content provider table and shown from that table. onDataReady sends the request with
 * the token and paging values. parseResponse turns each returned row into ContentValues and
 * bulk-inserts them. createLoader reads back only the rows for the current user and tagId, and
 * those rows feed the SignInAdapter. Tapping a row opens a detail screen, and an empty first page
 * clears the cache and shows the empty view.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.CodeDetailActivity;
import com.valrara.chunyu.adapter.SignInAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能: 签到码界面
 */
public class SignInCodeFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {
        return newInstance(20, String.valueOf(20), R.layout.base_fragment_item_layout1, new SignInCodeFragment());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Reads fields from the cursor's current row and passes them to CodeDetailActivity.
        // course_time is read as a long here, although parseResponse stores it from a string
        // field.
        if (null != cursor) {
            String store_address = cursor.getString(cursor.getColumnIndex("store_address"));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            long course_time = cursor.getLong(cursor.getColumnIndex("course_time"));
            String course_name = cursor.getString(cursor.getColumnIndex("course_name"));
            activity.startActivity(new Intent(activity, CodeDetailActivity.class).putExtra("course_name", course_name).putExtra("sign_in_code", code).putExtra("course_time", course_time).putExtra("store_address", store_address));
        }
    }

    @Override
    protected boolean parseResponse(JSONObject obj) {
        boolean status = false;
        try {
            ContentResolver cr = activity.getContentResolver();
            JSONObject object = obj.optJSONObject("data");
            if (object != null) {
                JSONArray array = object.optJSONArray("rows");
                // The length is taken from the "rows" array inside "data". Any exception thrown
                // while parsing is caught below, and the method then returns false.
                int length = array.length();
                if (length > 0) {
                    ContentValues[] values = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        JSONObject current = array.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // If an array element is null, its ContentValues stays empty except for
                        // the possible first_page flag, and it is still inserted.
                        if (current != null) {
                            cv.put("code_id", current.optString("id"));
                            cv.put("user_id", AccountManager.getUserId());
                            cv.put("course_name", current.optString("course_name"));
                            cv.put("course_type", current.optString("type"));
                            cv.put("course_time", current.optString("course_start_time"));
                            cv.put("code", current.optString("code_info"));
                            JSONObject store_vo = current.optJSONObject("store_vo");
                            // The store columns are written only when the row has a store_vo
                            // object. Otherwise they are left out of the insert.
                            if (store_vo != null) {
                                cv.put("stores_id", store_vo.optString("id"));
                                cv.put("store_name", store_vo.optString("name"));
                                cv.put("store_address", store_vo.optString("address"));
                                cv.put("store_phone", store_vo.optString("phone"));
                            }
                            // The tagId stored in the type column is what createLoader filters on.
                            // Without it, the inserted rows would never be listed.
                            cv.put("type", tagId);
                        }
                        // Only the first row of page 1 gets the first_page flag. For example, with
                        // currentPage 2, no row in that batch is flagged.
                        if (i == 0 && currentPage == 1) {
                            cv.put("first_page", true);
                        }
                        values[i] = cv;
                    }
                    if (null != cr) {
                        // The request counts as successful only when the provider reports at least
                        // one inserted row.
                        int bulkInsert = cr.bulkInsert(ChunyuContract.SignInCodeTable.contentUri, values);
                        if (bulkInsert > 0) {
                            status = true;
                        }
                    }
                } else if (currentPage == 1) {
                    // An empty first page deletes the cached rows for this user and tag, so codes
                    // from an earlier fetch stop showing, and then the empty state is shown.
                    activity.getContentResolver().delete(ChunyuContract.SignInCodeTable.contentUri, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId});
                    onNoCache();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return status;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // The selection matches the user_id and type values that parseResponse writes, so each
        // user and tag sees only its own cached rows.
        return new CursorLoader(activity, ChunyuContract.SignInCodeTable.contentUri, null, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        // refresh is called as soon as the views are set up, so the first load starts without any
        // user action.
        refresh();
    }

    @Override
    protected CursorAdapter newAdapter() {
        return new SignInAdapter(activity, null);
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        // The size and page values come from the base fragment's paging fields. When currentPage
        // is 1, parseResponse flags the first row or clears the cache.
        params.put("size", String.valueOf(pageSize));
        params.put("page", String.valueOf(currentPage));
        ActivityApi.request(activity, "http://api.example/mei/api/v1/activity/query_sign_code", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        if (null != emptyView) {
            emptyView.setVisibility(View.VISIBLE);
            // The click listener is removed, so tapping the empty view does not retry the load.
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "近期本门店无课程", R.drawable.ico_empty_message);
        }
    }

}
