/*
 * Login screen that enables its button only when the phone and password fields pass length checks,
 * then sends them through AccountManager and reacts in the LoginListener callbacks. Both fields
 * are prefilled from preferences, and two text watchers keep the button state current as either
 * field changes. The is_from_inside intent extra, read in setupView, decides whether a successful
 * login returns a result to the caller or opens MainActivity, and whether one back press or two
 * are needed to leave. onSuccess2 routes on the result code: "0" continues, "5" counts password
 * mismatches, "9" shows a blocking dialog.
 */
package com.valrara.chunyu.activity;

import android.app.Dialog;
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
import com.support.libs.utils.DialogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;

import org.json.JSONObject;

/**
 * Registers itself as AccountManager's listener just before each login, so the callbacks below
 * arrive only after the login button is pressed.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,AccountManager.LoginListener {

	/**
	 * 输入手机号
	 */
	private EditText phoneEdit;
	
	/**
	 * 输入密码
	 */
	private EditText passwordEdit;
	
	/**
	 * 左上角文字
	 */
	private TextView skipView;
	
	/**
	 * 开通VIP
	 */
	private TextView vipView;
	
	/**
	 * 登录按钮
	 */
	private Button loginButton;
	
	/**
	 * Last values read from the fields, refreshed by both text watchers and again just before
	 * login.
	 */
	private String phone, password;

	/**
	 * Holds the most recent "cannot log in" dialog, replaced on every call to showErrorDialog.
	 */
	private Dialog dialog;

	/**
	 * 是否是内部调转
	 */
	private boolean fromInside = false;
	
	/**
	 * 登录次数
	 */
	private int loginAttempts=1;
	
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and shows the
	 * toast.
	 */
	private long lastBackTime = 0L;

	/**
	 * 显示无法登录弹框
	 * 
	 * @param msg
	 */
	private void showErrorDialog(String msg) {

		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
		builder.setMessage(msg).setTitle("无法登录").setCancelable(true).setPositiveButton("我已了解");
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Only the positive button dismisses here; being cancelable, the dialog also
				// closes on back.
				if (arg1 == DialogInterface.BUTTON_POSITIVE) {
					arg0.dismiss();
				}

			}
		});
		if (null != dialog) {
			dialog = null;
		}
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 设置登录按钮的状态
	 */
	private void updateLoginButton(String phone,String password) {
		// The phone must be exactly 11 characters and the password 6 to 18 inclusive; an
		// 11-character phone with a 5-character password leaves the button disabled.
		if (TextUtils.isEmpty(phone) || phone.length() != 11) {
			loginButton.setEnabled(false);
			return ;
		}
		if(TextUtils.isEmpty(password)||password.length()<6 || password.length()>18){
			loginButton.setEnabled(false);
			return ;
		}
		loginButton.setEnabled(true);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		skipView = (TextView) findViewById(R.id.text_left);
		vipView = (TextView) findViewById(R.id.text_go_vip);
		vipView.setOnClickListener(this);
		skipView.setText("跳过");
		skipView.setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.login_phone);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_register_layout).setOnClickListener(this);
		findViewById(R.id.text_go_vip_layout).setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);

		// 上次登录使用的手机号
		phoneEdit.setText(PrefsUtil.getString2(ChunyuApp.instance,
				"prefs_account", ""));
		// Puts the cursor after the prefilled number.
		phoneEdit.setSelection(phoneEdit.getText().length());

		passwordEdit.setText(PrefsUtil.getString2(this,
				"prefs_password", ""));

		// The fields are filled before the watchers are attached, so the watchers do not fire for
		// the prefill and the button state is set once here.
		updateLoginButton(phoneEdit.getText().toString(), passwordEdit.getText().toString());

		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each watcher reads the other field's current text so both values are checked
				// together.
				phone = phoneEdit.getText().toString();
				password = s.toString();
				updateLoginButton(phone,s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phone = s.toString();
				password = passwordEdit.getText().toString();
				updateLoginButton(s.toString(),passwordEdit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * 后退
	 */
	private void handleBackPress() {
		// Inside the app one press finishes. Otherwise a press at time t shows the toast, a second
		// press before t+2000 finishes, and one at t+2500 shows the toast again and restarts the
		// window.
		if (fromInside) {
			finish();
		} else {
			// 两秒内点击两次后退
			if (System.currentTimeMillis() - this.lastBackTime > 2000) {
				ToastUtils.showMessage(this, getString(R.string.press_again_exit));
				lastBackTime = System.currentTimeMillis();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	@Override
	public void onFailure() {
		ToastUtils.showMessage(this, "获取用户信息超时");
	}

	@Override
	public void onError2(String msg, boolean showCaptcha) {
		ToastUtils.showMessage(this, msg);
	}

	@Override
	public void onSuccess2(JSONObject o) {
		// Any exception while reading the response or routing is swallowed by the empty catch,
		// leaving the screen unchanged.
		try {
			JSONObject obj = o.optJSONObject("result");
			String code = obj.optString("code");
			String message = obj.optString("message");
			// Code "0" marks the login as recorded, then continues only if the current user has a
			// token; without one it opens registration step 2 and this screen stays open.
			if (TextUtils.equals("0", code)) {
				PrefsUtil.putBoolean2(this, "key_prefs_is_login_recorded", true);
				if (!TextUtils.isEmpty(AccountManager.getCurrentUser().token)) {
					if (fromInside) {
						// Result code 10086 tells the calling activity that login succeeded.
						setResult(10086);
						finish();
					}else {
						startActivity(new Intent(this,MainActivity.class));
						finish();
					}
				} else {
					if (fromInside) {
						startActivity(new Intent(this, RegisterActivity.class).putExtra("step", 2).putExtra("is_from_inside", true));
					} else {
						startActivity(new Intent(this, RegisterActivity.class).putExtra("step", 2));
						
					}
				}
			} else if (TextUtils.equals("5", code)) {
				// loginAttempts starts at 1 and grows on every mismatch: the first two mismatches
				// toast the message, and from the third onward the find-password dialog is shown
				// instead.
				if (loginAttempts >= 3) {
					loginAttempts++;
					CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(LoginActivity.this);
					builder.setMessage("您输入的密码与手机号不匹配，是否找回密码？");
					builder.setCancelable(true);
					builder.setNegativeButton("否").setPositiveButton("是");
					builder.setOnClickListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(DialogInterface.BUTTON_POSITIVE == which) {
								// Type 1 opens the same registration screen as the "忘记密码" right
								// button.
								startActivity(new Intent(LoginActivity.this,RegisterActivity.class).putExtra("type", 1));
							}
						}
					});
					builder.create().show();
				} else {
					loginAttempts++;
					ToastUtils.showMessage(this, message);
				}
			} else if(TextUtils.equals("9", code)){
				// Skips the dialog when the activity is already finishing, since a dialog cannot
				// be shown on a closing window.
				if (this == null || isFinishing()) {
					return;
				}
				showErrorDialog(message);
			} else {
				// Any other code just shows the server's message.
				ToastUtils.showMessage(this, message);
			}
		} catch (Exception e) {
		}
		

	}
	
	@Override
	protected void clickRightButton() {
		startActivity(new Intent(this, RegisterActivity.class).putExtra("type", 1));
	}
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_login_layout;
	}
	
	@Override
	protected CharSequence getRightButtonText() {
		return "忘记密码";
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.text_go_vip:
				startActivity(new Intent(this,UpgradeVipActivity.class));
				break;
			// "跳过" logs out, opens the main screen without logging in, and hides the keyboard for
			// both fields.
			case R.id.text_left:
				AccountManager.logout(this);
				startActivity(new Intent(this,MainActivity.class));
				finish();
				InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
				break;
			// phone and password are read from the fields here, so prefilled values are sent
			// even when the user has not edited a field.
			case R.id.login_btn:
				phone = phoneEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// The listener must be set before login is called so the result comes back to this
				// instance.
				AccountManager.setListener(this);
				AccountManager.login(this, phone, password, false,false);
				
				break;
			case R.id.login_register_layout:
				startActivity(new Intent(this,RegisterActivity.class));
				break;
		}

	}
	
	@Override
	protected void setupView() {
		super.setupView();
		initViews();
		// show_dialog asks for an alert when the screen opens; its negative listener only cancels
		// the dialog.
		boolean showDialog = getIntent().getBooleanExtra("show_dialog", false);
		// Read after initViews; it is only used later, by back handling and onSuccess2.
		fromInside = getIntent().getBooleanExtra("is_from_inside",false);

		if (showDialog) {
			DialogInterface.OnClickListener onNegativeButton = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			DialogUtil.showDialog(this, "提示", getString(R.string.logout_by_other_alert), "确定", null, onNegativeButton);
		}

	}
}
