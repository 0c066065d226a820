/*
 * Hosts ArticleReplyFragment for one article, passing in the article_id extra. On the left button
 * it hides the soft keyboard and sets result code 1 only when the fragment reports that a reply
 * was made, then lets the base class close the screen.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.ArticleReplyFragment;

/**
 * 热帖回复Activity
 */
public class ArticleReplyActivity extends BaseActivity {

    private Fragment fragment;

    @Override
    protected void clickLeftButton() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view a null token is passed.
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (fragment != null) {
            if (((ArticleReplyFragment)fragment).isReplied()){
                setResult(1);
            }
        }
        super.clickLeftButton();
    }

    @Override
    protected Fragment createFragment() {
        String articleId = getIntent().getStringExtra("article_id");
        // Kept in a field so clickLeftButton can ask it whether a reply was posted.
        fragment = ArticleReplyFragment.newInstance(articleId);
        return fragment;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }



}
