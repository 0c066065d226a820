/*
 * Runs the login screen: a toolbar with a forgot-password item, phone and password fields
 * prefilled from stored preferences, and skip, register and VIP entries. Text watchers keep the
 * phone and password fields in step with the inputs and enable the login button only while both
 * pass the length rules. Tapping login makes this fragment the AccountManager listener and starts
 * the request; the reply arrives in onSuccess2, onError2 or onFailure, which branch on the result
 * code to navigate, show a toast or open a dialog. loginFailCount carries wrong-password replies
 * across attempts so that repeated failures lead to password recovery.
 */
package com.valrara.chunyu.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.RegisterActivity;
import com.valrara.chunyu.activity.UpgradeVipActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements AccountManager.LoginListener {
	private Toolbar toolbar;
	private TextView titleView;
	private TextView skipButton;
	private TextView vipButton;
	private EditText phoneInput;
	private EditText passwordInput;
	private Button loginButton;
	private String phone;
	private String password;
	private Dialog errorDialog;
	/**密码输入错误次数*/
	private int loginFailCount = 1;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_login_layout;
	}

	@Override
	protected void onViewInflated(LayoutInflater inflater, View view) {
		
		initToolbar(view);
		initForm(view);
	}

	private void initToolbar(View convertView) {
		toolbar = (Toolbar) convertView.findViewById(R.id.toolbar);
		toolbar.setTitle("");
        
        this.setHasOptionsMenu(true);

		// With isKitKat set, top padding equal to the status bar height moves the toolbar contents
		// below the status bar.
		if (isKitKat) {
			int statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
			toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
		
		titleView = (TextView) convertView.findViewById(R.id.toolbar_title);
		titleView.setText("登录");
		
		toolbar.inflateMenu(R.menu.menu_main);
		
		// Items of menu_main are taken by position: the one at index 1 is hidden, and the one at
		// index 0 is reused as "forgot password", opening RegisterActivity with type 1.
		MenuItem itemShare =  toolbar.getMenu().getItem(1);
		MenuItem itemSearch = toolbar.getMenu().getItem(0);
		
		itemShare.setVisible(false);
		itemSearch.setTitle("忘记密码");
		itemSearch.setVisible(true);
		itemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	startActivity(new Intent(activity, RegisterActivity.class).putExtra("type", 1));
                return false;
            }
        });
	}
	
	private void initForm(View convertView){
		skipButton = (TextView)convertView.findViewById(R.id.text_left);
		vipButton = (TextView)convertView.findViewById(R.id.text_go_vip);
		vipButton.setOnClickListener(this);
		skipButton.setText("跳过");
		skipButton.setOnClickListener(this);
		
		phoneInput = (EditText)convertView.findViewById(R.id.login_phone);
		passwordInput = (EditText)convertView.findViewById(R.id.login_password);
		convertView.findViewById(R.id.login_register_layout).setOnClickListener(this);
		convertView.findViewById(R.id.text_go_vip_layout).setOnClickListener(this);
		loginButton = (Button)convertView.findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);

		// The watchers are added only after these setText calls, so phone, password and the button
		// state are filled in by hand once here.
		phoneInput.setText(PrefsUtil.getString2(ChunyuApp.instance, "prefs_account", ""));
		phoneInput.setSelection(phoneInput.getText().length());
		passwordInput.setText(PrefsUtil.getString2(activity, "prefs_password", ""));
		phone = phoneInput.getText().toString();
		password = passwordInput.getText().toString();
		updateLoginButton(phone, password);

		// Each watcher reads both inputs, so phone and password always match the current text
		// whichever field changed.
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phone = phoneInput.getText().toString();
				password = s.toString();
				updateLoginButton(phone,s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				phone = s.toString();
				password = passwordInput.getText().toString();
				updateLoginButton(s.toString(),passwordInput.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void updateLoginButton(String phone, String password) {
		// Length is the only check: the phone must be exactly 11 characters and the password 6 to
		// 18, so a 10-digit phone, a 5-character password or a 19-character one leaves the button
		// disabled.
		if (TextUtils.isEmpty(phone) || phone.length() != 11 || TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 18) {
			loginButton.setEnabled(false);
			return;
		}
		loginButton.setEnabled(true);
	}
	
	private void showErrorDialog(String message) {
		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity);
		
		builder.setMessage(message)
				.setTitle("无法登录")
				.setCancelable(true)
				.setPositiveButton("我已了解")
				.setOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							break;
						default:
							break;
						}

					}
				});

		// The field always holds the newest dialog; an earlier one is not dismissed here.
		errorDialog = null;
		errorDialog = builder.create();
		errorDialog.show();
	}
	
	@Override
	public void onFailure() {
		ToastUtils.showMessage(activity, "获取用户信息超时");
	}

	@Override
	public void onError2(String result, boolean refreshTokenFlag) {
		ToastUtils.showMessage(activity, result);
	}

	@Override
	public void onSuccess2(JSONObject result) {
		try{
			// If the reply has no "result" object, the next line throws and the empty catch ends
			// the method without any message.
			JSONObject retJobj = result.optJSONObject("result");
			String code = retJobj.optString("code");
			String message = retJobj.optString("message");
			
			if(TextUtils.equals("0", code)){
				// Code "0" means success; a user with a nickname goes to the main screen and this
				// activity closes, while one without a nickname goes to registration step 2 and
				// this activity stays open.
				PrefsUtil.putBoolean2(activity, "key_prefs_is_login_recorded", true);
				
				if(!TextUtils.isEmpty(AccountManager.getCurrentUser().nickName)){
					startActivity(new Intent(activity, MainActivity.class));
					activity.finish();
				}else{
					startActivity(new Intent(activity, RegisterActivity.class).putExtra("step", 2));
				}
			}else if(TextUtils.equals("5", code)){
				if(loginFailCount >= 3){
					loginFailCount++;
					CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity);
					builder.setMessage("您输入的密码与手机号不匹配，是否找回密码？")
					.setCancelable(true)
					.setNegativeButton("否")
					.setPositiveButton("是")
					.setOnClickListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(DialogInterface.BUTTON_POSITIVE == which){
								startActivity(new Intent(activity, RegisterActivity.class).putExtra("type", 1));
							}
						}
					});
					builder.create().show();
				}else{
					loginFailCount++;
					ToastUtils.showMessage(activity, message);
				}
			}else if(TextUtils.equals("9", code)){
				// The "9" dialog is shown only while the activity is still alive.
				if (activity != null && !activity.isFinishing()) {
					showErrorDialog(message);
				}
			}else{
				ToastUtils.showMessage(activity, message);
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 立即跳过
		case R.id.text_left:
			// Skipping logs out any stored session before opening the main screen; the keyboard is
			// then hidden for both fields.
			AccountManager.logout(activity);
			startActivity(new Intent(activity, MainActivity.class));
			activity.finish();
			
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
			break;
		//立即购买VIP
		case R.id.text_go_vip:
			startActivity(new Intent(activity, UpgradeVipActivity.class));
			break;
		// 登录
		case R.id.login_btn:
			// The listener is set before login so that the reply lands in this fragment's
			// callbacks; phone and password hold the values the watchers last copied.
			AccountManager.setListener(this);
			AccountManager.login(activity, phone, password, false, false);
			break;
		case R.id.login_register_layout:
			// Plain registration opens RegisterActivity with no extras, unlike forgot-password
			// (type 1) and the nickname step (step 2).
			startActivity(new Intent(activity, RegisterActivity.class));
			break;
		}
	}
}
