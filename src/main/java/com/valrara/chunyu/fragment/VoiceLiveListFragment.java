/*
 * Shows live-stream rooms as a paged list backed by the VoiceLiveTable content provider, in one of
 * two modes chosen by tagId: the signed-in user's viewing history (tag 42) or the general live
 * list. onDataReady posts the page request, and parseResponse writes each returned row into the
 * table tagged with tagId. createLoader reads those rows back for LiveListAdapter, so the type and
 * user_id written must match the loader's selection. Opening a row starts VoiceLiveActivity for
 * result, and a result code of 1 refreshes the list. In the general mode the toolbar offers a
 * logout action behind a confirmation dialog.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.VoiceLiveActivity;
import com.valrara.chunyu.adapter.LiveListAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceLiveListFragment extends BaseCursorListFragment {
	
	private TextView toolbarTitle;
	private Toolbar toolbar;
	
	/**
	 * tagId is the decimal text of type, so type 42 turns on history mode in the other methods;
	 * isLive only picks the layout, fragment_live_layout when true.
	 */
	public static BaseCursorListFragment newInstance(int type,boolean isLive){
		return newInstance(type, String.valueOf(type), isLive?R.layout.fragment_live_layout:R.layout.base_fragment_item_layout1, new VoiceLiveListFragment());
	}

	/**
	 * Hides both menu_main items first and then shows only the first one, as a logout button, in
	 * the general list. History mode instead gets a back arrow that finishes the host activity.
	 * menu_main must hold at least two items or getItem(1) throws.
	 */
	private void initToolbar(View parentView){

		toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
		if(toolbar != null ){
			toolbar.setTitle("");
			setHasOptionsMenu(true);
			// When isKitKat is set, top padding equal to the status bar height keeps the toolbar
			// content below the status bar.
			if (isKitKat) {
				int statusHeight = LayoutUtils.getStatusBarHeight(activity);
				toolbar.setPadding(0, statusHeight, 0, 0);
			}
			toolbarTitle = (TextView) parentView.findViewById(R.id.toolbar_title);
			toolbar.inflateMenu(R.menu.menu_main);

			MenuItem menuItem2=toolbar.getMenu().getItem(1);
			MenuItem menuItem1=toolbar.getMenu().getItem(0); //退出
			menuItem2.setVisible(false);
			menuItem1.setVisible(false);

			//类型42为观看直播记录列表
			if(TextUtils.equals(String.valueOf(42), tagId)){
				toolbarTitle.setText("观看直播记录");
				toolbar.setNavigationIcon(R.drawable.back_bk);
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.finish();
					}
				});
			}else{
				toolbarTitle.setText("直播");

				menuItem1.setIcon(R.drawable.icon_exit_live);
				menuItem1.setVisible(true);
				menuItem1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showExitDialog();
						return false;
					}
				});
			}
		}
	}

	/**
	 * Only the positive button logs out: it clears the account via AccountManager and then calls
	 * PrefsUtil.logout2 with false. The negative button and cancel just close the dialog.
	 */
	private void showExitDialog() {
		CommonDialog.CommonDialogBuilder customBuilder = new CommonDialog.CommonDialogBuilder(activity);
		customBuilder.setMessage(getString(R.string.exit_login)).setPositiveButton("是")
				.setNegativeButton("否").setCancelable(true)
				.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (DialogInterface.BUTTON_POSITIVE == which) {
							AccountManager.logout(activity);
							PrefsUtil.logout2(ChunyuApp.instance, false);
						}
					}
				});
		customBuilder.create().show();
	}
	
	@Override
	protected void initViews(LayoutInflater inflater, View parentView) {
		initToolbar(parentView);
	}
	
	@Override
	protected void onCursorLoaded(Cursor cursor) {
		// Reads user_type and live_id from the cursor's current row and hands them to
		// VoiceLiveActivity as user_type and room_id. Request code 100 is used, but
		// onActivityResult looks only at the result code.
		if(cursor != null){
			cursor.getInt(cursor.getColumnIndex("live_status"));
			int userType = cursor.getInt(cursor.getColumnIndex("user_type"));
			int live_id = cursor.getInt(cursor.getColumnIndex("live_id"));

			Intent intent = new Intent(activity,VoiceLiveActivity.class);
			intent.putExtra("room_id", live_id);
			intent.putExtra("user_type",userType);

			startActivityForResult(intent, 100);
			}
		}
		

	@Override
	protected boolean parseResponse(JSONObject json) {
		
		boolean ret = false ;
		
		// Rows are written only on success; any other response leaves the table untouched and
		// returns false.
		if (ActivityApi.isSuccess(json)) {
			int count = 0;
			JSONArray list ;
			
			JSONObject data = json.optJSONObject("data");
			list = data.optJSONArray("rows");
			if (list != null) {
				count = list.length();
				
				ContentResolver  contentResolver = activity.getContentResolver();
				ContentValues[] values = new ContentValues[count];
				
				// An empty first page clears every cached row of this tag and shows the empty
				// message; an empty later page leaves the cache as is and returns false.
				if(count <= 0){
					if(currentPage == 1)
					{
						// Deletes by type only, so in history mode rows saved under tag 42 are
						// removed for every user_id, not just the current one.
						activity.getContentResolver().delete(ChunyuContract.VoiceLiveTable.contentUri, "type=?", new String[]{tagId});
						onNoCache();
					}
				}else{
					for(int i = 0; i < count; i++){
						JSONObject item = list.optJSONObject(i);
						
						ContentValues v = new ContentValues();
						try{
							v.put("live_id", item.optString("id"));
							v.put("live_title", item.optString("name"));
							v.put("live_des", item.optString("description"));
							v.put("view_number", item.optString("viewer_num"));
							v.put("audio_number", item.optString("audio_num"));
							v.put("like_number", item.optString("like_num"));
							v.put("is_like", item.optString("is_liked"));
							v.put("url", item.optString("url"));
							v.put("live_status", item.optString("live_status"));
							v.put("live_user_id", item.optString("live_user_id"));
							v.put("host_user_id", item.optString("emcee_user_id"));
							v.put("created_at", item.optString("start_time"));

							// is_live_user wins over is_emcee_user: a row with both flags at 1
							// gets user_type 1, is_emcee_user alone gives 2, and with neither flag
							// the column is left unset.
							if(item.optInt("is_live_user")==1){
								v.put("user_type", 1);
							}else if(item.optInt("is_emcee_user")==1){
								v.put("user_type", 2);
							}
							
							v.put("type", tagId);
							// type and user_id are what createLoader filters on; the history
							// loader also matches user_id, so rows must carry the current user's
							// id to appear there.
							v.put("user_id", AccountManager.getUserId());
	
							// Only the first item of page 1 gets first_page, marking where a fresh
							// listing starts.
							if (i == 0 && currentPage == 1) {
								v.put("first_page", true);
							}
							
							}catch(Exception e){
								e.printStackTrace();
							}
							values[i] = v;
					   	 }
					
						if(contentResolver != null){
							// ret becomes true only when the provider reports at least one
							// inserted row.
							int num = contentResolver.bulkInsert(ChunyuContract.VoiceLiveTable.contentUri, values);	
							if(num > 0)
								ret = true;
						}
					}
				}
			}
			
		return ret;
	}

	@Override
	protected boolean shouldRequest(boolean hasNewItems, boolean cached, long lastSyncTime) {
		// Always true, so each data pass asks the server again regardless of cache state or last
		// sync time.
		return true;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle bundle) {
		if(TextUtils.equals(tagId, String.valueOf(42)) ){
			return new CursorLoader(activity, ChunyuContract.VoiceLiveTable.contentUri, null,
					"type=? AND user_id =? ", new String[]{tagId,AccountManager.getUserId()}, null);
		}else {
			return new CursorLoader(activity, ChunyuContract.VoiceLiveTable.contentUri, null,
					"type=? ", new String[]{tagId}, null);
		}
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new LiveListAdapter(activity, null);		
	}

	@Override
	protected void onDataReady() {
		Map<String, String> params = new HashMap<String, String>();
		// History mode sends nothing without a token; the general list sends page and size even
		// when signed out, adding the token only when one exists.
		if(TextUtils.equals(String.valueOf(42), tagId)){
			if(!TextUtils.isEmpty(AccountManager.getToken())){
				params.put("token", AccountManager.getToken());
				params.put("page",String.valueOf(currentPage));
				params.put("size",String.valueOf(pageSize));
				ActivityApi.request(activity, "https://api.example/api/v1/live/my_view_live_stream", params, requestCallback,false);
			}
		}else {
			if(!TextUtils.isEmpty(AccountManager.getToken())){
				params.put("token",AccountManager.getToken());
			}
			params.put("page",String.valueOf(currentPage));
			params.put("size",String.valueOf(pageSize));
			ActivityApi.request(activity, "https://api.example/api/v1/live/list_live_item", params, requestCallback,false);
		}
	}

	@Override
	protected void onNoCache() {
		showEmptyMessage("暂无数据");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a reload; other results just go on to the base class.
		if(resultCode==1){
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
