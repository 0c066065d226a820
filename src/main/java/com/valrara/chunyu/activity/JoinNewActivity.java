/*
 * Hosts three list pages in a ViewPager, driven both by swiping and by a row of radio buttons,
 * with three underline views marking the selected tab. setupView builds the fragments, banner,
 * pager and tabs, then restores a saved store choice from preferences and hands its id to the
 * recent-events page. When isKitKat holds and neither the model check nor the release check
 * matches, a collapsible header driven by HeaderBannerBehavior is used. Its shown and hidden
 * callbacks switch modes on all three fragments, and each fragment's refresh callback asks the
 * header to collapse. The fragment fields are shared by the adapter, the tab handlers and the
 * header callbacks, and they are replaced when the fragment manager hands back restored pages.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.chunyu.R;
import com.valrara.chunyu.behavior.HeaderBannerBehavior;
import com.valrara.chunyu.fragment.JoinEvaluateFragment;
import com.valrara.chunyu.fragment.JoinRecentFragment;
import com.valrara.chunyu.fragment.JoinedListFragment;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.widget.BannerLoader;
import com.valrara.chunyu.widget.OpenStoreDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinNewActivity extends BaseActivity implements HeaderBannerBehavior.HeaderStateListener{

    /**
     * Index of the selected page, from 0 to 2. It indexes radioButtons, fragments and the pager
     * alike, and is written by onTabClicked and onPageSelected.
     */
    private int currentTab;
    /**
     * Filled in the order of R.array.home_radio_ids, so that array must list the tab ids in pager
     * order.
     */
    private RadioButton[] radioButtons;

    /**
     * Order is fixed as recent (0), joined (1), evaluate (2), matching getPageTitle and the radio
     * ids.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Starts at -1, so the adapter's first setPrimaryItem call sees a change and runs the reload
     * branch for the initial page.
     */
    private int lastTab = -1;

    private View line1,line2,line3;
    private TextView storeText;
    private RelativeLayout storeLayout;

    private BaseDataListFragment joinedFragment;
    private BaseCursorListFragment recentFragment,evaluateFragment;
    private Fragment currentFragment;

    /**
     * The combination isKitKat && !isOppoR7 && !isAndroid444 recurs throughout. It selects the
     * layout, the status-bar padding, the header behaviour and the fragment collapse callbacks.
     */
    private static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private static final boolean isOppoR7 = TextUtils.equals("OPPO R7", Build.MODEL);
    private static final boolean isAndroid444 = TextUtils.equals("4.4.4", Build.VERSION.RELEASE);

    private void checkTab(int i){
        radioButtons[i].setChecked(true);
    }

    /**
     * Maps a clicked radio id to a page index; any other id leaves currentTab unchanged. For
     * example, with tab 0 selected, clicking radio_three sets lastTab to 0 and currentTab to 2,
     * then jumps to page 2 without animation.
     */
    private void onTabClicked(View v){
        // viewPager is only assigned in setupView; clicks before that are ignored.
        if (viewPager == null){
            return;
        }
        lastTab = currentTab;
        switch (v.getId()){
            case R.id.radio_one:
                currentTab = 0;
                break;

            case R.id.radio_two:
                currentTab = 1;
                break;

            case R.id.radio_three:
                currentTab =  2;
                break;
        }
        checkTab(currentTab);
        // Skipping setCurrentItem for the same tab avoids a redundant page selection.
        if (lastTab != currentTab){
            viewPager.setCurrentItem(currentTab, false);
        }
        // Re-applies the disabled fragment modes if the header is still expanded after the switch.
        disableFragmentsIfHeaderShown();
    }

    private MyImageSwitcher bannerSwitcher; // 广告标
    private BannerLoader bannerController;
    /**
     * The switcher starts GONE and gets its page dots from banner_dot. A BannerLoader is then
     * built around it and its group list is requested.
     */
    private void initBanner() {
        bannerSwitcher = (MyImageSwitcher) findViewById(R.id.banner_image);
        bannerSwitcher.setVisibility(View.GONE);
        bannerSwitcher.setInterceptTouchEvent(false);
        bannerSwitcher.setAnimations(R.anim.anim_in_alpha,
                R.anim.anim_out_alpha);
        bannerSwitcher.setPadding(0, 0, 0, 0);
        LinearLayout dotLinear = (LinearLayout) findViewById(R.id.banner_dot);
        bannerSwitcher.setDotLayout(dotLinear);
        bannerSwitcher.setShowIndicator(true);
        bannerSwitcher.setInterceptTouchEvent(true);
        bannerController = new BannerLoader(bannerSwitcher,"1",this);
        bannerController.loadGroupList();
    }

    /**
     * Must run after viewPager and the three line views are found, because it reads the lines and
     * ends by installing the adapter. Each radio button is wired to onClick, which routes it to
     * onTabClicked.
     */
    private void initRadioTabs() {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.home_radio_ids);
        int len = typedArray.length();
        radioButtons = new RadioButton[len];
        for (int i=0; i<len; i++){
            radioButtons[i] = (RadioButton) findViewById(typedArray.getResourceId(i, 0));
            radioButtons[i].setOnClickListener(this);
        }
        // The TypedArray has to be recycled once the ids are read and must not be used afterwards.
        typedArray.recycle();
        radioButtons[currentTab].setChecked(true);
        // Only the selected tab's underline is VISIBLE; the others stay INVISIBLE so the row keeps
        // its spacing.
        if (currentTab == 0){
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.INVISIBLE);
            line3.setVisibility(View.INVISIBLE);
        }else if (currentTab == 1){
            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.VISIBLE);
            line3.setVisibility(View.INVISIBLE);
        }else{
            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.INVISIBLE);
            line3.setVisibility(View.VISIBLE);
        }
        initViewPager();
    }

    /**
     * Takes a fragment the manager restored in place of the prebuilt one. It stores that fragment
     * in the list and the matching field, then re-attaches the collapse callbacks and, for page 0,
     * the store id. The casts assume the restored fragment at each position has the same class as
     * the one built in setupView.
     */
    private void adoptRestoredFragment(int position, Fragment fragment) {
        fragments.set(position, fragment);
        boolean hasHeader = isKitKat&&!isOppoR7&&!isAndroid444;
        if (position == 0){
            recentFragment = (BaseCursorListFragment) fragment;
            if (hasHeader){
                ((JoinRecentFragment)recentFragment).setCallback(new JoinRecentFragment.RecentCallback() {
                    @Override
                    public void onRefresh() {
                        collapseHeaderBanner();
                    }
                });
            }
            // storeId is set either from preferences in setupView or by the store dialog.
            if (!TextUtils.isEmpty(storeId)){
                ((JoinRecentFragment)recentFragment).setStoreId(storeId);
            }
        }else if (position == 1){
            joinedFragment = (BaseDataListFragment) fragment;
            if (hasHeader){
                ((JoinedListFragment)joinedFragment).setCallback(new JoinedListFragment.JoinedCallback() {
                    @Override
                    public void onRefresh() {
                        collapseHeaderBanner();
                    }
                });
            }
        }else {
            evaluateFragment = (BaseCursorListFragment) fragment;
            if (hasHeader){
                ((JoinEvaluateFragment)evaluateFragment).setListener(new JoinEvaluateFragment.OnRequestCollapseListener() {
                    @Override
                    public void onDone() {
                        collapseHeaderBanner();
                    }
                });
            }
        }
    }

    /**
     * Builds the adapter over the prebuilt fragment list and wires page selection to the tabs,
     * underlines and store row.
     */
    private void initViewPager() {
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()){
            // FragmentPagerAdapter only calls this when the manager has no fragment tagged for the
            // position, so the same prebuilt instance is returned each time.
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            // Must equal the size of fragments; getItem indexes that list directly.
            @Override
            public int getCount() {
                return 3;
            }

            // super either finds the fragment already tagged for this position or falls back to
            // getItem.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // After recreation the manager hands back its restored page instead of getItem's.
                if (fragment != fragments.get(position)){
                    adoptRestoredFragment(position, fragment);
                }
                return fragment;
            }

            // Called repeatedly during layout and scrolling, so the lastTab comparison makes the
            // reload run once per change of primary page. For example, swiping from 0 to 1 calls
            // loadCustomerStatus, sets currentFragment to the joined page and sets lastTab to 1;
            // later calls for position 1 skip the reload.
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (object == null) return;
                if (lastTab != position || mFragment == null){
                    if (lastTab != position){
                        // Page 1 refreshes customer status, page 2 refreshes its data, and the
                        // remaining case reloads recent events.
                        if (position==1&&joinedFragment!=null){
                            ((JoinedListFragment)joinedFragment).loadCustomerStatus();
                        }else if (position==2&&evaluateFragment!=null){
                            ((JoinEvaluateFragment)evaluateFragment).refreshData();
                        }else {
                            if (recentFragment!=null){
                                ((JoinRecentFragment) recentFragment).reloadEvents();
                            }
                        }
                    }
                    // currentFragment is what the store dialog checks before pushing a new store
                    // id.
                    currentFragment = (Fragment) object;
                    if (isKitKat&&!isOppoR7&&!isAndroid444){
                        if (lastTab != position){
                            disableFragmentsIfHeaderShown();
                        }
                    }
                    // Recorded after the comparisons above so that the next call for the same page
                    // does not reload again.
                    lastTab = position;
                    if(currentFragment == null){
                    }
                }
            }

            // With an offscreen limit of 2 and three pages, every page stays within range of any
            // current page, so plain paging does not reach here. The explicit remove uses
            // commitAllowingStateLoss so it does not throw after state has been saved. A later
            // instantiateItem will then find no tagged fragment and call getItem again.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                // 清除Fragment对父Fragment的引用
                try {
                    // The field is looked up by name on the support Fragment class; if it is
                    // missing or inaccessible, the exception is caught and nothing else happens.
                    Field field = Fragment.class.getDeclaredField("mParentFragment");
                    field.setAccessible(true);
                    field.set(object, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }


            // The titles read recent events, joined events and reviews. Any position other than 0
            // or 1 gets the reviews title.
            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0){
                    return "近期活动";
                }else if(position == 1){
                    return "已报名活动";
                } else {
                    return "点评";
                }
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Uses currentTab, so the pager opens on the same page that initRadioTabs checked.
        viewPager.setCurrentItem(currentTab);
        // setOnPageChangeListener keeps a single listener, replacing any set before.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // setCurrentItem also dispatches here when the item changes, so both tab clicks and
            // swipes update the radio button, underlines and store row in this one place. The
            // store picker row is shown only on page 0.
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                radioButtons[currentTab].setChecked(true);
                // These views may be missing from a layout, so the visibility updates are skipped
                // unless all four were found.
                if(storeLayout != null && line1 != null && line2 != null && line3 != null){
                    if (currentTab == 0){
                        storeLayout.setVisibility(View.VISIBLE);
                        line1.setVisibility(View.VISIBLE);
                        line2.setVisibility(View.INVISIBLE);
                        line3.setVisibility(View.INVISIBLE);
                    }else if (currentTab == 1){
                        storeLayout.setVisibility(View.GONE);
                        line1.setVisibility(View.INVISIBLE);
                        line2.setVisibility(View.VISIBLE);
                        line3.setVisibility(View.INVISIBLE);
                    }else{
                        storeLayout.setVisibility(View.GONE);
                        line1.setVisibility(View.INVISIBLE);
                        line2.setVisibility(View.INVISIBLE);
                        line3.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * If neither the model nor the release matches, KitKat and later get layout2 and older
     * versions get the plain layout; otherwise the third, model-specific layout is used. For
     * example, a device on release 4.4.4 gets the third layout regardless of API level.
     */
    @Override
    public int getLayoutResource() {
        return !isOppoR7&&!isAndroid444?isKitKat?R.layout.activity_join_start_new_new_layout2:R.layout.activity_join_start_new_new_layout:R.layout.activity_join_start_new_oppor7_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "商品列表";
    }

    /**
     * Opens the rewards screen, JoinRewardActivity.
     */
    @Override
    protected void clickRightButton() {
        startActivity(new Intent(this,JoinRewardActivity.class));
    }

    /**
     * Runs when the header hides. It turns on the empty hint, recent mode and filter on whichever
     * fragments exist; any that are still null are skipped.
     */
    private void enableFragmentsRefresh(){
        if (joinedFragment!=null){
            ((JoinedListFragment)joinedFragment).setEmptyHintEnabled(true);
        }
        if (recentFragment!=null){
            ((JoinRecentFragment)recentFragment).setRecentMode(true);
        }

        if (evaluateFragment!=null){
            ((JoinEvaluateFragment)evaluateFragment).setHasFilter(true);
        }
    }

    /**
     * Mirror of enableFragmentsRefresh, run while the header is shown.
     */
    private void disableFragmentsRefresh(){
        if (joinedFragment!=null){
            ((JoinedListFragment) joinedFragment).setEmptyHintEnabled(false);
        }
        if (recentFragment!=null){
            ((JoinRecentFragment)recentFragment).setRecentMode(false);
        }

        if (evaluateFragment!=null){
            ((JoinEvaluateFragment)evaluateFragment).setHasFilter(false);
        }
    }

    /**
     * No-op when there is no header behaviour or the header is already hidden.
     */
    private void disableFragmentsIfHeaderShown() {
        if (headerBehavior != null && headerBehavior.isHeaderShown()) {
            disableFragmentsRefresh();
        }
    }

    /**
     * Called from each fragment's refresh callback; it collapses only a header that is currently
     * shown.
     */
    private void collapseHeaderBanner(){
        if (headerBehavior != null && headerBehavior.isHeaderShown()) {
            headerBehavior.collapse();
        }
    }

    /**
     * HeaderStateListener callback, registered in setupView only when the header is in use.
     */
    @Override
    public void onHeaderShown() {
        disableFragmentsRefresh();
    }

    @Override
    public void onHeaderHidden() {
        enableFragmentsRefresh();
    }

    private HeaderBannerBehavior headerBehavior;

    /**
     * The store label opens the store picker. Every other view registered with this listener, in
     * practice the radio buttons from initRadioTabs, is treated as a tab click.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_choose_stores:
                new OpenStoreDialog(this,new OpenStoreDialog.OpenStoreSelectListener() {
                    // Updates the label and the field, persists the choice, and forwards the id to
                    // the recent page only if it is the current primary page.
                    @Override
                    public void onStoreSelected(String storeTitle, String storeId) {
                        // Returns early when the label was not found in the layout.
                        if (storeText == null) return;
                        storeText.setText(storeTitle);
                        // Kept in the field so that a restored recent fragment receives it in
                        // adoptRestoredFragment.
                        JoinNewActivity.this.storeId = storeId;
                        try {
                            // Saved as JSON with the keys storeId and storeName under
                            // join_select_store, the same key setupView reads back.
                            JSONObject object = new JSONObject();
                            object.put("storeId",JoinNewActivity.this.storeId);
                            object.put("storeName",storeTitle);
                            PrefsUtil.putString2(JoinNewActivity.this,"join_select_store",object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(currentFragment != null && (currentFragment instanceof JoinRecentFragment)){
                            ((JoinRecentFragment)currentFragment).setStoreId(storeId);
                        }
                    }
                }).show();
                break;
            default:
                onTabClicked(v);
        }
    }

    /**
     * Null until a saved choice is restored or the user picks a store.
     */
    private String storeId;
    private View weiboHeader;
    /**
     * Order matters here. The fragments must exist before the adapter reads the list, and
     * viewPager and the line views must be found before initRadioTabs. The saved store is applied
     * last, once recentFragment has been built.
     */
    @Override
    protected void setupView() {
        CoordinatorLayout mainContent = (CoordinatorLayout)findViewById(R.id.main_content);
        if(mainContent != null && isKitKat&&!isOppoR7&&!isAndroid444) {
            // A negative top padding equal to the status bar height pulls the content up under the
            // status bar.
            mainContent.setPadding(0,-LayoutUtils.getStatusBarHeight(getBaseContext()),0,0);
        }
        // Both branches build the same three fragments; only the header branch also wires their
        // collapse callbacks.
        if (isKitKat&&!isOppoR7&&!isAndroid444) {
            joinedFragment = JoinedListFragment.newInstance(11);
            recentFragment = JoinRecentFragment.newInstance(12);
            evaluateFragment = JoinEvaluateFragment.newInstance(26);
            ((JoinedListFragment)joinedFragment).setCallback(new JoinedListFragment.JoinedCallback() {
                @Override
                public void onRefresh() {
                    collapseHeaderBanner();
                }
            });
            ((JoinRecentFragment)recentFragment).setCallback(new JoinRecentFragment.RecentCallback() {
                @Override
                public void onRefresh() {
                    collapseHeaderBanner();
                }
            });
            ((JoinEvaluateFragment)evaluateFragment).setListener(new JoinEvaluateFragment.OnRequestCollapseListener() {
                @Override
                public void onDone() {
                    collapseHeaderBanner();
                }
            });
        }else {
            joinedFragment = JoinedListFragment.newInstance(11);
            recentFragment = JoinRecentFragment.newInstance(12);
            evaluateFragment = JoinEvaluateFragment.newInstance(26);
        }

        fragments = new ArrayList<Fragment>();
        fragments.add(recentFragment);
        fragments.add(joinedFragment);
        fragments.add(evaluateFragment);

        initBanner();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 2 keeps all three pages alive at once.
        viewPager.setOffscreenPageLimit(2);
        line1 = findViewById(R.id.view_line1);
        line2 = findViewById(R.id.view_line2);
        line3 = findViewById(R.id.view_line3);
        storeLayout = (RelativeLayout) findViewById(R.id.text_choose_stores_layout);
        storeText = (TextView) findViewById(R.id.text_choose_stores);
        storeText.setOnClickListener(this);

        if(isKitKat&&!isOppoR7&&!isAndroid444) {
            weiboHeader = findViewById(R.id.id_weibo_header);
            // The cast requires the layout to attach a HeaderBannerBehavior to id_weibo_header.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) weiboHeader.getLayoutParams();
            headerBehavior = (HeaderBannerBehavior) layoutParams.getBehavior();
            headerBehavior.setHeaderStateListener(this);
        }
        initRadioTabs();
        // The empty default means nothing was saved and no store is applied.
        String selectStore = PrefsUtil.getString2(this,"join_select_store","");
        if (!TextUtils.isEmpty(selectStore)){
            try {
                JSONObject object = new JSONObject(selectStore);
                if (object != null){
                    // optString yields an empty string for a missing key, so the label and
                    // fragment are updated only when both values are present. The storeId field
                    // itself is assigned either way.
                    storeId = object.optString("storeId");
                    String storeName = object.optString("storeName");
                    if (!TextUtils.isEmpty(storeId) && !TextUtils.isEmpty(storeName)){
                        storeText.setText(storeName);
                        ((JoinRecentFragment)recentFragment).setStoreId(storeId);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
