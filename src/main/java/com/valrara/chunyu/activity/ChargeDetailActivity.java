/*
 * Hosts a ChargeDetailFragment built from the status Intent extra and sizes the bottom background
 * image to two fifths of the screen height. Leaving through either the left button or Back sets
 * result code 4. The right button opens the rule page in WebViewActivity under the title 活动规则.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.ChargeDetailFragment;

/**
 * 充值明细Activity
 */
public class ChargeDetailActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		// A missing status extra defaults to 0; the fragment is stored in the inherited mFragment
		// field.
		mFragment = ChargeDetailFragment.newInstance(getIntent().getIntExtra("status", 0));
		return mFragment;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_fragment_charge_item_layout;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 底部背景图高度设为屏幕高度的2/5
		ImageView bgChargeBottomView = (ImageView) findViewById(R.id.bg_charge_bottom_image);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// The cast requires the image's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bgChargeBottomView.getLayoutParams();
		// Integer math: a 1920-pixel-high screen gives 1920·2/5 = 768 pixels.
		params.height = screenHeight * 2 / 5;
		bgChargeBottomView.setLayoutParams(params);
	}

	@Override
	protected void clickLeftButton() {
		setResult(4);
		super.clickLeftButton();
	}

	
	@Override
	protected CharSequence getRightButtonText() {
		return getString(R.string.charge_rule);
	}
	
	@Override
	protected void clickRightButton() {
		super.clickRightButton();
		Intent intent = new Intent();
		intent.putExtra("name", "活动规则");
		intent.setClass(ChargeDetailActivity.this, WebViewActivity.class);
		intent.putExtra("url", "http://app-server.example/mei/static/new_year/rule.html");
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes directly instead of going through clickLeftButton, but sets the same result
		// code 4.
		setResult(4);
		finish();
    }
}
