/*
 * Shows one coupon or exchange code, with every value taken from Intent extras in setupView. An
 * "error" extra shows the error panel and hides rl_my, and its help button opens a dialog with
 * that message. A "des" extra shows the rule section. The "exchange" flag picks a bundled image
 * and shows the code name; otherwise the "pic" URL is loaded with Glide. The dialog is created on
 * the first help click and kept in errorDialog for later clicks.
 */
package com.valrara.chunyu.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.R;

public class CouponDetailActivity extends BaseActivity {
    private String title;
    private String picUrl;
    private String name;
    private String code;
    /**
     * Falls back to 0 when the "point" extra is absent, and is shown as the price text.
     */
    private int point;
    private boolean exchangeMode;
    /**
     * A non-empty value marks the coupon as unusable and switches on the error panel.
     */
    private String errorMessage;
    private String description;

    private ImageView ivImage;
    private TextView tvName;
    private TextView tvPrice;
    private TextView tvCode;
    private TextView tvCodeRule;
    private RelativeLayout rlError;
    private RelativeLayout view_event;
    private RelativeLayout view_my;
    private LinearLayout view_explain;
    private TextView btnHelp;
    private TextView exchangeCodeName;

    /**
     * Stays null until the first help click, then holds the same dialog for every later click.
     */
    private Dialog errorDialog;

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_event_item_detail_layout;
    }

    @Override
    protected void setupView() {
        // The default title is replaced only when the extra is present and non-empty.
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
            setTitleText(title);
        errorMessage = getIntent().getStringExtra("error");

        name = getIntent().getStringExtra("name");
        code = getIntent().getStringExtra("code");
        picUrl = getIntent().getStringExtra("pic");
        description = getIntent().getStringExtra("des");
        point = getIntent().getIntExtra("point", 0);
        exchangeMode = getIntent().getBooleanExtra("exchange", false);

        ivImage = (ImageView) findViewById(R.id.iv_image);
        tvName = (TextView) findViewById(R.id.tv_name);
        exchangeCodeName = (TextView) findViewById(R.id.exchange_code_name);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvCode = (TextView) findViewById(R.id.tv_code);
        tvCodeRule = (TextView) findViewById(R.id.tv_code_rule);
        view_explain = (LinearLayout) findViewById(R.id.code_detail_rule_layout);
        tvName.setText(name);
        // The number is shown as plain digits, e.g. point 120 becomes "120" and a missing extra
        // becomes "0".
        tvPrice.setText(String.valueOf(point));

        view_event = (RelativeLayout) findViewById(R.id.rl_event);
        rlError = (RelativeLayout) findViewById(R.id.layout_error);
        view_my = (RelativeLayout) findViewById(R.id.rl_my);
        btnHelp = (TextView) findViewById(R.id.btn_error_help);

        // An empty or missing error keeps the panel's layout defaults and leaves the help button
        // without a listener, so onClick can never see its id.
        if (!TextUtils.isEmpty(errorMessage)) {
            rlError.setVisibility(View.VISIBLE);
            view_my.setVisibility(View.GONE);
            // The selected state is set so the button draws its selected look; clicks go to this
            // activity's onClick.
            btnHelp.setSelected(true);
            btnHelp.setOnClickListener(this);
        }

        // The section is hidden first and made visible only when a description exists, so an empty
        // "des" leaves no blank rule area.
        view_explain.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(description)) {
            view_explain.setVisibility(View.VISIBLE);
            tvCodeRule.setText(description);
        }

        // rl_event is always hidden on this screen, whatever the extras say.
        view_event.setVisibility(View.GONE);
        tvCode.setText(code);

        // Exchange mode never reads picUrl; it always shows the bundled drawable with the name as
        // the code label.
        if(exchangeMode){
            exchangeCodeName.setVisibility(View.VISIBLE);
            ivImage.setImageDrawable(getResources().getDrawable(R.drawable.deafult_exchange_image));
            exchangeCodeName.setText(name);
        }else{
        	// The literal text "null" is treated the same as an empty URL, so no load is started
        	// and ivImage keeps whatever the layout gives it.
        	if(!TextUtils.isEmpty(picUrl)&&!picUrl.equals("null"))
        	{
        		// dontAnimate drops Glide's fade, and default_loading shows until the image
        		// arrives or the load fails.
        		Glide.with(this).load(picUrl).dontAnimate().placeholder(R.drawable.default_loading).into(ivImage);
        	}
        }
    }

    @Override
    public void onClick(View v) {
        // Only the help button is handled; the listener is attached only when an error message
        // exists.
        switch (v.getId()) {
            case R.id.btn_error_help:
                if (this != null && !this.isFinishing()) {
                    showErrorDialog();
                }
                break;
        }
    }

    /**
     * A new builder is made on every call, but only the first call's create() is kept, so the
     * dialog keeps the message it was built with.
     */
    private void showErrorDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(errorMessage);
        builder.setTitle("代金券不可用").setPositiveButton("我已了解").setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button dismisses the dialog.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    dialog.dismiss();
                }
            }
        });

        // the dialog is built once and reused
        if (errorDialog == null) {
            errorDialog = builder.create();
        }

        // A second tap while the dialog is open does nothing, so dialogs are not stacked.
        if (!errorDialog.isShowing()) {
            errorDialog.show();
        }
    }
}
