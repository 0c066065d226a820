/*
 * Shows the customer list by returning a new CustomerListFragment from createFragment inside the
 * generic fragment layout, with a back icon on the left button and no click handling of its own.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.CustomerListFragment;

public class CustomerListActivity extends BaseActivity{


    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected Fragment createFragment() {
        return CustomerListFragment.newInstance();
    }

}
