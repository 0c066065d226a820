/*
 * Hosts a DynamicDetailFragment for the intent's "shareId" and returns result code 1 on back once
 * that fragment reports a reply.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.DynamicDetailFragment;

public class DynamicDetailActivity extends BaseActivity {
    private Fragment detailFragment;

	@Override
	public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
	}

	@Override
	public void onClick(View v) {
	}

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        imm.hideSoftInputFromWindow(focusView == null ? null : focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // detailFragment is set in createFragment; before then, or without a reply, no result is
        // set.
        if(detailFragment != null && ((DynamicDetailFragment) detailFragment).hasReplied()) {
            setResult(1);
        }
        super.clickLeftButton();
    }

    @Override
    protected Fragment createFragment() {
        String shareId = getIntent().getStringExtra("shareId");
        boolean isDiscuss = getIntent().getBooleanExtra("is_discuss", false);
        // The discussion title is set only when the "is_discuss" extra is true; otherwise the
        // title is left unchanged.
        if(isDiscuss) {
            setTitleText("吐槽详情");
        }
        // Kept in a field so that clickLeftButton can ask it whether a reply was posted.
        detailFragment = DynamicDetailFragment.newInstance(shareId);
        return detailFragment;
    }
}
