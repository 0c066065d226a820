/*
 * Hosts JoinRankingFragment in the generic fragment layout. It passes the join_name, join_store
 * and head_url extras straight from the intent; any missing extra arrives as null.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.JoinRankingFragment;

public class JoinRankingActivity extends BaseActivity{

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected Fragment createFragment() {
        Fragment fragment = JoinRankingFragment.newInstance(getIntent().getStringExtra("join_name"),getIntent().getStringExtra("join_store"),getIntent().getStringExtra("head_url"));
        return fragment;
    }
}
