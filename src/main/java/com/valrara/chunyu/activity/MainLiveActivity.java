/*
 * Shows a VoiceLiveListFragment created with 40 and true in its own layout; clicks are ignored.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.VoiceLiveListFragment;

public class MainLiveActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return VoiceLiveListFragment.newInstance(40, true);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_main_live_layout;
    }

    @Override
    protected void setupView() {
        super.setupView();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Empty override: pressing back neither finishes the activity nor pops anything.
     */
    @Override
    public void onBackPressed() {
        //屏蔽
    }

}
