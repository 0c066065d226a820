/*
 * Hosts the invitation history list: it supplies the shared fragment layout, an
 * InvitationHistoryFragment from createFragment and a back icon, and ignores clicks.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.InvitationHistoryFragment;

/**
 * Desc:注册邀请码历史
 */
public class InvitationHistoryActivity extends BaseActivity {

    @Override
    public int getLayoutResource() { return R.layout.base_activity_fragment_layout; }

    @Override
    public void onClick(View view) {}

    @Override
    protected int getLeftButtonResId() { return R.drawable.back_bk; }

    @Override
    protected Fragment createFragment() { return InvitationHistoryFragment.newInstance(); }
}
