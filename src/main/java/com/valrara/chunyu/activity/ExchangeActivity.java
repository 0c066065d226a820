/*
 * Screen for entering a redemption code for the item whose id arrives in the "id" extra. The
 * submit button is enabled once the field has two or more characters. Tapping it sends the
 * upper-cased code with the login token to the check-code endpoint, and a result code of "0" sets
 * result 1 and finishes. The system back key and the toolbar's left button share one path, which
 * asks for confirmation while the field holds non-blank text.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 兑换码
 * 
 */
public class ExchangeActivity extends BaseActivity {
	private EditText codeInput;
	private Button submitButton;
	/**
	 * Item id from the launching intent, sent unchanged as the "id" parameter; it is null if the
	 * extra is absent.
	 */
	private String exchangeId;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_exchange_layout;

	}


	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// The request is issued first and the keyboard is hidden afterwards. getCurrentFocus
			// may return null, in which case a null token is passed.
			submitCode();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
			        InputMethodManager.HIDE_NOT_ALWAYS);
			break;

		default:
			break;
		}
	}

	@Override
	protected void clickLeftButton() {
		    // Whitespace-only input counts as empty, so "   " leaves without a prompt while " A"
		    // asks first.
		    if(codeInput!=null && !TextUtils.isEmpty(codeInput.getText().toString().trim())){
		    	confirmExit();
		    }else{
		    	((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
				        InputMethodManager.HIDE_NOT_ALWAYS);
		    	super.clickLeftButton();
		    }

	}

	@Override
	public void onBackPressed() {
		// Sends the system back key through the same confirmation logic as the toolbar button.
		clickLeftButton();
	}

	@Override
	protected void setupView() {
		exchangeId = getIntent().getStringExtra("id");
		codeInput = (EditText) findViewById(R.id.et_code);
		submitButton = (Button) findViewById(R.id.btn_next);
		submitButton.setOnClickListener(this);
		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String code = s.toString();
				// More than one character enables submit: "A" keeps it disabled and "AB" enables
				// it. The length is untrimmed, so two spaces also enable it.
				if(code.length() > 1){
					submitButton.setEnabled(true);
				}else{
					submitButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Response handler shared by submitCode. Errors are ignored, so the screen stays open and
	 * shows no message.
	 */
	JsonCallback submitCallback = new JsonCallback() {

		@Override
		public void onError(String error) {
		}

		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			JSONObject result = json.optJSONObject("result");
			// Only the string "0" under result.code counts as success; any other code shows the
			// server's message as a toast on the application context.
			if ("0".equalsIgnoreCase(result.optString("code"))) {
				// Result code 1 tells the calling screen that the code was accepted.
				setResult(1);
				finish();
			} else {
				String message = result.optString("message");
				ToastUtils.showMessage(ChunyuApp.instance, message);
			}
		}

	};




	private void submitCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		params.put("id", exchangeId);
		// Upper-casing makes "ab12" and "AB12" submit identically; the text is not trimmed here.
		params.put("code", codeInput.getText().toString().toUpperCase());
		ActivityApi.request(this, "http://api.example/mei/api/v1/shop/check_code", params, submitCallback, false);
	}

	private void confirmExit() {
	       CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
	         builder.setMessage(getString(R.string.exchange_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true)
			.setOnClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int plus) {
					dialog.dismiss();
					// Only the positive ("是") button closes the screen; the negative one just
					// dismisses the dialog.
					if (DialogInterface.BUTTON_POSITIVE == plus) {
						finish();
					}
				}
			});
	         builder.create().show();
	}
}
