/*
 * Hosts a subject's detail view, passing the "subject_id" and "subject_pic" extras to
 * SubjectDetailFragment.newInstance and also keeping both in fields. An absent extra arrives as
 * null.
 */
package com.valrara.chunyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.SubjectDetailFragment;

public class SubjectDetailActivity extends BaseActivity {

    private String subjectId;
    private String subjectPic;

    @Override
    public void onClick(View view) {
    }

    @Override
    protected Fragment createFragment() {
        subjectId = getIntent().getStringExtra("subject_id");
        subjectPic = getIntent().getStringExtra("subject_pic");
        return SubjectDetailFragment.newInstance(subjectId, subjectPic);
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
