/*
 * Hosts HistoryRecordFragment with a "反馈" right button that opens FeedbackActivity under request
 * code 102. When that request returns, the kept fragment reference is refreshed through refresh2,
 * whatever the result code.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.HistoryRecordFragment;

public class HistoryRecordActivity extends BaseActivity {

	private Fragment fragment;

	@Override
	protected Fragment createFragment() {

		new HistoryRecordFragment();
		
		// Stored so onActivityResult can reach the fragment later.
		fragment =  HistoryRecordFragment.newInstance();
		
		return fragment;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}



	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected CharSequence getRightButtonText() {
		return "反馈";
	}
	
	@Override
	protected void clickRightButton() {
		// The base behaviour runs first, then the feedback screen is launched.
		super.clickRightButton();
		startActivityForResult(new Intent(HistoryRecordActivity.this, FeedbackActivity.class), 102);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 102 && fragment!=null && fragment instanceof HistoryRecordFragment){
			((HistoryRecordFragment)fragment).refresh2();
		}
	}
}
