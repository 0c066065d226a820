/*
 * Shows a centered dialog that reports a bonus amount and, when positive, a pass number, with a
 * wallet control that calls the caller's listener and then dismisses. The values come in through
 * the constructor and are written into the views when onCreate binds them, after it has set the
 * layout and the window size.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrara.chunyu.R;

public class BonusSuccessDialog extends Dialog implements View.OnClickListener {

	private double bonus = 0.00;
	private int passNumber = 0;
	private TextView walletButton, bonusText, passNumberText;
	private LinearLayout passNumberLayout;
	protected Context context;
	public BonusWalletListener listener;
	
	public interface BonusWalletListener {
		void onWalletClick();
	}
	
	public BonusSuccessDialog(double bonus,int passNumber,Context context,BonusWalletListener listener) {
		super(context, R.style.Dialog);
		this.context = context;
		this.bonus = bonus;
		this.passNumber = passNumber;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.listener = listener;
	}
	
	protected int getLayoutId(){
		return R.layout.dialog_answer_success_layout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		applyWindowSize();
		bindViews();
	}
	
	private void applyWindowSize() {
		Window window = getWindow();
	    WindowManager.LayoutParams lp = window.getAttributes();
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Width leaves out one seventh of the screen, e.g. 1080 - 1080 / 7 = 1080 - 154 = 926
	    // pixels, while the height follows the content.
	    lp.width = displayMetrics.widthPixels  - displayMetrics.widthPixels / 7;
	    lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
	    lp.gravity = Gravity.CENTER;
	    window.setAttributes(lp);
	}
	
	private void bindViews(){
		passNumberLayout = (LinearLayout) findViewById(R.id.text_pass_number_layout);
		passNumberText = (TextView) findViewById(R.id.text_pass_number);
		bonusText = (TextView) findViewById(R.id.text_my_bonus);
		walletButton = (TextView) findViewById(R.id.text_my_wallet);
		walletButton.setOnClickListener(this);
		// The double is printed as Java renders it after the yuan sign, so 12 shows as ￥12.0 and
		// 0.5 as ￥0.5.
		bonusText.setText("￥"+String.valueOf(bonus));
		
		
		// A zero or negative pass number hides its whole row; the text below is still set but not
		// seen.
		if (passNumber <= 0) {
			passNumberLayout.setVisibility(View.GONE);
		}
		passNumberText.setText(String.valueOf(passNumber));
	}

@Override
public void onClick(View view) {
	   switch (view.getId()) {
	case R.id.text_my_wallet:
		// The wallet control is the only view bound to a click here; otherwise the dialog closes
		// by back press or an outside touch.
		if (listener != null) {
			listener.onWalletClick();
		}
		this.dismiss();
		break;
	}
	
}
}
