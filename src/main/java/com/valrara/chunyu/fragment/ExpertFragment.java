/*
 * Hosts two pages in a ViewPager, the expert list at position 0 and the subject list at position
 * 1, and keeps two radio buttons in step with them. onViewInflated calls bindViews, which finds
 * the views, builds the pager and hides the toolbar's first two menu items. currentPage is the
 * shared index: swipes set it through onPageSelected and the radios set it through onClick, and
 * both paths call updateRadioButtons. setPrimaryItem records the visible child, so that
 * onActivityResult can forward request 102 to it.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.LayoutUtils;
import com.valrara.chunyu.R;

import java.lang.reflect.Field;

/**
 * 专家
 */
public class ExpertFragment extends BaseFragment {

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private RadioButton middleRadio;
    private RadioButton rightRadio;
    private BaseCursorListFragment expertListFragment;
    private BaseCursorListFragment subjectListFragment;
    /**
     * Starts at -1 so that the first setPrimaryItem call always records a fragment.
     */
    private int lastPage = -1;
    private int currentPage = 0;
    private MenuItem menuItem;
    private Fragment currentFragment;

    public static BaseFragment newInstance() {
        BaseFragment frag = new ExpertFragment();
        return frag;
    }

    private void bindViews(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        // The status-bar-height top padding applies only when isKitKat is set.
        if (toolbar != null && isKitKat) {
            toolbar.setPadding(0, LayoutUtils.getStatusBarHeight(activity), 0, 0);
        }
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        middleRadio = (RadioButton) view.findViewById(R.id.radio_middle);
        rightRadio = (RadioButton) view.findViewById(R.id.radio_right);
        setupPager();

        toolbar.inflateMenu(R.menu.menu_main);
        // Hides the first two items of menu_main, the second of which is kept in menuItem.
        MenuItem searchItem = toolbar.getMenu().getItem(0);
        searchItem.setVisible(false);

        menuItem = toolbar.getMenu().getItem(1);
        menuItem.setVisible(false);
    }

    private void setupPager() {
        // Uses the child fragment manager, so both pages are nested under this fragment.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each call makes a new instance and overwrites the stored reference for that
                // page.
                if (position == 0) {
                    expertListFragment = ExpertListFragment.newInstance();
                    return expertListFragment;
                } else {
                    subjectListFragment = SubjectListFragment.newInstance();
                    return subjectListFragment;
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // After the default handling, the page fragment is removed with a
                // state-loss-tolerant commit. Its mParentFragment field is then set to null
                // through reflection, and any reflection errors are ignored.
                getChildFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                try {
                    Field f = Fragment.class.getDeclaredField("mParentFragment");
                    f.setAccessible(true);
                    f.set(object, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // currentFragment changes only when the position differs from lastPage, so
                // repeated calls for the same page do nothing.
                if (object != null && lastPage != position) {
                    lastPage = position;
                    currentFragment = (Fragment) object;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "专家" : "专题";
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Opens on currentPage, which is 0 on first creation.
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateRadioButtons();
            }

        });
        middleRadio.setOnClickListener(this);
        rightRadio.setOnClickListener(this);

    }

    private void updateRadioButtons() {
        if(rightRadio!=null && middleRadio!=null) {
            // Exactly one radio is checked; it matches currentPage, which is 0 or 1.
            middleRadio.setChecked(currentPage == 0);
            rightRadio.setChecked(currentPage == 1);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.expert_switch_title_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        bindViews(rootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A radio tap sets currentPage, syncs the radios and jumps the pager without
            // animation. The pager's own listener may then sync the radios again.
            case R.id.radio_middle:
                if (currentPage != 0) {
                    currentPage = 0;
                }
                break;
            case R.id.radio_right:
                if (currentPage != 1) {
                    currentPage = 1;
                }
                break;
        }
        updateRadioButtons();
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPage, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 102 is passed on, and only to the page most recently made primary.
        if (102 == requestCode && currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
