/*
 * Hosts the question search fragment in a layout without a toolbar. It reads nothing from the
 * intent and handles no clicks itself.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.SearchQuestionFragment;

/**
 * 搜索话题
 */

public class SearchQuestionActivity extends BaseActivity {

    @Override
    public void onClick(View view) {

    }

    @Override
    protected Fragment createFragment() {
        return SearchQuestionFragment.newInstance();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_without_toolbar_layout;
    }
}
