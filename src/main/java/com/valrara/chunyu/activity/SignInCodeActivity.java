/*
 * Hosts the sign-in code fragment in the standard fragment container with a back icon. It reads no
 * intent extras and handles no clicks itself.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.SignInCodeFragment;

/**
 * 签到码
 */

public class SignInCodeActivity extends BaseActivity {

    @Override
    public void onClick(View view) {

    }

    @Override
    protected Fragment createFragment() {
        return SignInCodeFragment.newInstance();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }
}
