/*
 * Shows the outcome of a charge in a centered dialog four fifths of the screen wide. A status of 0
 * gives the failure heading and the "none" image and hides the amount row and star. Any other
 * status shows the success heading, the amount and the star. The close button calls the listener's
 * onConfirm only on success, and dismisses in both cases.
 */
package com.valrara.chunyu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrara.chunyu.R;

public class ChargeDialog extends Dialog implements OnClickListener {

	protected Context context;

	private ImageView noneImage;

	private Button closeButton;

	private ImageView starImage;

	private TextView statusText;

	private TextView descText;

	private TextView numberText;

	private String description;

	/**
	 * 0 selects the failure layout; any other value is treated as success.
	 */
	private int statusCode;

	private double amount;

	private LinearLayout numberLayout;

	public ChargeListener listener;

	public ChargeDialog(int status, double amount, String desc,
			Context context, ChargeListener listener) {
		super(context, R.style.Dialog);
		this.description = desc;
		this.statusCode = status;
		this.amount = amount;
		this.context = context;
		this.listener = listener;
		setCanceledOnTouchOutside(true);
		setCancelable(true);

	}

	/**
	 * Width is the screen width less a fifth, using integer division: 1080 pixels gives 1080 - 216
	 * = 864.
	 */
	private void applyWindowSize() {
		final Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		params.width = displayMetrics.widthPixels - displayMetrics.widthPixels
				/ 5;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	protected int getLayoutId() {
		return R.layout.dialog_charge_layout;
	}

	private void bindViews() {
		statusText = (TextView) findViewById(R.id.dialog_charge_status);
		descText = (TextView) findViewById(R.id.dialog_charge_des);
		numberText = (TextView) findViewById(R.id.dialog_charge_number);
		numberLayout = (LinearLayout) findViewById(R.id.dialog_charge_number_layout);
		closeButton = (Button) findViewById(R.id.dialog_notice_close);
		noneImage = (ImageView) findViewById(R.id.dialog_charge_img_none);
		starImage = (ImageView) findViewById(R.id.charge_star_img);
		statusText.setText(statusCode == 0 ? "～很遗憾～" : "恭喜你");
		numberLayout.setVisibility(statusCode == 0 ? View.GONE : View.VISIBLE);
		// Uses the double's string form, so an amount of 5 shows as "5.0".
		numberText.setText(amount + "");
		descText.setText(description);

		closeButton.setOnClickListener(this);
		noneImage.setVisibility(statusCode == 0 ? View.VISIBLE : View.GONE);
		starImage.setVisibility(statusCode == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_notice_close:
			// Only a successful charge confirms. Closing after a failure just dismisses.
			if (statusCode != 0 && listener != null) {
				listener.onConfirm();
			}
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before applyWindowSize and bindViews, because bindViews
		// looks up views in that layout.
		setContentView(getLayoutId());
		applyWindowSize();
		bindViews();
	}

	public interface ChargeListener {
		// 确定
		public void onConfirm();
	}
}
