/*
 * Shows a VoiceLiveListFragment created with 42 and true in a layout without a title bar; the base
 * class does the setup, and clicks are ignored.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.VoiceLiveListFragment;

public class MyLiveRecordActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return VoiceLiveListFragment.newInstance(42, true);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_no_title_layout;
    }

    @Override
    protected void setupView() {
        super.setupView();
    }

    @Override
    public void onClick(View v) {

    }
}
