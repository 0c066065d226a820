/*
 * Shows two pages in a ViewPager, each a WalletExtractFragment built with a different list type,
 * and uses two radio buttons in the toolbar as tabs. currentPage is the shared state. Swiping
 * updates it through the page-change listener, and tapping a radio updates it and moves the pager.
 * updateRadioButtons then redraws both radios from it. setupPager needs the views that onCreate
 * looks up first.
 */
package com.valrara.chunyu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.WalletExtractFragment;

/**
 * 钱包明细：奖励明细（答题奖金）和提取记录（提取话费）两页
 */
public class WalletDetailActivity extends BaseActivity {

    /**
     * 奖励明细的列表类型
     */
    private static final int TYPE_REWARD = 46;
    /**
     * 提取记录的列表类型（WalletExtractFragment按45请求提现记录）
     */
    private static final int TYPE_EXTRACT = 45;

    private ViewPager viewPager;
    private RadioButton leftRadio, rightRadio;
    /**
     * 0 is the left page (reward list), 1 the right page (extract list).
     */
    private int currentPage = 0;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_switch_title_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 两个单选按钮作为标题
        toolbar.setTitle(null);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        leftRadio = (RadioButton) findViewById(R.id.radio_left);
        rightRadio = (RadioButton) findViewById(R.id.radio_right);
        leftRadio.setText("奖励明细");
        rightRadio.setText("提取记录");
        setupPager();
    }

    private void setupPager() {
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "奖励明细" : "提取记录";
            }

            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when it has no fragment for a position
                // yet: position 0 gets TYPE_REWARD and position 1 gets TYPE_EXTRACT.
                return WalletExtractFragment.newInstance(position == 0 ? TYPE_REWARD : TYPE_EXTRACT);
            }
        });
        // The initial page is set before the listener is added, so no onPageSelected fires for it;
        // the call to updateRadioButtons at the end of this method syncs the radios instead.
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 滑动翻页时同步单选按钮
                currentPage = position;
                updateRadioButtons();
            }
        });
        leftRadio.setOnClickListener(this);
        rightRadio.setOnClickListener(this);
        updateRadioButtons();
    }

    @Override
    public void onClick(View v) {
        // Starts from the current page, so a click from any other view id leaves the pager where
        // it is.
        int page = currentPage;
        switch (v.getId()) {
            case R.id.radio_left:
                page = 0;
                break;
            case R.id.radio_right:
                page = 1;
                break;
            default:
                break;
        }
        // Moving the pager triggers onPageSelected, which writes the same value into currentPage
        // again.
        if (page != currentPage) {
            currentPage = page;
            viewPager.setCurrentItem(currentPage);
        }
        // Re-syncing after every click makes both radios match currentPage, whatever checked state
        // the click itself left them in.
        updateRadioButtons();
    }

    private void updateRadioButtons() {
        leftRadio.setChecked(currentPage == 0);
        rightRadio.setChecked(currentPage == 1);
    }
}
