/*
 * Shipping-address form for a prize whose id, name, time and order type arrive as extras. On setup
 * it shows the prize name and formatted date, then requests the user's saved order info to prefill
 * address, contact and phone. Submit validates the four fields in order and posts them to one of
 * two update endpoints chosen by the order type. On result code "0" it shows a toast, sets result
 * 1 and finishes. Leaving by back or toolbar always asks for confirmation, and abandoning then
 * either shows a notice dialog or returns result 1, depending on the "is_hint" extra.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 填写收货地址
 * 
 */
public class GoodsAddressActivity extends BaseActivity {

	private EditText contactInput;
	private EditText phoneInput;
	private EditText provinceInput;
	private EditText addressInput;
	private TextView prizeNameText;
	private TextView submitText;
	private String prizeName;
	private String prizeId;
	/**
	 * Millisecond timestamp held as a decimal string; it is formatted only when non-empty.
	 */
	private String prizeTime;
	private TextView prizeTimeText;
	private SimpleDateFormat dateFormat;
	/**
	 * Holds the most recently shown cancel dialog.
	 */
	private CommonDialog dialog;
	/**
	 * "3" selects the topic endpoint on submit; any other value, including null, selects the
	 * login-raffle one.
	 */
	private String orderType;
	/**
	 * Defaults to true when the "is_hint" extra is absent.
	 */
	private boolean showHint;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_exchange_address_layout;

	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_submit:
			submitAddress();
			break;

		default:
			break;
		}
	}

	@Override
	protected void clickLeftButton() {
		showCancelDialog();
	}

	@Override
	public void onBackPressed() {
		// Back always prompts, even when nothing has been typed.
		clickLeftButton();
	}

	@Override
	protected void setupView() {
		dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		contactInput = (EditText) findViewById(R.id.goods_contact_edit);
		phoneInput = (EditText) findViewById(R.id.goods_phone_edit);
		provinceInput = (EditText) findViewById(R.id.goods_province_edit);
		addressInput = (EditText) findViewById(R.id.goods_address_edit);
		prizeNameText = (TextView) findViewById(R.id.text_prize_name);
		prizeTimeText = (TextView) findViewById(R.id.text_prize_time);
		submitText = (TextView) findViewById(R.id.text_submit);
		submitText.setOnClickListener(this);
		orderType = getIntent().getStringExtra("type");
		prizeId = getIntent().getStringExtra("prizeId");
		prizeName = getIntent().getStringExtra("name");
		prizeTime = getIntent().getStringExtra("time");
		showHint = getIntent().getBooleanExtra("is_hint", true);

		if (!TextUtils.isEmpty(prizeTime)) {
			// The string must be a decimal number because parseLong throws otherwise. It is read
			// as epoch milliseconds and rendered with the year-month-day pattern built above.
			String format = dateFormat.format(Long.parseLong(prizeTime));
			prizeTimeText.setText(String.valueOf(format));
		}
		prizeNameText.setText(prizeName);

		loadOrderInfo();
	}

	protected JsonCallback orderInfoCallback = new JsonCallback() {

		@Override
		public void onError(String error) {
		}

		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			// Prefill happens only when result.status equals "OK" (ignoring case) and a top-level
			// "data" object exists. The status is read from "result", while the fields come from
			// "data".
			if (json != null) {
				JSONObject result = json.optJSONObject("result");
				String status = result.optString("status");
				if ("OK".equalsIgnoreCase(status)) {
					JSONObject info = json.optJSONObject("data");
					if (info != null) {
						if (addressInput != null) {
							addressInput.setText(info.optString("receive_address"));
						}
						String contactPerson = info.optString("contact_person");
						if (!TextUtils.isEmpty(contactPerson) && contactInput != null) {
							contactInput.setText(info.optString("contact_person"));
							// Moves the cursor to the end of the prefilled name.
							contactInput.setSelection(contactPerson.length());
						}
						if (phoneInput != null) {
							phoneInput.setText(info.optString("contact_method"));
						}
					}
				}
			}
		}
	};

	private JsonCallback submitCallback = new JsonCallback() {

		@Override
		public void onError(String error) {
		}

		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			JSONObject result = json.optJSONObject("result");
			// Success is the string "0" in result.code. Otherwise the server message is shown as a
			// toast and the form stays open.
			if ("0".equalsIgnoreCase(result.optString("code"))) {
				ToastUtils.showMessage(ChunyuApp.instance, "提交成功，我们会尽快发货给您！");
				setResult(1);
				finish();
			} else {
				String message = result.optString("message");
				ToastUtils.showMessage(ChunyuApp.instance, message);
			}
		}

	};

	private void showNoticeDialog() {
		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
		// Its positive button "我知道了" finishes the screen without setting a result.
		builder.setMessage(getString(R.string.goods_exchange_address_notice)).setPositiveButton("我知道了").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int plus) {
				dialog.dismiss();
				if (DialogInterface.BUTTON_POSITIVE == plus) {
					finish();
				}
			}
		});
		builder.create().show();
	}

	private void loadOrderInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		ActivityApi.request(this, "http://api.example/mei/api/v1/login_raffle/my_order_info", params, orderInfoCallback, true);
	}

	private boolean validateForm(String province, String address, String phone, String name) {
		boolean valid = false;
		// Checks run name, phone, province, address and stop at the first failure, so only one
		// toast appears. Text fields need at least 2 characters, and the phone format is judged by
		// CommonUtils.isValidPhone.
		if (TextUtils.isEmpty(name) || name.length() < 2) {
			ToastUtils.showMessage(this, "姓名请输入2～8个文字");
		} else if (!CommonUtils.isValidPhone(phone)) {
			ToastUtils.showMessage(this, "手机号请输入正确的手机号");
		} else if (TextUtils.isEmpty(province) || province.length() < 2) {
			ToastUtils.showMessage(this, "省会请输入2～50个有效字符");
		} else if (TextUtils.isEmpty(address) || address.length() < 2) {
			ToastUtils.showMessage(this, "详细地址请输入2～50个有效字符");
		} else {
			valid = true;
		}
		return valid;
	}

	private void submitAddress() {
		String contact = contactInput.getText().toString().trim();
		String phone = phoneInput.getText().toString().trim();
		String province = provinceInput.getText().toString().trim();
		String address = addressInput.getText().toString().trim();
		// Arguments follow validateForm's declared order: province, address, phone, name.
		if (validateForm(province, address, phone, contact)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", AccountManager.getToken());
			params.put("raffle_id", prizeId);
			params.put("address", address);
			params.put("name", contact);
			// The province field is sent under the "city" key.
			params.put("city", province);
			params.put("phone", phone);
			// For example, type "3" posts to the topic update endpoint, while "1" or null posts to
			// the login-raffle one.
			String apiMethod = TextUtils.equals(orderType, "3") ? "http://api.example/mei/api/v1/topic/update_order_info" : "http://api.example/mei/api/v1/login_raffle/update_order_info";
			ActivityApi.request(this, apiMethod, params, submitCallback, true);
		}
	}

	private void showCancelDialog() {
		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
		builder.setMessage(getString(R.string.goods_exchange_address)).setNegativeButton("否").setPositiveButton("放弃").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int plus) {
				dialog.dismiss();
				if (DialogInterface.BUTTON_POSITIVE == plus) {
					// After "放弃", showHint true leads to the notice dialog, whose acknowledgment
					// finishes without a result; false returns result 1 straight away.
					if (showHint) {
						showNoticeDialog();
					} else {
						setResult(1);
						finish();
					}
				}
			}
		});
		dialog = null;
		dialog = builder.create();
		dialog.show();
	}
}
