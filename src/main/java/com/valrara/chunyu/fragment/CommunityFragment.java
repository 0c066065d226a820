/*
 * Shows three swipeable list pages (dynamics, Q&A and discussion) in a ViewPager, and keeps three
 * radio buttons, the toolbar's publish item and the left search icon in step with the visible
 * page. The field selectedPage is the shared state: swipes set it in onPageSelected, radio clicks
 * set it in onClick and then move the pager, and openPublish reads it to choose the publish
 * screen. The pager adapter stores the visible child in currentFragment, so activity results and
 * new-message hints can be passed on to that page. initViews runs from onViewInflated and must
 * finish before any listener touches the views.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.LayoutUtils;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.PublicDynamicActivity;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.activity.SearchQuestionActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;

import java.lang.reflect.Field;

/**
 * 社区页：动态、问答与吐槽列表三页切换。
 */
public class CommunityFragment extends BaseFragment {
    /**
     * Takes no arguments, because all state is built when the view is inflated.
     */
    public static BaseFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        return fragment;
    }

    /**
     * Last position reported to setPrimaryItem. Starting at -1 makes the first report, for page 0,
     * count as a change.
     */
    private int lastSelectedPage = -1;
    /**
     * Index of the shown page: 0 is dynamics, 1 is Q&A and 2 is discussion. The pager opens on
     * this page.
     */
    private int selectedPage = 0;
    private ViewPager viewPager;
    private RadioButton leftRadio, middleRadio, rightRadio;
    private FragmentPagerAdapter pagerAdapter;
    private BaseCursorListFragment dynamicFragment, questionFragment;
    /**
     * Child most recently made primary by the pager. It stays null until setPrimaryItem first
     * runs, so every reader checks it for null.
     */
    private Fragment currentFragment;
    private Toolbar toolbar;
    private ImageView leftImage;
    /**
     * Second item of menu_main, reused as a publish button whose title depends on the page.
     */
    private MenuItem publishItem;

    private void initViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        leftImage = (ImageView) view.findViewById(R.id.img_left);
        // The icon is visible only on page 1, so search can only be opened from the Q&A page.
        leftImage.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                startActivity(new Intent(activity, SearchQuestionActivity.class));
            }
        });
        toolbar.setTitle(null);
        // On KitKat and later (a flag from the base class), the toolbar is padded by the
        // status-bar height so its content does not sit under the status bar.
        if (toolbar != null && isKitKat) {
            int statusHeight = LayoutUtils.getStatusBarHeight(activity);
            toolbar.setPadding(0, statusHeight, 0, 0);
        }
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        leftRadio = (RadioButton) view.findViewById(R.id.radio_left);
        middleRadio = (RadioButton) view.findViewById(R.id.radio_middle);
        rightRadio = (RadioButton) view.findViewById(R.id.radio_right);
        // The pager listeners read publishItem only when they fire, so the menu can be inflated
        // after setupPager.
        setupPager();
        toolbar.inflateMenu(R.menu.menu_main);
        // Hides the first menu item so that only the publish item shows.
        toolbar.getMenu().getItem(0).setVisible(false);
        publishItem = toolbar.getMenu().getItem(1);
        publishItem.setVisible(true);
        publishItem.setTitle("发动态");
        publishItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openPublish();
                // Returns false, so the click is not marked as consumed.
                return false;
            }
        });
    }

    /**
     * A signed-in user goes to a publish screen chosen by selectedPage. A user without a token is
     * sent to the splash screen in login mode instead.
     */
    private void openPublish() {
        String token = AccountManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            // Pages 0 and 2 share PublicDynamicActivity, and is_discuss tells them apart. For
            // example, selectedPage 2 sends is_discuss=true and page 0 sends false. Both branches
            // use request code 102, which onActivityResult filters on.
            if (selectedPage != 1) {
                startActivityForResult(new Intent(activity, PublicDynamicActivity.class).putExtra("is_discuss", selectedPage == 2), 102);
            } else {
                startActivityForResult(new Intent(activity, PublicQuestionActivity.class), 102);
            }
        } else {
            // The intent is built on the application context, and CLEAR_TASK together with
            // NEW_TASK empties the current back stack before the login screen opens.
            Intent kickIntent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
            kickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(kickIntent);
        }
    }

    private void setupPager() {
        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // The count is fixed at three. getItem and getPageTitle treat every index other
                // than 0 and 1 as the discussion page.
                return 3;
            }

            @Override
            public Fragment getItem(int i) {
                BaseCursorListFragment baseCursorListFragment = null;
                if (i == 0) {
                    // getItem runs only when the pager needs a new fragment for a position, so
                    // these fields hold the most recently created instance.
                    dynamicFragment = DynamicListFragment.newInstance(21);
                    baseCursorListFragment = dynamicFragment;
                } else if (i == 1) {
                    questionFragment = ExpertQuestionFragment.newInstance(10);
                    baseCursorListFragment = questionFragment;
                } else {
                    baseCursorListFragment = BaseCursorListFragment.newInstance(35, String.valueOf(35), R.layout.base_fragment_item_layout1, new DiscussListFragment());
                }
                return baseCursorListFragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // After the standard detach, the page is also removed outright. State loss is
                // allowed, so the removal does not fail after the state has been saved.
                super.destroyItem(container, position, object);
                Fragment fragment = (Fragment) object;
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                // 清除子 Fragment 对父 Fragment 的引用
                try {
                    // Uses reflection to null the support Fragment's private mParentFragment, so a
                    // removed page no longer points back at this fragment. If the field is missing
                    // or cannot be accessed, the exception is swallowed and the reference stays.
                    Field mParent = Fragment.class.getDeclaredField("mParentFragment");
                    mParent.setAccessible(true);
                    mParent.set(fragment, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }

            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The pager calls setPrimaryItem many times, including during scrolls. The check
                // against lastSelectedPage updates currentFragment only when the primary position
                // actually changes.
                if (object != null && lastSelectedPage != position) {
                    lastSelectedPage = position;
                    currentFragment = (Fragment) object;
                    if(currentFragment==null){

                    }
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return "动态";
                } else if (position == 1) {
                    return "问答";
                } else {
                    return "吐槽";
                }
            }

        };
        // The adapter is set before setCurrentItem so that position selectedPage exists.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedPage);
        // Handles swipes by updating selectedPage, the radios, the publish title and the search
        // icon together. For example, landing on page 1 checks middleRadio, sets the title to
        // "去提问" and shows icon_search. Any other page hides the icon and clears its image.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
                updateRadios();
                publishItem.setTitle(selectedPage == 0 ? "发动态" : selectedPage == 1 ? "去提问" : "去吐槽");
                leftImage.setVisibility(selectedPage == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
                leftImage.setImageResource(selectedPage == 1 ? R.drawable.icon_search : 0);
            }
        });
        // Radio clicks are handled by this fragment's own onClick.
        leftRadio.setOnClickListener(this);
        middleRadio.setOnClickListener(this);
        rightRadio.setOnClickListener(this);
    }

    /**
     * Returns early if called before initViews has found the radio buttons.
     */
    private void updateRadios() {
        if (leftRadio == null || middleRadio == null) {
            return;
        }
        leftRadio.setChecked(selectedPage == 0);
        middleRadio.setChecked(selectedPage == 1);
        rightRadio.setChecked(selectedPage == 2);
    }

    /**
     * Passes the new-message count and avatar on only when the visible page is a
     * DynamicListFragment. On any other page the hint is dropped.
     */
    public void refreshDynamicList(int count, String headImage) {
        if (currentFragment != null && currentFragment instanceof DynamicListFragment) {
            ((DynamicListFragment) currentFragment).showNewMessageHint(count, headImage);
        }
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        initViews(view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.community_switch_title_layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102, which both publish screens are started with, is forwarded, and
        // only to the page that is currently visible.
        if (102 == requestCode) {
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A radio click sets selectedPage and the toolbar state directly, then jumps the pager
        // without animation. Because the page changes, onPageSelected fires afterwards and repeats
        // the same updates.
        switch (v.getId()) {
            case R.id.radio_left:
                if (selectedPage != 0) {
                    selectedPage = 0;
                    publishItem.setTitle("发动态");
                    leftImage.setVisibility(android.view.View.GONE);
                }
                break;
            case R.id.radio_middle:
                if (selectedPage != 1) {
                    selectedPage = 1;
                    publishItem.setTitle("去提问");
                    leftImage.setVisibility(android.view.View.VISIBLE);
                    leftImage.setImageResource(R.drawable.icon_search);
                }
                break;
            case R.id.radio_right:
                if (selectedPage != 2) {
                    selectedPage = 2;
                    publishItem.setTitle("去吐槽");
                    leftImage.setVisibility(android.view.View.GONE);
                }
                break;
        }
        updateRadios();
        if (viewPager != null) {
            viewPager.setCurrentItem(selectedPage, false);
        }
    }

}
