/*
 * Shows a paged list of customer discount orders and caches them in a content provider table,
 * where rows are tagged with this list's tagId. onDataReady sends the page request, and
 * parseResponse turns each returned order into a row and bulk-inserts the rows. The cursor from
 * createLoader then feeds CustomerAdapter. onCursorLoaded opens a detail screen for the cursor's
 * current row, and a result code of 1 from that screen reloads the list.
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
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ConfirmInfoActivity;
import com.valrara.chunyu.activity.DiscountInfoActivity;
import com.valrara.chunyu.adapter.CustomerAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顾客列表
 */
public class CustomerListFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {
        return newInstance(33, String.valueOf(33),
                R.layout.base_fragment_item_layout1, new CustomerListFragment());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // With no signed-in user nothing opens; otherwise the exchange_id column of the cursor's
        // current row identifies the order.
        if (AccountManager.getCurrentUser() == null)
            return;

        String exchangeId = cursor.getString(cursor.getColumnIndex("exchange_id"));

        // isManager is compared as text, so only exactly "1" counts as a manager. Managers get the
        // discount screen with request code 100 so onActivityResult can react, while others get
        // the confirm screen without a result.
        if (TextUtils.equals("1", AccountManager.getCurrentUser().isManager)) {
            startActivityForResult(new Intent(activity, DiscountInfoActivity.class).putExtra("id", exchangeId), 100);
        } else {
            startActivity(new Intent(activity, ConfirmInfoActivity.class).putExtra("id", exchangeId));
        }
    }

    /**
     * Returns true only when result.code is 0, data.data is a non-empty array, and bulkInsert
     * reports at least one inserted row.
     */
    @Override
    protected boolean parseResponse(JSONObject data) {
        boolean flag = false;
        JSONObject result = data.optJSONObject("result");
        if (result.optInt("code") == 0) {
            JSONArray array = data.optJSONObject("data").optJSONArray("data");
            if (array != null) {
                int len = array.length();
                // An empty first page deletes this tag's cached rows and shows the empty view. An
                // empty later page leaves the cache untouched and returns false.
                if (len <= 0) {
                    if (currentPage == 1) {
                        activity.getContentResolver().delete(
                                ChunyuContract.CustomerTable.contentUri,
                                "type=? ",
                                new String[]{tagId});
                        onNoCache();
                    }
                } else {
                    ContentResolver cr = activity.getContentResolver();
                    ContentValues[] values2 = new ContentValues[len];
                    // Each array element becomes one row. A missing nested object leaves its
                    // columns unset, but status, exchange_id, created_at and type are always put.
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        ContentValues values = new ContentValues();
                        try {
                            values.put(
                                    "status",
                                    obj.optString("status"));

                            JSONObject storeObject = obj.optJSONObject("store_vo");
                            if (storeObject != null) {
                                values.put("exchange_store", storeObject.optString("address"));
                            }

                            JSONObject customerObject = obj.optJSONObject("customer_vo");
                            if (customerObject != null) {
                                String name = customerObject.optString("name");
                                // optString yields an empty string for a missing key, so the
                                // nickname is used when the name is absent or blank.
                                if (TextUtils.isEmpty(name)) {
                                    name = customerObject.optString("nickname");
                                }
                                values.put("user_id", customerObject.optString("id"));
                                values.put("customer_name", name);
                            }

                            JSONObject shopStoreObject = obj.optJSONObject("shop_item_deatil_vo");
                            if (shopStoreObject != null) {
                                values.put("discount", shopStoreObject.optString("name"));
                            }

                            values.put("exchange_id", obj.optString("id"));

                            values.put("created_at", obj.optString("created_at"));

                            values.put("type", tagId);

                            // Only the first row of page 1 is flagged, for example row 0 of page 1
                            // but not row 0 of page 2.
                            if (i == 0 && currentPage == 1) {
                                values.put("first_page", true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The values object is stored even if an exception stopped it part way, so
                        // values2 never holds a null entry.
                        values2[i] = values;
                    }
                    if (cr != null && cr.bulkInsert(ChunyuContract.CustomerTable.contentUri, values2) > 0) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    @Override
    protected boolean shouldRequest(boolean refresh, boolean loadMore, long defaultInterval) {
        // Every refresh or load-more call hits the network, whatever the interval.
        return true;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Rows are filtered by the same type value that parseResponse writes and deletes. No sort
        // order is passed.
        return new CursorLoader(activity, ChunyuContract.CustomerTable.contentUri, null,
                "type=? ", new String[]{tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    @Override
    protected CursorAdapter newAdapter() {
        return new CustomerAdapter(activity, null);
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("advisor_id", AccountManager.getUserId());

        // Only managers send is_all=1, while others are limited to their own advisor_id.
        if (TextUtils.equals("1", AccountManager.getCurrentUser().isManager))
            params.put("is_all", "1");

        params.put("token", AccountManager.getToken());
        // Paging comes from the base class fields, for example a pageSize of 20 on page 2 sends
        // size=20 and page=2.
        params.put("size", String.valueOf(pageSize));
        params.put("page", String.valueOf(currentPage));
        ActivityApi.request(activity, "http://api.example/app/api/v1/shop/list_discount_order", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        // Shown both when the first page comes back empty and when the base class finds no cached
        // rows.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setState(EmptyView.State.NO_DATA, "暂无顾客", R.drawable.ico_empty_message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any launched screen returning result code 1 triggers
        // a reload.
        if (resultCode == 1) {
            refresh();
        }
    }

}
