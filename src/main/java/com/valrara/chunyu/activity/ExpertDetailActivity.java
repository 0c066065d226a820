/*
 * Shows an expert's profile through ExpertDetailFragment, which is built from the "expert_id"
 * extra. A right-hand "提问" button appears only for a logged-in non-expert user. Pressing it opens
 * the question editor for that expert when a token exists, and otherwise restarts the splash
 * screen in login mode on a fresh task. A result of 1 from any launched activity is passed on to
 * the fragment.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.ExpertDetailFragment;
import com.valrara.chunyu.manager.AccountManager;

public class ExpertDetailActivity extends BaseActivity{
	
	private String expertId;
	private Fragment detailFragment;

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}


	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	@Override
	protected void clickLeftButton() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
	           InputMethodManager.HIDE_NOT_ALWAYS);
		super.clickLeftButton();
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void clickRightButton() {
		// An empty or null token means no session. The splash screen is started with "login" true
		// and NEW_TASK|CLEAR_TASK, so the existing back stack is discarded.
		if(!TextUtils.isEmpty(AccountManager.getToken())){
			startActivityForResult(new Intent(ExpertDetailActivity.this, PublicQuestionActivity.class).putExtra("type", 3).putExtra("question_id", expertId).putExtra("is_expert_reply", false),
					101);
		}else {
			Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 1){
			// Forwarded for any request code, including 101, but only when the result code is 1.
			detailFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected Fragment createFragment() {
		expertId = getIntent().getStringExtra("expert_id");
		detailFragment = ExpertDetailFragment.newInstance(expertId);
		return detailFragment;
	}
	
	@Override
	protected CharSequence getRightButtonText() {
		// isExpert == 0 marks a non-expert; with no current user, or with an expert user, the base
		// class decides the text.
		return AccountManager.getCurrentUser() != null && AccountManager.getCurrentUser().isExpert == 0 ? "提问" : super.getRightButtonText();
	}


	
}
