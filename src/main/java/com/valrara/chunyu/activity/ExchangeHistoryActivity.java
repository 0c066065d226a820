/*
 * Hosts ExchangeHistoryFragment inside the shared single-fragment layout with a back-arrow left
 * button; the screen itself handles no clicks, so all content and interaction live in the
 * fragment.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.ExchangeHistoryFragment;

public class ExchangeHistoryActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		return ExchangeHistoryFragment.newInstance();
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
	public void onClick(View view) {
		
	}
}
