/*
 * Shows the signed-in user's exchange coupons as a paged list backed by a local content table.
 * onDataReady requests one page from the server, and parseResponse bulk-inserts its rows into
 * EventCouponTable, tagged with the user id and tagId. createLoader reads that table back with the
 * same user and type filter, so stored rows are what the list shows. Tapping a row opens a detail
 * screen, and returning from it triggers a refresh.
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
import com.valrara.chunyu.activity.CouponDetailActivity;
import com.valrara.chunyu.adapter.EventCouponAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract.EventCouponTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兑换券列表 
 */
public class MyExchangeFragment extends BaseCursorListFragment{

	public static BaseCursorListFragment newInstance(){
		// The same value goes in both as a number and as its string form, along with the list item
		// layout and a fresh instance.
		return newInstance(18, String.valueOf(18), R.layout.base_fragment_item_layout1, new MyExchangeFragment());
	}

	@Override
	protected void initViews(LayoutInflater inflater, View convertView) {

	}

	@Override
	protected CursorAdapter newAdapter() {
		// The adapter starts with no cursor.
		return new EventCouponAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		params.put("size", String.valueOf(pageSize));
		params.put("page", String.valueOf(currentPage));
		// Status is fixed at "1", while size and page follow the inherited paging fields.
		params.put("status", "1");
		ActivityApi.request(activity, "http://api.example/mei/api/v1/shop/list_order", params, requestCallback, false);
	}

	@Override
	protected void onCursorLoaded(Cursor cursor) {
		// Reads the row the cursor is on and opens the detail screen with request code 100.
		if(cursor!=null){
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String code = cursor.getString(cursor.getColumnIndex("code"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			String error = cursor.getString(cursor.getColumnIndex("coupon_error"));
			activity.startActivityForResult(new Intent(activity, CouponDetailActivity.class)
			.putExtra("name", name).putExtra("pic", url).putExtra("des", description).putExtra("exchange",true)
			.putExtra("error",error).putExtra("title","我的兑换券").putExtra("code", code).putExtra("point", cursor.getInt(cursor.getColumnIndex("point"))), 100);
		}
	}

	@Override
	protected boolean parseResponse(JSONObject resultObject) {
		try {
			ContentResolver contentResolver = activity.getContentResolver();
			JSONObject dataObject = resultObject.optJSONObject("data");
			if (dataObject != null) {
				JSONArray rowsArray = dataObject.optJSONArray("data");
				// The rows sit in a second "data" array nested inside the top-level "data" object.
				final int resultLength = rowsArray.length();
				if (resultLength > 0) {
					ContentValues[] values = new ContentValues[resultLength];
					for (int i = 0; i < resultLength; i++) {
						JSONObject activityObject = rowsArray.getJSONObject(i);
						ContentValues value = new ContentValues();
						if (activityObject != null) {
							// Tagging each row with the user id and tagId makes it match the
							// selection in createLoader.
							value.put("user_id", AccountManager.getUserId());
							value.put("coupon_id", activityObject.optString("id"));
							JSONObject itemObject = activityObject.optJSONObject("item");
							if(itemObject!=null){
								value.put("name", itemObject.optString("name"));
								value.put("description", itemObject.optString("description"));
							}
							value.put("level_name", activityObject.optString("level_name"));
							value.put("url", activityObject.optString("url"));
							value.put("code", activityObject.optString("code"));
							// The JSON "points" value is stored under the "point" column, which
							// onCursorLoaded reads with getInt.
							value.put("point", activityObject.optString("points"));
							value.put("created_at", activityObject.optString("created_at"));
							value.put("received_at", activityObject.optString("received_at"));
							value.put("expiry_date", activityObject.optString("expiry_date"));
							value.put("type", tagId);
						}
						// Only the first row of page 1 gets first_page; for example, row 0 on page
						// 2 is not flagged.
						if (i == 0 && currentPage == 1) {
							value.put("first_page", true);// 设置第一个
						}
						values[i] = value;
					}
					// 批量更新语句
					if (contentResolver != null) {
						int results = contentResolver.bulkInsert(EventCouponTable.contentUri, values);
						if (results > 0) {
						}
					}
				} else if (currentPage == 1) {
					// An empty page 1 clears this user's cached rows of this type and then shows
					// the empty state. An empty later page leaves the cache untouched.
					activity.getContentResolver().delete(EventCouponTable.contentUri, "user_id =? AND type =? " , new String[] {
							AccountManager.getUserId(), tagId });
					onNoCache();
				}
			}
		} catch (Exception e) {
			// Any parse or provider exception is printed and swallowed, and the method returns
			// false on every path.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onNoCache() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
			// Removes any click handler before showing the no-data message.
			emptyView.setOnClickListener(null);
			emptyView.setState(EmptyView.State.NO_DATA, "您还没有兑换券", R.drawable.ico_empty_message);
		}
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return new CursorLoader(activity, EventCouponTable.contentUri, null, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId},
				null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes after any return from the detail screen, whatever the request or result code.
		refresh();
	}

}
