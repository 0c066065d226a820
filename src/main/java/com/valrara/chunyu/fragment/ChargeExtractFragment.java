/*
 * Shows the current user's charge records as a paged list, with a header for exchanging the
 * account balance to a phone number. infoCallback fetches the balance, shows it, and sets
 * maxIndex, which limits which of the four amount choices can be selected. The extract button
 * checks the phone and the selection, opens a confirm dialog, and a positive answer posts the
 * exchange. A successful exchange refreshes the list and fetches the balance again. List pages are
 * requested in onDataReady, written to the provider by parseResponse, and read back by the
 * CursorLoader, which filters by user and tagId.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.adapter.ExtractAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeExtractFragment extends BaseCursorListFragment {

	/**
	 * Balance from the latest info response, shown in amountText and used to set maxIndex.
	 */
	private double accAmount;
	
	private EditText phoneEdit;

	private TextView amountText;
	
	private TextView[] amountViews;

	private Button extractButton;
	
	private CommonDialog confirmDialog;
	
	/**
	 * -1 means no amount chosen yet, and confirmExtract refuses to continue in that case.
	 */
	private int	selectedIndex = -1;
	
	/**
	 * Stays -1 until infoCallback sees a balance of at least 10, so until then selectAmount
	 * rejects every index.
	 */
	private int maxIndex = -1;
	
	/**
	 * Indices above maxIndex are ignored and the previous selection is kept. For example, a
	 * balance of 25 gives maxIndex 1, so tapping index 2 changes nothing. Otherwise exactly one
	 * view ends up in the selected state.
	 */
	private void selectAmount(int index) {
		if(index > maxIndex){
			return;
		}
		selectedIndex = index;
		for (int i = 0; i < amountViews.length; i++) {
			amountViews[i].setSelected(i == selectedIndex);
		}
	}

	public static BaseCursorListFragment newInstance() {
		return newInstance(44, String.valueOf(44), R.layout.base_fragment_item_layout1, new ChargeExtractFragment());
	}

	private void confirmExtract() {
		String phone = phoneEdit.getText().toString();
		// The phone is only checked for length 11, not for digits.
		if(TextUtils.isEmpty(phone) || phone.length() !=11){
			ToastUtils.showMessage(activity, getString(R.string.charge_edit_phone));
			return;
		}
		
		if(selectedIndex == -1){
			ToastUtils.showMessage(activity , getString(R.string.charge_select_charge));
			return;
		}
		StringBuilder str = new StringBuilder();
		// The message reuses the visible label of the selected amount view, so it matches what the
		// user tapped.
		str.append(getString(R.string.charge_will_extract)).append(amountViews[selectedIndex].getText().toString()).append(getString(R.string.charge_will_arrive)).append(phone);
		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity);
		builder.setMessage(str).setPositiveButton("是").setNegativeButton("否").setCancelable(true)
				  .setOnClickListener(new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (DialogInterface.BUTTON_POSITIVE == which) {
								requestExtract();
							}
						}});
		// Dismisses any earlier dialog first, so repeated taps never stack dialogs.
		if(confirmDialog !=null){
			confirmDialog.dismiss();
		}
		confirmDialog = builder.create();
		confirmDialog.show();	
	}


	/**
	 * A result code of "0" means the exchange went through. The list is then reloaded and the
	 * balance fetched again, so the amount limits follow the new balance. Any other code shows the
	 * server message. onError is empty, so failed requests give no feedback.
	 */
	JsonCallback exchangeCallback = new JsonCallback() {

		@Override
		public void onError(String info) {
		}

		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers) {
			JSONObject result = response.optJSONObject("result");
			String  code = result.optString("code");
			if("0".equalsIgnoreCase(code)){
				refresh();
				ActivityApi.getNewYearEvent(activity, infoCallback);
			}else{
				String msg = result.optString("message");
				// Uses the application instance rather than the activity, so the toast does not
				// depend on the fragment still being attached.
				ToastUtils.showMessage(ChunyuApp.instance,msg);
			}
		}
	};
	JsonCallback infoCallback = new JsonCallback() {

		@Override
		public void onError(String info) {
		}

		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers) {
			if(ActivityApi.isSuccess(response)){
				JSONObject obj = response.optJSONObject("data");
				accAmount = obj.optDouble("acc_amount",0.00);
				// the balance decides the highest amount that may be selected
				if(accAmount >= 50.0){
					// A balance of 35.5 fails the 50 test and passes the 30 test, giving maxIndex
					// 2. A balance under 10 leaves maxIndex unchanged.
					maxIndex = 3;
				}else if(accAmount >= 30.0){
					maxIndex = 2;
				}else if(accAmount >= 20.0){
					maxIndex = 1;
				}else if(accAmount >= 10.0){
					maxIndex = 0;
				}
				if(isAdded()){
					if(amountViews != null){
						// Walks down from the last of the four views and restyles every index
						// above maxIndex as unavailable. With maxIndex -1, all four are restyled.
						for(int i = 3; i > maxIndex ; i --){
							amountViews[i].setBackgroundResource(R.drawable.bg_extract_default);
							amountViews[i].setTextColor(Color.parseColor("#CF86FF"));
						}
					}
				}
				if(null != amountText){
					amountText.setText(String.valueOf(accAmount));
				}
			}
		}
	};
	
	private void requestExtract() {
		Map<String, String>	params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		// The amount sent is the selected label with the charge_yuan text removed, leaving only
		// the number. replaceAll treats that text as a regular expression.
		params.put("amount", amountViews[selectedIndex].getText().toString().replaceAll(getString(R.string.charge_yuan), ""));
		params.put("phone", phoneEdit.getText().toString());
		ActivityApi.request(activity, "http://api.example/mei/api/v1/new_year/exchange",params, exchangeCallback, false);
	}
	
	@Override
	protected void onCursorLoaded(Cursor cursor) {
	}

	@Override
	protected boolean parseResponse(JSONObject response) {
		boolean success = false;
		final JSONObject result = response.optJSONObject("result");
		try {
			// Only result code 0 leads to any provider write. A missing or non-integer code raises
			// JSONException, which is caught, and the method returns false.
			if (result.getInt("code") == 0) {
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					JSONArray array = data.optJSONArray("rows");
					if (array != null) {
						int size = array.length();
						if (size <= 0) {
							// An empty first page means the server has no rows, so cached rows for
							// this user and tag are deleted. An empty later page just ends paging
							// with false.
							if (currentPage == 1) {
								activity.getContentResolver().delete(ChunyuContract.ChargeTable.contentUri, "user_id =? AND type =? ", new String[] { AccountManager.getUserId(), tagId });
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
								values.put("charge_status", obj.optString("change_state"));
								values.put("charge_des", obj.optString("data"));
								values.put("type", tagId);
								// Only the first row of page 1 carries the first_page flag.
								if (i == 0 && currentPage == 1) {
									values.put("first_page", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							valuesCVArr[i] = values;
						}
						// Success requires bulkInsert to report at least one inserted row.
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
		// Every load refetches from the server, whatever the cache age.
		return true;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Uses the same user and tagId filter as the delete in parseResponse, so the list shows
		// exactly the rows this fragment writes.
		return new CursorLoader(activity, ChunyuContract.ChargeTable.contentUri, null, "user_id=? AND type=? ", new String[] { AccountManager.getUserId(), tagId }, null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		// Inflated against recyclerView without attaching, so layout params resolve. It is then
		// added as a header.
		View headView = inflater.inflate(R.layout.fragment_extract_head_layout, recyclerView, false);
		amountText = (TextView) headView.findViewById(R.id.extract_number_text);
		phoneEdit = (EditText) headView.findViewById(R.id.extract_phone_et);
		String phone = AccountManager.getCurrentUser().phone;
		if(!TextUtils.isEmpty(phone)){
			phoneEdit.setText(phone);
			phoneEdit.setSelection(phone.length());
		}
		extractButton = (Button) headView.findViewById(R.id.extract_get_btn);
		extractButton.setOnClickListener(this);
		// The order of the extract_number array sets each view's index. It must match the
		// extract_1 to extract_4 mapping in onClick and the four slots assumed by infoCallback.
		TypedArray amountIds = getResources().obtainTypedArray(R.array.extract_number);
		amountViews = new TextView[amountIds.length()];
		for (int i = 0; i < amountIds.length(); i++) {
			amountViews[i] = (TextView) headView.findViewById(amountIds.getResourceId(i, 0));
			amountViews[i].setOnClickListener(this);
		}
		amountIds.recycle();
		recyclerView.addHeaderView(headView);
		// Requested after amountViews exist, so infoCallback can restyle them when the balance
		// arrives.
		ActivityApi.getNewYearEvent(activity, infoCallback);
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new ExtractAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {
		Map<String, String>	params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		// currentPage and pageSize come from the base list fragment. parseResponse checks
		// currentPage to tell the first page from later ones.
		params.put("page", String.valueOf(currentPage));
		params.put("type", "2");
		params.put("size", String.valueOf(pageSize));
		ActivityApi.request(activity, "http://api.example/mei/api/v1/new_year/list", params, requestCallback, false);
	}

	@Override
	protected void onNoCache() {
	}

	@Override
	public void onClick(View v) {
		// Each amount view maps to a fixed index, from 0 to 3. selectAmount then checks that index
		// against maxIndex.
		switch (v.getId()) {
		case R.id.extract_get_btn:
			confirmExtract();
			break;
		case R.id.extract_1:
			selectAmount(0);
			break;
		case R.id.extract_2:
			selectAmount(1);
			break;
		case R.id.extract_3:
			selectAmount(2);
			break;
		case R.id.extract_4:
			selectAmount(3);
			break;
		default:
			break;
		}
	}
}
