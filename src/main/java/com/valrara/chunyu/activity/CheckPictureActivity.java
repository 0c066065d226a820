/*
 * Shows one image full screen, loaded with Glide from the headId extra, and closes on any touch.
 */
package com.valrara.chunyu.activity;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;

public class CheckPictureActivity extends BaseActivity {

	private ImageView pictureView;
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_check_picture_layout;
	}
	@Override
	protected void setupView() {
		String headId = getIntent().getStringExtra("headId");
		pictureView = (ImageView) findViewById(R.id.big_picture_imag);
		// An empty extra or the literal text "null" shows the default image without a load; a
		// failed load falls back to the same image.
		if (TextUtils.isEmpty(headId) || headId.equals("null")) {
			pictureView.setImageResource(R.drawable.default_loading);
		} else {
			Glide.with(this).load(headId).dontAnimate().error(R.drawable.default_loading).into(pictureView);
		}
	}
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch, so the first touch that reaches the activity closes
		// it.
		finish();
		return true;
	}
}
