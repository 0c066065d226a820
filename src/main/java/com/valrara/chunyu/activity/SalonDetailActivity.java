/*
 * Shows a salon's details by reading the "name", "salonDes", "imgUrl" and "group_id" extras and
 * passing them to SalonDetailFragment.newInstance; an absent extra arrives as null.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.SalonDetailFragment;

/**
 * 沙龙详情
 */
public class SalonDetailActivity extends BaseActivity {


    @Override
    public void onClick(View view) {

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected Fragment createFragment() {
        String name = getIntent().getStringExtra("name");
        String salonDes = getIntent().getStringExtra("salonDes");
        String imgUrl = getIntent().getStringExtra("imgUrl");
        String groupId = getIntent().getStringExtra("group_id");
        // The argument order (image URL, description, name, group id) differs from the read order
        // and must match newInstance's parameter order.
        return SalonDetailFragment.newInstance(imgUrl, salonDes, name, groupId);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

}
