/*
 * Shows the signed-in user's exchange history for tag 32 from a content-provider table that
 * network pages fill. onDataReady posts the token, page and size. parseResponse maps each order in
 * data.data to a row keyed by user id and tagId, and the bulk insert lets the CursorLoader from
 * createLoader show them. An empty first page deletes the user's rows and shows the empty view.
 * Tapping an entry whose stored status is -1 opens the exchange screen, and a result code of 1
 * reloads the list.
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
import com.valrara.chunyu.activity.ExchangeActivity;
import com.valrara.chunyu.adapter.ExchangeAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeHistoryFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {
        BaseCursorListFragment mFragment = new ExchangeHistoryFragment();
        return BaseCursorListFragment.newInstance(32, String.valueOf(32), R.layout.base_fragment_item_layout1, mFragment);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // This is the same selection the delete in parseResponse uses, so clearing an empty first
        // page removes exactly the rows this loader shows.
        return new CursorLoader(activity, ChunyuContract.EventCouponTable.contentUri, null, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View contentView) {
    }

    @Override
    protected CursorAdapter newAdapter() {
        ExchangeAdapter adapter = new ExchangeAdapter(activity, null);
        return adapter;
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("size", String.valueOf(pageSize));
        params.put("page", String.valueOf(currentPage));
        ActivityApi.request(activity, "http://app.example/mei/api/v1/shop/list_discount_order", params, requestCallback, false);
    }

    @Override
    protected boolean shouldRequest(boolean needLogin, boolean paginated, long interval) {
        return true;
    }

    /**
     * Always returns false, whether rows were inserted, the page was empty, or parsing threw. Any
     * exception is caught and printed.
     */
    @Override
    protected boolean parseResponse(JSONObject json) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONArray questions = data.optJSONArray("data");
                if (questions != null) {
                    int length = questions.length();
                    if (length > 0) {
                        ContentValues[] valuesList = new ContentValues[length];
                        for (int i = 0; i < length; i++) {
                            JSONObject jVoucher = questions.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            if (jVoucher != null) {
                                // The order's status goes into description and the store address
                                // into level_name. onCursorLoaded reads description back as the
                                // status.
                                values.put("user_id", AccountManager.getUserId());
                                values.put("coupon_id", jVoucher.optString("id"));
                                values.put("description", jVoucher.optString("status"));
                                JSONObject jVoucherDetail = jVoucher.optJSONObject("shop_item_deatil_vo");
                                // The name and address are set only when their nested objects
                                // exist.
                                if (jVoucherDetail != null) {
                                    values.put("name", jVoucherDetail.optString("name"));
                                }
                                JSONObject jStore = jVoucher.optJSONObject("store_vo");
                                if (jStore != null) {
                                    values.put("level_name", jStore.optString("address"));
                                }
                                values.put("created_at", jVoucher.optString("created_at"));
                                values.put("type", tagId);
                            }
                            // first_page is set on the first row of page 1 even when that order
                            // object was null.
                            if (i == 0 && currentPage == 1) {
                                values.put("first_page", true);
                            }
                            valuesList[i] = values;
                        }

                        if (resolver != null) {
                            resolver.bulkInsert(ChunyuContract.EventCouponTable.contentUri, valuesList);
                        }
                    } else if (currentPage == 1) {
                        activity.getContentResolver().delete(ChunyuContract.EventCouponTable.contentUri, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId});
                        onNoCache();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "您还没有记录", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes on a result code of 1 for any request code, including 100 from the exchange
        // screen.
        if (resultCode == 1) {
            refresh();
        }
    }


    @Override
    protected void onCursorLoaded(Cursor cursor) {
        if (cursor != null) {
            // description holds the status text and is read as an int. A stored "-1" becomes -1
            // and opens the exchange screen with coupon_id under "id". Any other status does
            // nothing.
            int status = cursor.getInt(cursor.getColumnIndex("description"));
            String couponId = cursor.getString(cursor.getColumnIndex("coupon_id"));
            if (status == -1) {
                Intent intent = new Intent(activity, ExchangeActivity.class);
                intent.putExtra("id", couponId);
                startActivityForResult(intent, 100);
            }
        }
    }
}
