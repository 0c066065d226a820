/*
 * Hosts a QuestionDetailFragment built from the "question_id" and "user_id" intent extras. When
 * the title-bar back button is pressed, it sets result 1 if the fragment reports isReplied.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.QuestionDetailFragment;

public class QuestionDetailActivity extends BaseActivity{

    /**
     * Kept so clickLeftButton can query the fragment; it is null until createFragment runs.
     */
    private Fragment fragment;

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        // The null check skips the cast when createFragment has not run yet, and back navigation
        // still proceeds through the base class.
        if (fragment != null && ((QuestionDetailFragment) fragment).isReplied()) {
            setResult(1);
        }
        super.clickLeftButton();
    }

    @Override
    protected Fragment createFragment() {
        fragment = QuestionDetailFragment.newInstance(getIntent().getStringExtra("question_id"), getIntent().getStringExtra("user_id"));
        return fragment;
    }
}
