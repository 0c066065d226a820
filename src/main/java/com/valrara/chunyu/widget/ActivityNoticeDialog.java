/*
 * Shows a centered dialog holding one image loaded by Glide from a URL, plus a close control;
 * tapping the image calls the caller's listener and then dismisses, while tapping close only
 * dismisses. The constructor stores the URL and listener, and onCreate then sets the layout, sizes
 * the window and binds the views, in that order.
 */
package com.valrara.chunyu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrara.chunyu.R;

public class ActivityNoticeDialog extends Dialog implements View.OnClickListener {

	private String imageUrl;
	private ImageView imageView;
	private TextView closeButton;
	protected Context context;
	public ActivityNoticeListener listener;
	
	public interface ActivityNoticeListener {
		void onClick();
	}
	
	public ActivityNoticeDialog(String imgUrl,Context context,ActivityNoticeListener listener) {
		super(context, R.style.Dialog);
		this.imageUrl = imgUrl;
		this.context = context;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.listener = listener;
	}
	
	protected int getLayoutId(){
		return R.layout.dialog_activity_notice_layout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before bindViews runs, since findViewById searches inside
		// it.
		setContentView(getLayoutId());
		applyWindowSize();
		bindViews();
	}
	
	private void applyWindowSize() {
		Window window = getWindow();
	    WindowManager.LayoutParams lp = window.getAttributes();
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Width is four fifths of the screen and height three fifths; for 1080x1921 pixels that
	    // gives 1080 - 216 = 864 wide and 1921 / 5 = 384, times 3 = 1152 high, because the integer
	    // division runs before the multiplication.
	    lp.width = displayMetrics.widthPixels  - displayMetrics.widthPixels / 5;
	    lp.height = displayMetrics.heightPixels  / 5 * 3;
	    lp.gravity = Gravity.CENTER;
	    window.setAttributes(lp);
	}
	
	private void bindViews(){
		closeButton = (TextView) findViewById(R.id.dialog_notice_close);
		closeButton.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.dialog_activity_img);
		imageView.setOnClickListener(this);
		Glide.with(context).load(imageUrl).dontAnimate().into(imageView);
	}

@Override
public void onClick(View view) {
	   switch (view.getId()) {
	case R.id.dialog_notice_close:
		this.dismiss();
		break;
	case R.id.dialog_activity_img:
		// A null listener is allowed, and the dialog still dismisses.
		if (listener != null) {
			listener.onClick();
		}
		this.dismiss();
		break;
	}
	
}
}
