/*
 * Lists the signed-in user's withdrawal records, one page at a time, through the ChargeTable
 * content provider. onDataReady posts the page request with a record type derived from tagId.
 * parseResponse turns each returned row into a ChargeTable row tagged with tagId, and createLoader
 * reads rows for the current user and tag back into WalletExtractAdapter. initViews and
 * onCursorLoaded are left empty.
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
import com.valrara.chunyu.adapter.WalletExtractAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包 - 提现记录
 * 
 */
public class WalletExtractFragment extends BaseCursorListFragment {
	
	public static BaseCursorListFragment newInstance(int type){
		return newInstance(type, String.valueOf(type), R.layout.base_fragment_item_layout1, new WalletExtractFragment());
	}
	
	@Override
	protected void initViews(LayoutInflater inflater, View parentView) {

	}
	
	@Override
	protected void onCursorLoaded(Cursor cursor) {

	}

	@Override
	protected boolean parseResponse(JSONObject json) {
		boolean ret = false ;
		JSONObject result = json.optJSONObject("result");
		// A missing code ends in false: it is caught as a JSONException. A body without a
		// "result" object never gets here: BaseRecyclerListFragment.onResponse skips it.
		try {
			// A code of 0 means success; any other code, a missing data object or a missing rows
			// array returns false without touching the table.
			if(0 == result.getInt("code")) {
				
				JSONObject data = json.optJSONObject("data");
				if(data != null) {
					JSONArray list = data.optJSONArray("rows");
					if (list != null) {
						int count = list.length();
						// An empty first page clears this user's rows for the tag and shows the
						// empty state; an empty later page changes nothing.
						if (count <= 0) {
							if(currentPage == 1) {
								activity.getContentResolver().delete(ChunyuContract.ChargeTable.contentUri, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId});
								onNoCache();
							}
						} else {
							ContentResolver contentResolver = activity.getContentResolver();
							ContentValues[] values = new ContentValues[count];
							for (int i = 0; i < count; i++) {
								JSONObject item = list.optJSONObject(i);
            	 
								ContentValues v = new ContentValues();
								try {
									v.put("charge_id", item.optString("id"));
									// user_id comes from each item, not from AccountManager, yet
									// the loader filters on the signed-in user's id, so only items
									// whose user_id matches it appear.
									v.put("user_id", item.optString("user_id"));
									v.put("charge_time", item.optString("created_at"));
									v.put("charge_number", item.optString("delta"));
									v.put("charge_phone", item.optString("data"));
									v.put("charge_des", item.optString("data"));
									
									v.put("type", tagId);
									
									// Marks the first row of page 1 as first_page, the start of a
									// fresh listing.
									if(i == 0 && currentPage == 1){
										v.put("first_page", true);
									}
								} catch (Exception exp) {
									exp.printStackTrace();
								}
								values[i] = v;
							}
             
							if (contentResolver != null) {
								int num = contentResolver.bulkInsert(ChunyuContract.ChargeTable.contentUri, values);
								if (num > 0) {
									ret = true;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected boolean shouldRequest(boolean hasNewItems, boolean cached, long lastSyncTime) {
		return true;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle bundle) {
		return new CursorLoader(activity, ChunyuContract.ChargeTable.contentUri, null,
				"user_id=? AND type=? ", new String[]{AccountManager.getUserId(), tagId}, null);
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new WalletExtractAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		params.put("page", String.valueOf(currentPage));
		// Maps the tag onto the server's record type: tagId "45" sends type 2, and another tag
		// such as "44" sends type 1.
		params.put("type", (45 == CommonUtils.parseInt(tagId)) ? "2" : "1" );
		params.put("size", String.valueOf(pageSize));
		ActivityApi.request(activity, "https://api.example/api/v1/activity_answer/activity_record", params, requestCallback, false);
	}

	@Override
	protected void onNoCache() {
		// The empty view exists only if the base layout supplied one; without it nothing is shown
		// for an empty list.
		if(emptyView != null)
		{
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setState(EmptyView.State.NO_DATA, "您还没有提取", R.drawable.ico_empty_message);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after every returned activity, whatever the request or result code.
		refresh();
	}
	
}
