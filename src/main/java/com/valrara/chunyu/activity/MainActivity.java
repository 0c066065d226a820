/*
 * Runs the app's five-tab home screen: a ViewPager of fragments with a RadioGroup of bottom tabs,
 * kept in step through currentIndex and the page-change listener. Four broadcast receivers are
 * registered in setupView and dropped in onDestroy. They pass message, point and question-pass
 * events to whichever fragment setPrimaryItem last stored in currentFragment, or set
 * pendingRefresh so the person tab shows its dot later. At startup the activity also either asks
 * the server about a login raffle or shows a stored activity-notice image, and it loads the store
 * list into a content provider. Back must be pressed twice within two seconds to finish.
 */
package com.valrara.chunyu.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.CommunityFragment;
import com.valrara.chunyu.fragment.EventFragment;
import com.valrara.chunyu.fragment.ExpertFragment;
import com.valrara.chunyu.fragment.HomeForumFragment;
import com.valrara.chunyu.fragment.PersonFragment;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.manager.UpdateChecker;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.widget.ActivityNoticeDialog;
import com.valrara.chunyu.widget.IndexViewPager;
import com.valrara.chunyu.widget.LotteryDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private FragmentPagerAdapter pagerAdapter;
    private IndexViewPager viewPager;
    private RadioGroup indicatorLayout;
    /**
     * Indexed by page position, not by view-id name: slot 2 holds indicator_middle and slot 1
     * holds indicator_two, matching the mapping in onClick.
     */
    private RadioButton[] indicators;
    private int currentIndex = 0; // 当前底部按钮索引
    /**
     * Written both by onClick (the index before a tap) and by setPrimaryItem (the last position it
     * handled). Starting at -1 means the first setPrimaryItem call never takes the early return.
     */
    private int previousIndex = -1;
    /**
     * Set to the activity in setupView.
     */
    public static MainActivity instance = null;
    /**
     * The fragment the pager last made primary; receivers and onActivityResult dispatch on its
     * type. It stays null until the first setPrimaryItem call.
     */
    private Fragment currentFragment;

    private LinearLayout indicatorGroup;
    private String userType;

    /**
     * Static, so it is loaded once per process and shared by every instance; slot i becomes the
     * top icon of indicators[i].
     */
    private static Drawable[] tabIcons = new Drawable[5];

    static {
        // Reads resources through ChunyuApp.instance, so the application object must exist before
        // this class is first loaded.
        Resources resources = ChunyuApp.instance.getResources();
        int width = resources.getDimensionPixelOffset(R.dimen.main_tab_icon_width);
        // Icons are stored in page order; the selector resource numbers do not follow the
        // positions.
        tabIcons[0] = resources.getDrawable(R.drawable.main_tab_selector_1);
        tabIcons[1] = resources.getDrawable(R.drawable.main_tab_selector_3);
        tabIcons[2] = resources.getDrawable(R.drawable.main_tab_selector_5);
        tabIcons[3] = resources.getDrawable(R.drawable.main_tab_selector_2);
        tabIcons[4] = resources.getDrawable(R.drawable.main_tab_selector_4);
        // setCompoundDrawables draws each drawable at its own bounds, so every icon needs explicit
        // bounds, here a width-by-width square.
        tabIcons[0].setBounds(0, 0, width, width);
        tabIcons[1].setBounds(0, 0, width, width);
        tabIcons[2].setBounds(0, 0, width, width);
        tabIcons[3].setBounds(0, 0, width, width);
        tabIcons[4].setBounds(0, 0, width, width);
    }

    /**
     * If the person tab is showing, its setting dot is shown at once; otherwise pendingRefresh is
     * set so setPrimaryItem shows the dot when that tab next becomes primary.
     */
    private BroadcastReceiver systemMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), "intent.action.receive.new.system.message")) {
                if (currentFragment != null && currentFragment instanceof PersonFragment) {
                    ((PersonFragment) currentFragment).showSettingDot();
                    pendingRefresh = false;
                } else {
                    pendingRefresh = true;
                }
            }
        }

    };

    /**
     * Increments a per-user counter in preferences and stores the sender's avatar, e.g. a stored
     * count of 2 becomes 3, and then updates whichever tab is showing.
     */
    private BroadcastReceiver dynamicMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), "intent.action.receive.new.dynamic.message")) {
                // The key is prefixed with the user id, so each account keeps its own count and
                // avatar.
                int count = PrefsUtil.getInt2(MainActivity.this, AccountManager.getUserId() + "my_dynamic_message", 0);
                count++;
                PrefsUtil.putInt2(MainActivity.this, AccountManager.getUserId() + "my_dynamic_message", count);
                String message_avatar = intent.getStringExtra("head_url");
                PrefsUtil.putString2(MainActivity.this, AccountManager.getUserId() + "my_dynamic_message_head", message_avatar);
                if (currentFragment != null && currentFragment instanceof CommunityFragment) {
                    if (!TextUtils.isEmpty(AccountManager.getUserId())) {
                        ((CommunityFragment) currentFragment).refreshDynamicList(count, message_avatar);
                    }
                    // Even after the community list is updated, the flag is set so the person
                    // tab's dot appears when that tab is next shown.
                    pendingRefresh = true;
                } else if (currentFragment != null && currentFragment instanceof PersonFragment) {
                    ((PersonFragment) currentFragment).showSettingDot();
                    pendingRefresh = false;
                } else {
                    pendingRefresh = true;
                }
            }
        }
    };

    /**
     * For a nonzero topic_id, shows a dialog whose positive button opens PrizeWebViewActivity with
     * type "3" and that topic id.
     */
    private BroadcastReceiver questionPassReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), "intent.action.receive.new.question_pass")) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Bundle.getInt returns 0 for a missing key, so a broadcast without topic_id
                    // shows no dialog.
                    int topicId = extras.getInt("topic_id");
                    if (topicId != 0) {
                        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(
                                MainActivity.this);
                        builder.setMessage(getString(R.string.dialog_notice_question_pass)).setTitle("马上去抽奖").setCancelable(true)
                                .setOnClickListener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (DialogInterface.BUTTON_POSITIVE == which) {
                                            startActivity(new Intent(MainActivity.this, PrizeWebViewActivity.class).putExtra("type", "3").putExtra("topic_id", extras.getInt("topic_id")));
                                        }
                                    }
                                });
                        // A dialog left open from an earlier broadcast is dismissed first, so at
                        // most one of these dialogs is showing.
                        if (questionPassDialog != null) {
                            questionPassDialog.dismiss();
                        }
                        questionPassDialog = builder.create();
                        questionPassDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Registered with the context's registerReceiver rather than LocalBroadcastManager. It reloads
     * the user level only while the home tab is current; on other tabs the event is dropped.
     */
    private BroadcastReceiver myPointReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), "intent.action.receive.new.my.point")) {
                if (currentFragment != null && currentFragment instanceof HomeForumFragment) {
                    ((HomeForumFragment) currentFragment).loadUserLevel();
                }
            }
        }
    };

    /**
     * True once the event tab has refreshed its answer during the current visit; setPrimaryItem
     * resets it whenever another page becomes primary.
     */
    private boolean eventLoaded;

    /**
     * Set when the person tab's dot could not be shown at once; setPrimaryItem consumes it the
     * next time the person tab becomes primary.
     */
    private boolean pendingRefresh;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_main_layout;
    }

    @Override
    public void onClick(View v) {
        // viewPager is null until setupView runs, so earlier clicks are ignored.
        if (viewPager != null) {
            // The old index is kept so a tap on the already-selected tab skips setCurrentItem.
            previousIndex = currentIndex;
            switch (v.getId()) {
                case R.id.indicator_one:
                    currentIndex = 0;
                    break;
                case R.id.indicator_middle:
                    currentIndex = 2;
                    break;
                case R.id.indicator_two:
                    currentIndex = 1;
                    break;
                case R.id.indicator_three:
                    currentIndex = 3;
                    break;
                case R.id.indicator_four:
                    currentIndex = 4;
                    break;
                default:
                    break;
            }
            if (previousIndex != currentIndex) {
                // With smoothScroll false the pager jumps straight to the page, e.g. from 0 to 4,
                // without animating through the pages in between.
                viewPager.setCurrentItem(currentIndex, false);
            }
        }
    }

    @Override
    protected void setupView() {
        instance = this;
        // The three local receivers are registered before any view is set up.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(systemMessageReceiver, new IntentFilter("intent.action.receive.new.system.message"));
        broadcastManager.registerReceiver(dynamicMessageReceiver, new IntentFilter("intent.action.receive.new.dynamic.message"));
        broadcastManager.registerReceiver(questionPassReceiver, new IntentFilter("intent.action.receive.new.question_pass"));
        viewPager = (IndexViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages alive on each side of the current one. From position 0, pages 1
        // to 3 stay alive and page 4 is destroyed; from position 2, all five stay alive.
        viewPager.setOffscreenPageLimit(3);
        indicatorLayout = (RadioGroup) findViewById(R.id.indicator_layout);
        initIndicators();

        // The numeric type is turned into a string so it can be compared with "2" here and in
        // requestLoginRaffle.
        userType = String.valueOf(AccountManager.getCurrentUser().type);
        // User type "2" sees only the person tab (index 4): the tab bar is hidden and swiping is
        // turned off.
        if (TextUtils.equals("2", userType)) {
            indicatorGroup = (LinearLayout) findViewById(R.id.indicator_group);
            indicatorGroup.setVisibility(View.GONE);
            viewPager.setCanScroll(false);
            currentIndex = 4;
        }

        // Must run after the type check above, because the pager opens at currentIndex.
        setupPager();
        if (AccountManager.isLoggedIn()) {
            // Type 1 users go through the server raffle check, which can fall back to the notice
            // dialog. Other logged-in users see the notice dialog directly when an image URL is
            // stored, except type "2" users.
            if (AccountManager.getCurrentUser().type == 1) {
                requestLoginRaffle();
            } else {
                // The empty default means that, with no stored URL, no notice dialog is shown.
                String url = PrefsUtil.getString2(ChunyuApp.instance, "key_pref_activity_img", "");
                if (this != null && !isFinishing() && !TextUtils.isEmpty(url) && !TextUtils.equals("2", userType)) {
                    new ActivityNoticeDialog(url, this, new ActivityNoticeDialog.ActivityNoticeListener() {

                        @Override
                        public void onClick() {
                            startActivity(new Intent(MainActivity.this, JoinNewActivity.class));
                        }
                    }).show();
                }
            }
        }
        // Any exception from registering is swallowed, so setupView continues with the store list
        // and the update check.
        try {
            IntentFilter myPointFilter = new IntentFilter();
            myPointFilter.addAction("intent.action.receive.new.my.point");
            registerReceiver(myPointReceiver, myPointFilter);
        } catch (Exception e) {
        }
        loadStoreList();
        UpdateChecker.check(this, true);
    }

    /**
     * Binds the five radio buttons to page positions, sends their clicks to onClick and puts each
     * tab icon on top.
     */
    private void initIndicators() {
        indicators = new RadioButton[5];
        indicators[0] = (RadioButton) findViewById(R.id.indicator_one);
        indicators[1] = (RadioButton) findViewById(R.id.indicator_two);
        indicators[2] = (RadioButton) findViewById(R.id.indicator_middle);
        indicators[3] = (RadioButton) findViewById(R.id.indicator_three);
        indicators[4] = (RadioButton) findViewById(R.id.indicator_four);
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setOnClickListener(this);
            // The second argument of setCompoundDrawables is the top drawable, so each icon sits
            // above its label.
            indicators[i].setCompoundDrawables(null, tabIcons[i], null, null);
        }
        // Runs before type "2" users get index 4, so it always checks index 0; their bar is hidden.
        indicators[currentIndex].setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The catch also covers unregisterReceiver throwing for a receiver that is not registered,
        // e.g. when registration failed in setupView.
        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(systemMessageReceiver);
            broadcastManager.unregisterReceiver(dynamicMessageReceiver);
            broadcastManager.unregisterReceiver(questionPassReceiver);
            unregisterReceiver(myPointReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses an action by resultCode alone, ignoring requestCode, and acts only when the fragment
     * of the matching type is current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10086 refreshes the person tab's user info.
        if (resultCode == 10086) {
            if (currentFragment != null && currentFragment instanceof PersonFragment) {
                ((PersonFragment) currentFragment).updateUserInfo();
            }
        } else if (resultCode == 1) {
            if (currentFragment != null && currentFragment instanceof HomeForumFragment) {
                ((HomeForumFragment) currentFragment).refresh3();
            }
            if (currentFragment != null && currentFragment instanceof CommunityFragment) {
                currentFragment.onActivityResult(102, resultCode, data);
            }
            if (currentFragment != null && currentFragment instanceof EventFragment) {
                currentFragment.onActivityResult(102, resultCode, data);
            }
        } else if (resultCode == 4) {
            if (currentFragment != null && currentFragment instanceof PersonFragment) {
                ((PersonFragment) currentFragment).loadUserInfo();
            }
        }
    }

    public void setupPager() {
        // FragmentPagerAdapter looks up an existing fragment for a position before calling
        // getItem. Because destroyItem below removes fragments, a destroyed position gets a new
        // instance the next time it is shown.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Position 0 gets its own title; every other position shares the second one.
                return position == 0 ? "专业美女" : "我的";
            }

            @Override
            public Fragment getItem(int position) {
                BaseFragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = HomeForumFragment.newInstance();
                        break;
                    case 1:
                        fragment = CommunityFragment.newInstance();
                        break;
                    case 2:
                        fragment = EventFragment.newInstance();
                        break;
                    case 3:
                        fragment = ExpertFragment.newInstance();
                        break;
                    case 4:
                        fragment = PersonFragment.newInstance();
                        break;
                    default:
                        // Not reached, because getCount returns 5.
                        fragment = null;
                        break;
                }
                return fragment;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (object != null) {
                    if (previousIndex == position && mFragment != null) {
                        return;
                    }
                    previousIndex = position;
                    currentFragment = (Fragment) object;
                    // A one-shot per-user flag: it is cleared before updateUserInfo, so only the
                    // first showing of the person tab after it is set refreshes the info.
                    boolean hasHeadUrl = PrefsUtil.getBoolean2(ChunyuApp.instance, AccountManager.getUserId() + "key_pref_is_upload_head", false);
                    if (currentFragment != null && currentFragment instanceof PersonFragment) {
                        if (hasHeadUrl) {
                            PrefsUtil.putBoolean2(ChunyuApp.instance, AccountManager.getUserId() + "key_pref_is_upload_head", false);
                            ((PersonFragment) currentFragment).updateUserInfo();
                        }
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            ((PersonFragment) currentFragment).showSettingDot();
                        }
                    }
                    // Each time the community tab becomes primary, it is given the stored count
                    // and avatar for a logged-in user.
                    if (currentFragment != null && currentFragment instanceof CommunityFragment) {
                        if (!TextUtils.isEmpty(AccountManager.getUserId())) {
                            int count = PrefsUtil.getInt2(MainActivity.this, AccountManager.getUserId() + "my_dynamic_message", 0);
                            String headUrl = PrefsUtil.getString2(MainActivity.this, AccountManager.getUserId() + "my_dynamic_message_head", "");
                            ((CommunityFragment) currentFragment).refreshDynamicList(count, headUrl);
                        }
                    }
                    // previousIndex was just set to position, so this checks whether page 2 is now
                    // primary.
                    if (previousIndex == 2) {
                        // Example: entering page 2 with a user id sets eventLoaded and refreshes;
                        // moving to page 3 clears it; coming back to page 2 refreshes again.
                        if (!eventLoaded && !TextUtils.isEmpty(AccountManager.getUserId()) && currentFragment != null && currentFragment instanceof EventFragment) {
                            eventLoaded = true;
                            ((EventFragment) currentFragment).refreshCurrentAnswer();
                        }
                    } else {
                        eventLoaded = false;
                    }

                    if (currentFragment != null) {
                    }
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // After the superclass detaches the fragment, it is also removed from the manager.
                // commitAllowingStateLoss keeps this from throwing after the activity state has
                // been saved.
                getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                try {
                    // Clears the fragment's mParentFragment field by reflection; a missing field
                    // or an access error is ignored.
                    Field field = Fragment.class.getDeclaredField("mParentFragment");
                    field.setAccessible(true);
                    field.set(object, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Opens at index 0, or at index 4 for type "2" users.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Reads the user type fresh from AccountManager on each page change instead of
                // using the cached userType.
                if (!TextUtils.equals("2", String.valueOf(AccountManager.getCurrentUser().type))) {
                    currentIndex = arg0;
                    // Keeps the bottom tabs in step with swipes; type "2" users are skipped
                    // because their bar is hidden.
                    indicators[arg0].setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }

    /**
     * Starting at 0 means the first back press always shows the toast, since the current time is
     * far past 2000 ms.
     */
    private long lastBackPressTime = 0;
    private CommonDialog questionPassDialog;

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {
        // Example: a press at t shows the toast; a second press at t+1500 ms finishes the
        // activity, while one at t+2500 ms shows the toast again and resets the time.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtils.showMessage(MainActivity.this, getString(R.string.press_again_exit));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private void requestLoginRaffle() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        // Sends the user's token and, depending on the raffle state in the reply, shows the
        // lottery dialog or the notice dialog.
        ActivityApi.request(this, "http://api.example/mei/api/v1/login_raffle/query_login_raffle", params, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject json, Map<String, String> params) {
                JSONObject jsonObject = json.optJSONObject("result");
                // The result code is compared as the string "0", ignoring case; any other code
                // shows the server's message as a toast.
                boolean success = "0".equalsIgnoreCase(jsonObject.optString("code"));
                if (success) {
                    JSONObject obj = json.optJSONObject("data");
                    if (obj != null) {
                        int isOpen = obj.optInt("switch");// 登录抽奖开关
                        int isDraw = obj.optInt("raffle");// 是否抽过奖
                        final int loginCount = obj.optInt("login_count");// 登录次数
                        // The two conditions do not cover every case. Switch 1 with raffle 0 shows
                        // the lottery; switch 0 or raffle 1 shows the notice; a pair such as
                        // switch 2 with raffle 0 shows neither.
                        if (isOpen == 1 && isDraw == 0) {
                            if (MainActivity.this != null && !isFinishing()) {
                                new LotteryDialog(loginCount, MainActivity.this, new LotteryDialog.OnLotteryClickListener() {
                                    @Override
                                    public void onLotteryClick() {
                                        // Type "1" opens the prize page for the login raffle; the
                                        // question-pass dialog uses type "3".
                                        startActivity(new Intent(MainActivity.this, PrizeWebViewActivity.class).putExtra("type", "1"));
                                    }
                                }).show();
                            }
                        }
                        if (isOpen == 0 || isDraw == 1) {
                            String url = PrefsUtil.getString2(ChunyuApp.instance, "key_pref_activity_img", "");
                            if (MainActivity.this != null && !isFinishing()) {
                                // An empty stored URL, or a type "2" user, means no notice dialog.
                                if (!TextUtils.isEmpty(url) && !TextUtils.equals("2", userType)) {
                                    new ActivityNoticeDialog(url, MainActivity.this, new ActivityNoticeDialog.ActivityNoticeListener() {
                                        @Override
                                        public void onClick() {
                                            startActivity(new Intent(MainActivity.this, JoinNewActivity.class));
                                        }
                                    }).show();
                                }
                            }
                        }
                    }
                } else {
                    String msg = jsonObject.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, msg);
                }
            }

            @Override
            public void onError(String errorDes) {
            }
        }, false);
    }

    /**
     * 请求商铺列表
     */
    private void loadStoreList() {
        HashMap<String, String> params = new HashMap<String, String>();
        PrefsUtil.getString2(this, "pref_store_timestamp", "1466649098628");
        // Sends an empty parameter map; the reply's data array is flattened into one row per
        // store.
        ActivityApi.request(this, "http://api.example/mei/api/v1/activity/activity_store", params, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json, Map<String, String> params) {
                        // Any exception while parsing, such as a city without store_list, skips
                        // straight to the catch, so none of the list is written.
                        try {
                            if (json.has("data")) {
                                JSONArray array = json.optJSONArray("data");
                                final int length = array.length();
                                List<ContentValues> list = new ArrayList<>();
                                // Example: two cities with three stores and one store give four
                                // rows, each carrying its city's id and name.
                                for (int i = 0; i < length; i++) {
                                    JSONObject city = array.getJSONObject(i);
                                    int id = city.optInt("id");
                                    String str = city.optString("name");
                                    JSONArray store_list = city.optJSONArray("store_list");
                                    for (int m = 0; m < store_list.length(); m++) {
                                        JSONObject store = store_list.getJSONObject(m);
                                        String store_id = store.optString("store_id");
                                        String store_name = store.optString("name");
                                        int is_course = store.optInt("is_course");
                                        ContentValues cv = new ContentValues();
                                        cv.put("city_id", id);
                                        cv.put("city", str);
                                        cv.put("store_id", store_id);
                                        cv.put("name", store_name);
                                        cv.put("is_course", is_course);
                                        list.add(cv);
                                    }
                                }
                                // An empty list skips the insert, leaving the table untouched.
                                if (list.size() != 0){
                                    ContentValues[] values = list.toArray(new ContentValues[list.size()]);
                                    if (values != null) {
                                        // All rows go through one bulkInsert call on the
                                        // application's content resolver into the store table.
                                        ChunyuApp.instance.getContentResolver().bulkInsert(
                                                ChunyuContract.StoreTable.contentUri, values);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorDes) {

                    }

                }, false);
    }
}
