/*
 * Hosts three child pages in a ViewPager, driven by three radio buttons and a toolbar menu.
 * currentPage is shared state: radio clicks set it and move the pager, and page swipes set it and
 * update the radios. The "rules" menu item, which opens a web page, is visible only on page 2. The
 * pager adapter records the primary child in currentFragment. That child receives request-102
 * results forwarded from here and answer refreshes. The pager starts on page 1.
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
import com.valrara.chunyu.activity.WebViewActivity;

import java.lang.reflect.Field;

public class EventFragment extends BaseFragment {
    private ViewPager viewPager;
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private RadioButton middleRadio;
    private FragmentPagerAdapter pagerAdapter;
    private int lastSelectedPage = -1;
    private MenuItem ruleMenuItem;
    private BaseCursorListFragment liveFragment;
    private BaseFragment answerFragment;
    private int currentPage = 1;
    private Fragment currentFragment;

    public static BaseFragment newInstance() {
        BaseFragment answerExpertFragment = new EventFragment();
        return answerExpertFragment;
    }

    private void initViews(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        if (toolbar != null) {
            // When isKitKat is set, the toolbar gets top padding equal to the status bar height so
            // its content sits below the status bar.
            if (isKitKat) {
                toolbar.setPadding(0, LayoutUtils.getStatusBarHeight(activity), 0, 0);
            }
        }
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        leftRadio = (RadioButton) view.findViewById(R.id.radio_left);
        middleRadio = (RadioButton) view.findViewById(R.id.radio_middle);
        rightRadio = (RadioButton) view.findViewById(R.id.radio_right);
        leftRadio.setVisibility(View.VISIBLE);
        leftRadio.setText("视频");
        middleRadio.setText("直播");
        rightRadio.setText("美女答题");
        setupPager();
        toolbar.inflateMenu(R.menu.menu_main);
        // Menu item 0 is hidden and item 1 is reused as the rules entry. Both indexes depend on
        // the item order in menu_main.
        toolbar.getMenu().getItem(0).setVisible(false);
        ruleMenuItem = toolbar.getMenu().getItem(1);
        ruleMenuItem.setVisible(false);
        ruleMenuItem.setTitle("活动规则");
        ruleMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openRulePage();
                // Returning false leaves the click unconsumed, so normal menu handling still runs
                // after openRulePage.
                return false;
            }
        });
    }

    private void openRulePage() {
        Intent intent = new Intent();
        intent.putExtra("name", "活动规则");
        intent.setClass(activity, WebViewActivity.class);
        intent.putExtra("url", "http://app.example/mei/static/activity/answer/rule.html");
        startActivity(intent);
    }

    private void setupPager() {
        // Each getItem call builds a new fragment. Position 0 is a video list for tag 34, position
        // 1 a live list for 40, and every other position the answer fragment. liveFragment and
        // answerFragment hold the last instances created.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                BaseFragment fragment;
                if (position == 0) {
                    fragment = BaseCursorListFragment.newInstance(34, String.valueOf(34), R.layout.base_fragment_item_layout1, new VideoListFragment());
                } else if (position == 1) {
                    liveFragment = VoiceLiveListFragment.newInstance(40, false);
                    fragment = liveFragment;
                } else {
                    answerFragment = AnswerFragment.newInstance();
                    fragment = answerFragment;
                }
                return fragment;
            }

            @Override
            public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
                super.setPrimaryItem(container, position, object);
                if (object != null) {
                    // setPrimaryItem can be called many times for the same page. The
                    // lastSelectedPage guard makes the currentFragment update and the answer
                    // refresh run once per page change.
                    if (lastSelectedPage != position) {
                        lastSelectedPage = position;
                        currentFragment = (Fragment) object;
                        if (currentFragment != null) {
                            if (currentFragment != null && currentFragment instanceof AnswerFragment) {
                                ((AnswerFragment) currentFragment).refreshCurrentAnswer();
                            }
                        }

                    }
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                try {
                    // After the base class detaches the page, the fragment is also removed from
                    // the child manager. commitAllowingStateLoss lets this happen even after state
                    // is saved. If the reflective step below fails, the exception is swallowed and
                    // only the removal takes effect.
                    getChildFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                    // Clear the removed fragment's parent reference via reflection
                    Field field = Fragment.class.getDeclaredField("mParentFragment");
                    field.setAccessible(true);
                    field.set(object, null);

                } catch (NoSuchFieldException | IllegalAccessException e) {
                }
            }

            @Override
            public int getCount() {
                // The count is fixed at three, one page per radio button.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "视频" : position == 1 ? "直播" : "美女答题";
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // The change listener is attached after this call, so the first page selection does not go
        // through onPageSelected.
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int currentPositon) {
                currentPage = currentPositon;
                updateRadioButtons();
                // The rules item shows only on the answer page.
                ruleMenuItem.setVisible(currentPage == 2);
            }
        });
        leftRadio.setOnClickListener(this);
        middleRadio.setOnClickListener(this);
        rightRadio.setOnClickListener(this);
    }

    private void updateRadioButtons() {
        if ((rightRadio == null) || (middleRadio == null)) {
            return;
        }
        // Exactly one radio is checked: the one whose index matches currentPage.
        leftRadio.setChecked(currentPage == 0);
        middleRadio.setChecked((currentPage == 1));
        rightRadio.setChecked(currentPage == 2);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.expert_switch_title_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View contentView) {
        initViews(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_right:
                // Each radio sets currentPage and the rules visibility only if the page actually
                // changes. The radios are then updated and the pager jumps without animation.
                if (currentPage != 2) {
                    currentPage = 2;
                    ruleMenuItem.setVisible(true);
                }
                break;
            case R.id.radio_middle:
                if (currentPage != 1) {
                    currentPage = 1;
                    ruleMenuItem.setVisible(false);
                }
                break;
            case R.id.radio_left:
                if (currentPage != 0) {
                    currentPage = 0;
                    ruleMenuItem.setVisible(false);
                }
                break;
            default:
                break;
        }
        updateRadioButtons();
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPage, false);
        }
    }

    public void refreshCurrentAnswer() {
        // Forwards only when the current primary page is the answer fragment.
        if (currentFragment != null && currentFragment instanceof AnswerFragment) {
            ((AnswerFragment) currentFragment).refreshCurrentAnswer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 is forwarded, and only to the page that is primary now.
        if (102 == requestCode && currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
