/*
 * Hosts a reply list built from the "topic_id", "question_id" and "user_id" extras. The toolbar
 * back button resets the list's input and sets result code 1 before the base handling runs.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.ReplyListFragment;

/**
 * Fragment为容器类的activity
 */
public class ReplyListActivity extends BaseActivity {

    private Fragment fragment;

    @Override
    public void onClick(View view) {
    }

    @Override
    protected Fragment createFragment() {
        fragment = ReplyListFragment.newInstance(getIntent().getStringExtra("topic_id"),
                getIntent().getStringExtra("question_id"),
                getIntent().getStringExtra("user_id"));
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
        // The cast holds because createFragment only ever stores a ReplyListFragment here.
        if (fragment != null){
            ((ReplyListFragment) fragment).resetInput();
        }
        setResult(1);
        super.clickLeftButton();
    }
}
