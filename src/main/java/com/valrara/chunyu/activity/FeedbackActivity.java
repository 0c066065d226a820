/*
 * Feedback form. A text watcher keeps a live character counter, enables submit only for 5 to 200
 * characters and turns the counter red beyond 200. Submitting re-checks the trimmed length, wraps
 * the text in a JSON object and posts it with the login token. A successful response shows a toast
 * and finishes, while a failed one only shows a toast. Both back paths run through onBackPressed,
 * which confirms before discarding non-blank text, and the right button opens the FAQ page in a
 * web view.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

	private EditText feedbackInput;
	/**
	 * Live character count of the input, recoloured when over the limit.
	 */
	private TextView countText;
	private TextView limitText;
	private Button submitButton;
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_feedback_layout;
	}
	
	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	@Override
	protected CharSequence getRightButtonText() {
		return "常见问题 ";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_submit_button:
			submitFeedback();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void clickLeftButton() {
		// Delegates so the toolbar arrow and the system back key behave the same way.
		onBackPressed();
	}
	
	@Override
	protected void setupView() {
		feedbackInput = (EditText) findViewById(R.id.feedback_edit);
		countText = (TextView) findViewById(R.id.feedback_edit_number);
		limitText = (TextView) findViewById(R.id.feedback_number);
		submitButton = (Button) findViewById(R.id.feedback_submit_button);
		submitButton.setOnClickListener(this);
		feedbackInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.toString().length();

				// Below 5 characters submit is disabled but the counter colour is left as it was.
				// At 201 the counter turns red, and back in the 5–200 range it reverts to the
				// default colour. For example, 4 → disabled, 150 → enabled, 201 → red and
				// disabled.
				if (TextUtils.isEmpty(s.toString()) || length < 5) {
					submitButton.setEnabled(false);
				} else if(length > 200){
					countText.setTextColor(getResources().getColor(R.color.color_red_text));
					submitButton.setEnabled(false);
				} else {
					countText.setTextColor(getResources().getColor(R.color.default_text_color));
					submitButton.setEnabled(true);
				}
				// The counter shows the raw length, spaces included.
				countText.setText(String.valueOf(length));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if(feedbackInput != null && !TextUtils.isEmpty(feedbackInput.getText().toString().trim())){
			confirmExit();
		} else {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Hides the keyboard, then finishes directly instead of calling the base
			// onBackPressed.
			finish();
			
		}
	}

	private void submitFeedback() {
		String txt = feedbackInput.getText().toString().trim();
		// The watcher counts untrimmed text, so "ab   " enables the button yet fails here. A toast
		// is shown and no request is made.
		if(txt.length() < 5){
			ToastUtils.showMessage(this, "请输入您的意见！至少五个字！");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		try {
			JSONObject json = new JSONObject();
			json.put("text", txt);
			// The "content" parameter carries a JSON string such as {"text":"..."} rather than the
			// plain text. If building it throws, the request still goes out without "content".
			params.put("content", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ActivityApi.request(this, "http://api.example/mei/api/v1/feedback/create_feedback", params, new JsonCallback() {

			@Override
			public void onError(String error) {
			}

			@Override
			public void onSuccess(JSONObject json, Map<String, String> headers) {
				// Success is decided by ActivityApi.isSuccess; the screen closes only in that
				// case.
				boolean success = ActivityApi.isSuccess(json);
				if(success){
					ToastUtils.showMessage(FeedbackActivity.this, "提交成功");
					finish();
				}else{
					ToastUtils.showMessage(FeedbackActivity.this, "提交失败");
				}
			}
		}, true);
	}
	
	private void confirmExit() {
	    CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
	         builder.setMessage(getString(R.string.public_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true)
			.setOnClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int plus) {
					dialog.dismiss();
					if (DialogInterface.BUTTON_POSITIVE == plus) {
						finish();
					}
				}
			});
	         builder.create().show();
	}

	@Override
	protected void clickRightButton() {
	      Intent intent = new Intent();  
	      intent.putExtra("name", "常见问题");  
		  intent.setClass(this, WebViewActivity.class);
		  // WebViewActivity receives the page title as "name" and the page address as "url".
		  intent.putExtra("url", "http://api.example/mei/system/frequently.html"); 
		  startActivity(intent); 
	}
	
}
