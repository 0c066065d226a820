/*
 * Hosts the system message list fragment. The toolbar back button sets result code 3 before the
 * base class closes the screen. onDestroy clears the MessageReceiver listener after the base
 * teardown. Activity results go to mFragment, inherited from BaseActivity, instead of the local
 * fragment field.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.SystemMessageFragment;
import com.valrara.chunyu.im.MessageReceiver;

/**
 * 系统消息
 */
public class SystemMessageActivity extends BaseActivity {

    private BaseCursorListFragment fragment;

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void setupView() {
    }

    @Override
    protected Fragment createFragment() {
        fragment = SystemMessageFragment.newInstance();
        return fragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        setResult(3);
        super.clickLeftButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清除消息监听
        MessageReceiver.setListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super.onActivityResult is not called, so results reach only mFragment, and only when it
        // exists.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
