/*
 * Shows a points ranking list. onDataReady requests a page of the points ranking without sending a
 * token. parseResponse turns each row into an entry with a computed position and stores it in the
 * ranking table under type "1". createLoader reads those type "1" rows back for display.
 * newInstance packs the list settings and the header's user values into the fragment arguments. An
 * empty first page clears the cached ranking and shows the empty message.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.RankingAdapter;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排名
 */
public class JoinRankingFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance(String userName,String signInNum,String HeadPhoto) {
        JoinRankingFragment f = new JoinRankingFragment();
        if (f != null) {
            // Six entries are stored: the tag "3", load id 3, the layout, and three header values.
            // Note that signInNum is stored under the key join_store.
            Bundle bundle = new Bundle(6);
            bundle.putString("tagId", String.valueOf(3));
            bundle.putInt("load_id", 3);
            bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
            bundle.putString("join_name", userName);
            bundle.putString("join_store", signInNum);
            bundle.putString("head_url", HeadPhoto);
            f.setArguments(bundle);
        }
        return f;
    }
    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        // True when rows were inserted, and also for an empty page after the first. It stays false
        // for an empty first page or a failed response.
        boolean hasData = false;
        if (ActivityApi.isSuccess(response)) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                // The rows are read from a "data" array nested inside the top-level "data" object.
                JSONArray rows = data.optJSONArray("data");
                if (rows != null) {
                    int length = rows.length();
                    if (length <= 0) {
                        if (currentPage == 1) {
                            // Deletes every cached type "1" row, not filtered by user. This
                            // matches the loader's selection.
                            activity.getContentResolver().delete(ChunyuContract.RankingInfoTable.contentUri, "type =? ", new String[]{"1"});
                            onNoCache();

                        } else {
                            hasData = true;
                        }
                    } else {
                        ContentResolver contentResolver = activity.getContentResolver();
                        ContentValues[] values = new ContentValues[length];
                        JSONObject info;
                        for (int i = 0; i < length; i++) {
                            info = rows.optJSONObject(i);
                            ContentValues cv = new ContentValues();
                            try {
                                // Position assumes 20 rows per page: on page 2, index 4 gives
                                // (2-1)*20+4+1 = 25. Positions run in sequence only when each page
                                // holds 20 rows.
                                cv.put("ranking", (currentPage - 1) * 20 + i + 1);
                                cv.put("points", info.optString("acc_points"));
                                String userStr = info.optString("user");
                                if (!TextUtils.isEmpty(userStr)) {
                                    // optString returns the JSON text of either a nested object or
                                    // a string-encoded one, so parsing it again handles both
                                    // forms. A missing user leaves name and head_url unset.
                                    JSONObject user = new JSONObject(userStr);
                                    cv.put("name", user.optString("name"));
                                    cv.put("head_url", user.optString("head_image"));
                                }
                                // Every row is tagged type "1", which ties it to the loader and to
                                // the empty-page delete.
                                cv.put("type", "1");
                                if (i == 0 && currentPage == 1) {
                                    cv.put("first_page", true);
                                }
                            } catch (Exception e) {
                                // If the user text fails to parse, the row is still stored with
                                // the ranking and points already put.
                                e.printStackTrace();
                            }
                            values[i] = cv;
                        }
                        if (contentResolver != null) {
                            int row = contentResolver.bulkInsert(ChunyuContract.RankingInfoTable.contentUri, values);
                            if (row > 0) {
                                hasData = true;
                            }
                        }
                    }
                }
            }
        }
        return hasData;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(
                activity,
                ChunyuContract.RankingInfoTable.contentUri,
                null,
                "type=? ",new String[]{"1"}, null);
    }
    @Override
    protected void initViews(LayoutInflater mInflater, View layout) {
        // The header is inflated against recyclerView for its layout params without being
        // attached, then added as the list header.
        View headerView = mInflater.inflate(R.layout.fragment_ranking_header_layout, recyclerView, false);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView.addHeaderView(headerView);
        loadData(false, false);
    }

    @Override
    protected CursorAdapter newAdapter() {
        return new RankingAdapter(activity, null);
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(currentPage));
        // Only page and size are sent. Unlike the other lists, this request carries no user token.
        params.put("size", String.valueOf(pageSize));
        ActivityApi.request(activity, "http://api.example/mei/api/v1/user/points_ranking",
                params, requestCallback, false);
    }
    @Override
    protected void onNoCache() {
        showEmptyMessage("暂无数据");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
