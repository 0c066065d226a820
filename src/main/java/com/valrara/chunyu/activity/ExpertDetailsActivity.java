/*
 * Static profile page filled entirely from intent extras: avatar URL, name, years of experience
 * and two text blocks. Each view is set only when its extra is non-empty, so a missing extra
 * leaves the layout's default in place. No network request or click handling happens here.
 */
package com.valrara.chunyu.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;

public class ExpertDetailsActivity extends BaseActivity {

	private ImageView headerImage;
	private TextView nameText;
	private TextView experienceText;
	private TextView descriptionText;
	private TextView introduceText;
	private String headUrl;
	private String expertName;
	private String experienceYears;
	private String expertDescription;
	private String detailText;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_expert_detail_layout;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
		headUrl = getIntent().getStringExtra("expert_head");
		expertName = getIntent().getStringExtra("expert_name");
		// Kept as text; it is only joined with a suffix, never parsed.
		experienceYears = getIntent().getStringExtra("expert_exp");
		expertDescription = getIntent().getStringExtra("expert_des");
		detailText = getIntent().getStringExtra("expert_detail");

		headerImage = (ImageView) findViewById(R.id.img_expert_header);
		nameText = (TextView) findViewById(R.id.text_expert_name);
		experienceText = (TextView) findViewById(R.id.text_expert_experience);
		descriptionText = (TextView) findViewById(R.id.text_expert_description);
		introduceText = (TextView) findViewById(R.id.text_introduce);

		if (!TextUtils.isEmpty(headUrl))
			Glide.with(this).load(headUrl).dontAnimate().placeholder(R.drawable.default_loading).into(headerImage);
		if (!TextUtils.isEmpty(expertName))
			nameText.setText(expertName);
		if (!TextUtils.isEmpty(experienceYears))
			experienceText.setText(experienceYears + "年临床经验");
		if (!TextUtils.isEmpty(expertDescription)) {
			// The "expert_des" extra goes to the introduction view and "expert_detail" goes to the
			// description view.
			introduceText.setText(expertDescription);
		}
		if (!TextUtils.isEmpty(detailText)) {
			descriptionText.setText(detailText);
		}
	}


}
