/*
 * Shows a centered dialog from dialog_lottery_layout whose text reports the login count. The
 * lottery button notifies the listener and then dismisses. The close button, a tap outside and
 * Back only dismiss.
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
import android.widget.TextView;

import com.valrara.chunyu.R;

/**
 * 登录抽奖提示框：显示累计登录次数，点“马上抽奖”通知监听者后关闭。
 */
public class LotteryDialog extends Dialog implements View.OnClickListener {

	private int loginCount;
	protected Context context;
	public OnLotteryClickListener listener;

	public interface OnLotteryClickListener {
		void onLotteryClick();
	}

	/**
	 * loginCount is fixed at construction and turned into text only once, in onCreate.
	 */
	public LotteryDialog(int loginCount, Context context, OnLotteryClickListener listener) {
		super(context, R.style.Dialog);
		this.loginCount = loginCount;
		this.context = context;
		this.listener = listener;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	/**
	 * A subclass may return another layout, but it must contain the three ids that bindViews looks
	 * up.
	 */
	protected int getLayoutId() {
		return R.layout.dialog_lottery_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set before bindViews, because findViewById searches the inflated
		// layout.
		setContentView(getLayoutId());
		applyWindowSize();
		bindViews();
	}

	private void applyWindowSize() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// The width is the screen width minus a fifth: 1080 px gives 1080 - 216 = 864 px.
		lp.width = displayMetrics.widthPixels - displayMetrics.widthPixels / 5;
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
	}

	private void bindViews() {
		TextView countText = (TextView) findViewById(R.id.dialog_lottery_count);
		countText.setText("您已累计登录" + loginCount + "次，获得一次抽奖机会");
		findViewById(R.id.dialog_lottery_button).setOnClickListener(this);
		findViewById(R.id.dialog_lottery_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dialog_lottery_button:
				// A null listener is skipped, and the dialog still closes.
				if (listener != null) {
					listener.onLotteryClick();
				}
				this.dismiss();
				break;
			case R.id.dialog_lottery_close:
				this.dismiss();
				break;
		}
	}
}
