/*
 * Shows the signed-in user's registration invitation codes as a list that is cached locally.
 * onDataReady asks the server for one page, using the token and the base paging fields.
 * parseResponse writes each returned row into the event-coupon table, tagged with the user id and
 * this fragment's tagId. createLoader reads back exactly those rows for display. An empty first
 * page clears the cached rows for this user and tag and shows the empty view. onCursorLoaded opens
 * InvitationActivity for the row the cursor points at.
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
import com.valrara.chunyu.activity.InvitationActivity;
import com.valrara.chunyu.adapter.InvitationAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * desc: 注册邀请码历史记录
 */
public class InvitationHistoryFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance(){
        // The list id and the tag are both 19. The tag becomes the tagId used as the "type" value
        // in every insert, delete and query below.
        return newInstance(19, String.valueOf(19), R.layout.base_fragment_item_layout1, new InvitationHistoryFragment());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        if(cursor != null){
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            // The extra named invitation_name carries the row's code column. The code is read from
            // the cursor's current position, so the caller must position the cursor first.
            activity.startActivity(new Intent(activity, InvitationActivity.class).putExtra("invitation_name", code));
        }
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        boolean isSuccess = false;
        // Any exception while parsing or storing is caught at the end of the method, and the
        // method then returns false.
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                JSONArray rows = data.optJSONArray("rows");
                int length = rows.length();
                if (length > 0) {
                    ContentValues[] values = new ContentValues[length];
                    for (int i = 0;i <length ; i++) {
                        JSONObject info = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        if (info != null) {
                            // Server fields are mapped onto the generic coupon columns: phone goes
                            // to description, status to name, and created_at fills both created_at
                            // and expiry_date.
                            cv.put("user_id", AccountManager.getUserId());
                            cv.put("description", info.optString("phone"));
                            cv.put("name", info.optString("status"));
                            cv.put("code", info.optString("code"));
                            cv.put("created_at", info.optString("created_at"));
                            cv.put("expiry_date", info.optString("created_at"));
                            cv.put("type", tagId);
                        }
                        // Only the first row of page 1 gets the first_page flag. Rows from later
                        // pages never carry it.
                        if(i == 0 && currentPage == 1){
                            cv.put("first_page", true);
                        }
                        values[i] = cv;
                    }
                    if (contentResolver != null) {
                        int row = contentResolver.bulkInsert(ChunyuContract.EventCouponTable.contentUri, values);
                        // Success means the provider reported at least one inserted row. A zero
                        // count leaves isSuccess false.
                        if (row > 0) {
                            isSuccess = true;
                        }
                    }
                }else if(currentPage == 1){
                    // The delete uses the same user and type filter as the loader, so it removes
                    // only this list's cached rows. An empty later page deletes nothing.
                    activity.getContentResolver().delete(ChunyuContract.EventCouponTable.contentUri,
                            "user_id =? AND type =? ", new String[]{AccountManager.getUserId(),tagId});
                    onNoCache();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // The selection matches the user_id and type columns written in parseResponse, so the list
        // shows only this user's rows for this tag.
        return new CursorLoader(
                activity,
                ChunyuContract.EventCouponTable.contentUri,
                null,
                "user_id =? AND type =? ",new String[]{AccountManager.getUserId(),tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater mInflater, View layout) {
        loadData(false, false);
    }

    @Override
    protected CursorAdapter newAdapter() {
        return new InvitationAdapter(activity, null);
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        // Page and size come from the base class fields currentPage and pageSize. The response
        // goes to the inherited requestCallback.
        params.put("size",String.valueOf(pageSize));
        params.put("page", String.valueOf(currentPage));
        ActivityApi.request(activity, "http://api.example/mei/api/v1/redeem_code/list_code",
                params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            // Removes any click listener on the empty view, so tapping the no-data message does
            // nothing.
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA,"您还未申请注册邀请码", R.drawable.ico_empty_message);
        }
    }
}
