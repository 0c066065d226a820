/*
 * Shows two pages, coupons and exchange vouchers, in a ViewPager that changes by swiping or
 * through two radio buttons. currentPage is the state both paths update, and updateRadioButtons
 * copies it onto the buttons. onCreate must find the views before calling setupPager, because that
 * method uses viewPager and both radios. Activity results are passed on to whichever page fragment
 * setPrimaryItem last recorded.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.MyCouponFragment;
import com.valrara.chunyu.fragment.MyExchangeFragment;

import java.lang.reflect.Field;

public class MyCouponActivity extends BaseActivity {

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * The position setPrimaryItem last handled; -1 means the first call never takes the early
     * return.
     */
    private int lastPage = -1;
    private int currentPage = 0;
    private RadioButton leftRadio, rightRadio;
    private Fragment currentFragment;

    /**
     * Taken from the user_id extra in createFragment.
     */
    private String userId;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_switch_title_layout;
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        // Returns the inherited mFragment; the pages come from the pager adapter, not from here.
        return mFragment;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        leftRadio = (RadioButton) findViewById(R.id.radio_left);
        rightRadio = (RadioButton) findViewById(R.id.radio_right);
        setupPager();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_left:
                // A tap on the page already shown does nothing. Otherwise the page and radios are
                // updated, and the pager is moved; onPageSelected then calls updateRadioButtons
                // again with the same value.
                if (currentPage != 0) {
                    currentPage = 0;
                    updateRadioButtons();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(currentPage);
                    }
                }
                break;
            case R.id.radio_right:
                if (currentPage != 1) {
                    currentPage = 1;
                    updateRadioButtons();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(currentPage);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setupPager() {
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "代金券" : "兑换券";
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0 gets MyCouponFragment; every other position gets MyExchangeFragment.
                return position == 0 ? MyCouponFragment.newInstance() : MyExchangeFragment.newInstance();
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (object != null) {
                    // ViewPager calls this repeatedly for the same page, so the fragment is
                    // recorded again only when the position changes, unless mFragment is null.
                    if (lastPage == position && mFragment != null) {
                        return;
                    }
                    lastPage = position;
                    currentFragment = (Fragment) object;
                    if (currentFragment != null) {

                    }
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // Removes the fragment from the manager as well as detaching it, and clears its
                // mParentFragment by reflection, ignoring failures.
                getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                try {
                    Field field = Fragment.class.getDeclaredField("mParentFragment");
                    field.setAccessible(true);
                    field.set(object, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                currentPage = arg0;
                updateRadioButtons();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        // Click listeners are attached only after the adapter is set, so a tap always finds a
        // working pager.
        leftRadio.setOnClickListener(this);
        rightRadio.setOnClickListener(this);
    }

    private void updateRadioButtons() {
        // Does nothing before onCreate has found both buttons.
        if (leftRadio != null && rightRadio != null) {
            leftRadio.setChecked(currentPage == 0);
            rightRadio.setChecked(currentPage == 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike MainActivity, results are passed on with their original request code to whichever
        // page is current.
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
