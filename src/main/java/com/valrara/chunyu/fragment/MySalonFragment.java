/*
 * Lists the current user's replies, caching them in ReplyTable under this fragment's tagId and the
 * user id. onDataReady requests a page, parseResponse stores the data.rows entries only when
 * result.code is 0, and createLoader queries the same type and user id. shouldRequest always
 * returns true, so the base class is never told to skip the network.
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
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.SalonDetailAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract.ReplyTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的回复
 */
public class MySalonFragment extends BaseCursorListFragment{
	
	public static BaseCursorListFragment newInstance(){
		// The same number is passed once as an int and once as its string form.
		return newInstance(29, String.valueOf(29), R.layout.base_fragment_item_layout1, new MySalonFragment());
	}

	@Override
	protected void initViews(LayoutInflater inflater, View convertView) {
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new SalonDetailAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("token", AccountManager.getToken());
		// The token, page and size are the same parameters the other list fragments send.
		params.put("page", String.valueOf(currentPage));
		params.put("size", String.valueOf(pageSize));
		ActivityApi.request(activity, "http://api.example/mei/api/v1/activity/my_course_reply_list", params, requestCallback, false);
	}

	@Override
	protected boolean parseResponse(JSONObject resultObject) {
		// This becomes true only after bulkInsert reports at least one inserted row.
		boolean result = false;
		JSONObject responseJsonObject = resultObject.optJSONObject("result");
		try {
			// getInt throws a JSONException if code is missing, and the catch at the end then
			// returns false.
			if (responseJsonObject.getInt("code") == 0) {
				JSONObject orderdetailJsonObject = resultObject.optJSONObject("data");
				JSONArray replyArray = orderdetailJsonObject.optJSONArray("rows");
				final int resultLength = replyArray.length();
				// An empty first page clears this user's cached replies for the tag before the
				// empty state is shown.
				if (resultLength <= 0) {
					if(currentPage == 1){
						activity.getContentResolver().delete(ReplyTable.contentUri, "type=? AND user_id=? " , new String[]{tagId,AccountManager.getUserId()});
						onNoCache(); 
					}
				} else {

					ContentResolver contentResolver = activity.getContentResolver();
					ContentValues[] values = new ContentValues[resultLength];
					for (int i = 0; i < resultLength; i++) {
						JSONObject replyobj = replyArray.optJSONObject(i);
						ContentValues value = new ContentValues();
						try {
							String content = replyobj.optString("content");
							// The content field is itself a JSON string; its text member, trimmed,
							// becomes reply_content.
							JSONObject contentobj = new JSONObject(content);
							if(contentobj != null)
								value.put("reply_content", contentobj.optString("text").trim());//帖子内容
							// The name, avatar and user id come from the signed-in account, not
							// from the reply, so every row shows the current user.
							UserInfo userInfo = AccountManager.getCurrentUser();
							value.put("reply_id", replyobj.optString("id"));
							value.put("user_id", userInfo.userId);
							value.put("user_name", userInfo.nickName);
							value.put("header_url", userInfo.headIcon);
							// The server's status is stored in floor, and reply_num is stored in
							// reply_number.
							value.put("floor", replyobj.optString("status"));
							value.put("created_at", replyobj.optString("created_at"));
							value.put("reply_number", replyobj.optString("reply_num"));
							value.put("type", tagId);
							if (i == 0 && currentPage == 1) {
								value.put("first_page", true);//设置第一个
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						values[i] = value;
					}
					// 批量更新语句
					if (contentResolver != null) {
						int results = contentResolver.bulkInsert(ReplyTable.contentUri, values);
						if (results > 0)
							result = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tapping a reply opens nothing.
	 */
	@Override
	protected void onCursorLoaded(Cursor cursor) {
	}

	@Override
	protected void onNoCache() {
		if (emptyView != null) {
			// The list is made visible here, and emptyView only has its no-data text and icon set.
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setOnClickListener(null);
			emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
		}
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// The arguments are in the order tagId, then user id, matching type=? AND user_id=?, the
		// same order the delete uses.
		return new CursorLoader(activity, ReplyTable.contentUri, null, "type=? AND user_id =? " , new String[]{tagId,AccountManager.getUserId()}, null);
	}

	@Override
	protected boolean shouldRequest(boolean cursorEnpty, boolean isSoFirstTime, long last) {
		// Ignores the cache state and the time since the last load, so every check asks for a
		// request.
		return true;
	}
}
