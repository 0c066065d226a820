/*
 * Shows a paged list of the user's charge records under a header with an accumulated amount, a
 * deadline and a status image, from which the user can claim an amount or open an extraction
 * screen. onDataReady fetches a page, parseResponse writes its rows into the charge table keyed by
 * user id and tagId, and the CursorLoader from createLoader reads the same rows back for
 * ChargeAdapter. pageStatus is shared state: it starts from the "status" argument, statusCallback
 * overwrites it, and both click targets check it. Event status is requested in initViews and again
 * when the extraction screen returns result code 1.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.adapter.ChargeAdapter;
import com.valrara.chunyu.activity.ChargeExtractActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.widget.ChargeDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeDetailFragment extends BaseCursorListFragment {

	/**
	 * Values used: 0 and 2 show the end image and block extraction, 3 shows the clickable image
	 * and is the only value that allows a claim, 4 shows the received image, and 5 shows the
	 * "without" image.
	 */
	private int pageStatus;
	
	private int activityStatus;
	
	private TextView balanceText;
	
	private ImageView statusImage;
	
	private TextView timeText;
	
	private Button getButton;
	
	/**
	 * Holds the last amount reported by either callback, or 0.00 when the response omits it.
	 */
	private double accAmount;
	
	/**
	 * Kept so that a dialog still on screen is dismissed before a new one replaces it.
	 */
	private ChargeDialog resultDialog;
	
	private void showResultDialog(int status,double amount,String str){
		if(resultDialog != null && resultDialog.isShowing()){
			resultDialog.dismiss();
		}
		resultDialog = new ChargeDialog(status,amount,str,activity,null);
		resultDialog.show();
	}
	/**
	 * tagId "43" is also stored as the type column and used in the delete and query selections,
	 * which keeps this list's rows apart from other types in the same table.
	 */
	public static BaseCursorListFragment newInstance(int status) {
		ChargeDetailFragment fragment = new ChargeDetailFragment();
		Bundle bundle = new Bundle(4);
		bundle.putString("tagId", String.valueOf(43));
		bundle.putInt("load_id", 43);
		bundle.putInt("status", status);
		bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onCursorLoaded(Cursor cursor) {
	}

	@Override
	protected boolean parseResponse(JSONObject response) {
		boolean success = false;
		final JSONObject result = response.optJSONObject("result");
		try {
			// getInt throws JSONException when "code" is absent or not numeric; that is caught
			// below and the method returns false.
			if (result.getInt("code") == 0) {
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					JSONArray array = data.optJSONArray("rows");
					if (array != null) {
						int size = array.length();
						// An empty page ends paging. On page 1 it means the server has no records,
						// so this user's cached rows of this type are deleted first.
						if (size <= 0) {
							if (currentPage == 1) {
								activity.getContentResolver().delete(ChunyuContract.ChargeTable.contentUri, "user_id =? AND type =? ", new String[]{AccountManager.getUserId(),tagId});
								onNoCache();
							}
							return success;
						}
						ContentResolver resolver = activity.getContentResolver();
						ContentValues[] valuesCVArr = new ContentValues[size];
						for (int i = 0; i < size; i++) {
							JSONObject obj = array.optJSONObject(i);
							ContentValues values = new ContentValues();
							try {
								values.put("charge_id", obj.optString("id"));
								values.put("user_id", obj.optString("user_id"));
								values.put("charge_time", obj.optString("created_at"));
								values.put("charge_number", obj.optString("delta"));
								values.put("charge_des", obj.optString("data"));
								values.put("type", tagId);
								// Only the first row of page 1 gets the first_page flag.
								if ( i == 0 && currentPage == 1){
									values.put("first_page", true);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							valuesCVArr[i] = values;
						}
						// The whole page goes in one bulkInsert, and success requires at least one
						// inserted row.
						if (resolver != null && resolver.bulkInsert(ChunyuContract.ChargeTable.contentUri, valuesCVArr) > 0) {
							success = true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return success;
	}

	@Override
	protected boolean shouldRequest(boolean newActivity, boolean changed, long dayGap) {
		return true;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Uses the same user and type selection as the delete in parseResponse, so a page-1 wipe
		// empties exactly what this loader shows.
		return new CursorLoader(activity, ChunyuContract.ChargeTable.contentUri, null, "user_id=? AND type=? ", new String[] { AccountManager.getUserId(), tagId }, null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		pageStatus = getArguments().getInt("status");
		View headerView = inflater.inflate(R.layout.fragment_charge_head_layout, recyclerView, false);
		statusImage = (ImageView) headerView.findViewById(R.id.charge_status_text);
		balanceText = (TextView) headerView.findViewById(R.id.charge_phone_text);
		getButton = (Button) headerView.findViewById(R.id.charge_get_btn);
		timeText = (TextView) headerView.findViewById(R.id.charge_phone_time);
		getButton.setOnClickListener(this);
		statusImage.setOnClickListener(this);
		recyclerView.addHeaderView(headerView);
		ActivityApi.getNewYearEvent(activity, statusCallback);
		// Sets the first image from the argument until statusCallback answers. An argument of 1
		// matches no branch and leaves the layout's default image.
		if(pageStatus ==  2 || pageStatus == 0){
			statusImage.setImageResource(R.drawable.icon_charge_end_btn);
		}else if(pageStatus == 4){
			statusImage.setImageResource(R.drawable.icon_charge_receive_btn);
		}else if(pageStatus == 3){
			statusImage.setImageResource(R.drawable.icon_charge_click_btn);
		}else if(pageStatus == 5){
			statusImage.setImageResource(R.drawable.icon_charge_without_btn);
		}
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new ChargeAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {
		// Without a token no page is requested, and the list shows only what is already in the
		// provider.
		if(!TextUtils.isEmpty(AccountManager.getToken())){
			Map<String, String>	params = new HashMap<String, String>();
			params.put("token",AccountManager.getToken());
			params.put("page", String.valueOf(currentPage));
			params.put("type", "1");
			params.put("size", String.valueOf(pageSize));
			ActivityApi.request(activity, "http://api.example/mei/api/v1/new_year/list", params, requestCallback, false);
		}
	}
	@Override
	protected void onNoCache() {
	}
	
	JsonCallback statusCallback = new JsonCallback() {

		@Override
		public void onError(String info) {
		}

		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers) {
			// With exchange_status 1: user_acquire 1 gives 4, otherwise acquire 1 gives 3 and
			// acquire 2 gives 5, and any other acquire leaves pageStatus unchanged. Any other
			// exchange_status is copied as is with the end image. For example, 2 blocks
			// extraction, while 7 shows the end image but does not block it.
			if(ActivityApi.isSuccess(response)){
				JSONObject obj = response.optJSONObject("data");
				activityStatus = obj.optInt("activity_status");
				int status = obj.optInt("exchange_status");
				String date = obj.optString("dead_line");
				int available = obj.optInt("acquire");
				int acquire = obj.optInt("user_acquire");				
				accAmount = obj.optDouble("acc_amount",0.00);		
				// The parsed fields are stored first, but pageStatus and the header change only
				// when all three views are bound.
				if(null != balanceText && null != timeText && null != statusImage){
					balanceText.setText(accAmount + "元");
					timeText.setText("截止时间: " + date );
					if(status == 1){
						if(acquire == 1){
							pageStatus = 4;							
							statusImage.setImageResource(R.drawable.icon_charge_receive_btn);
						}else if(available == 1){
							pageStatus = 3;
							statusImage.setImageResource(R.drawable.icon_charge_click_btn);
						}else if(available == 2){
							pageStatus = 5;
							statusImage.setImageResource(R.drawable.icon_charge_without_btn);
						}
					}else{
						pageStatus = status;
						statusImage.setImageResource(R.drawable.icon_charge_end_btn);
					}
				}
			}
		}
	};

	JsonCallback acquireCallback = new JsonCallback() {
		
		@Override
		public void onError(String info) {
		}
		
		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers) {
			JSONObject result = response.optJSONObject("result");
			String  code = result.optString("code");
			// The code is compared as a string, so a numeric 0 and "0" both match through
			// optString.
			if("0".equalsIgnoreCase(code)){
				JSONObject obj = response.optJSONObject("data");
				accAmount = obj.optDouble("acc_amount",0.00);
				double deltaAmount = obj.optDouble("delta",0.00);
				String date = obj.optString("data");
				if(null != balanceText && null != statusImage){
					balanceText.setText(accAmount + "元");
					statusImage.setImageResource(R.drawable.icon_charge_receive_btn);
					// The dialog shows the claimed delta and the returned "data" text, and refresh
					// reloads the list so the new record appears. pageStatus is not changed here.
					showResultDialog(1,deltaAmount,date);
					refresh();
				}
			}else{
				String msg = result.optString("message");
				// Codes 3 and 7 get a status-0 dialog with amount 0. Any other failure shows the
				// server's message as a toast.
				if(TextUtils.equals(code, "3") || TextUtils.equals(code, "7")){
					showResultDialog(0,0,"今日已领完，明日赶早哦");
				}else{
					ToastUtils.showMessage(ChunyuApp.instance,msg);
				}
			}
		}
	};
	
	/**
	 * Sends only the token; the outcome is handled in acquireCallback.
	 */
	private void requestAcquire() {
		Map<String, String>	params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		ActivityApi.request(activity,"http://api.example/mei/api/v1/new_year/acquire", params, acquireCallback, false);
	}

	@Override
	public void onClick(View v) {
		// When the user is logged out, any click opens the splash screen with the login flag and
		// clears the task.
		if (AccountManager.isLoggedIn()) {
			switch(v.getId()){
			case R.id.charge_get_btn:// 转去提现
				// Only 0 and 2 block extraction. Every other status, including 3, 4 and 5, opens
				// it with request code 200.
				if(pageStatus ==  2 || pageStatus == 0){
					ToastUtils.showMessage(activity, "活动已结束");
				}else{
					startActivityForResult(new Intent(activity, ChargeExtractActivity.class), 200);
				}
				break;
			case R.id.charge_status_text:
				if(pageStatus == 3){
					requestAcquire();
				}
				break;
			}
		}else{
			Intent intent	= new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the result code is checked, not request code 200. A result of 1 fetches the event
		// status again so the header and pageStatus reflect the extraction.
		if(resultCode == 1){
			ActivityApi.getNewYearEvent(activity, statusCallback);
		}
	}
}
