/*
 * Robolectric tests that drive MainActivity against the stub server: tab paging, the page staff
 * open on, the login lottery dialog, the event notice shown when every lottery has closed, and the
 * home banners. Each test goes through main(), which signs in only when given a phone and then
 * launches the main screen. Results are read from views, from Robolectric's records of shown
 * dialogs and started intents, and from the app's content provider. setUp logs out first, so a
 * test that passes a null phone runs as a guest.
 */
package com.valrara.chunyu.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ArticleDetailActivity;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.JoinNewActivity;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.activity.WebViewActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.widget.ActivityNoticeDialog;
import com.valrara.chunyu.widget.LotteryDialog;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its tabs, the login lottery and event notice, the home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before every test. It starts the stub server and drops any account left signed in by an
     * earlier test, so each test chooses its identity only through main().
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        AccountManager.logout(RuntimeEnvironment.getApplication());
    }

    /** Signs in (when a phone is given) and opens the main screen. */
    static Activity main(String phone, boolean staff) {
        // A null phone skips sign-in and launches as a guest. Every caller uses the same password
        // and varies only the phone and the staff flag.
        if (phone != null) {
            AppHost.signIn(phone, "123456", staff);
        }
        // PersonTest and PointsTest also use main() as their entry point, so a change to its
        // sign-in steps changes those tests as well.
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void fiveTabsPageOnTap() {
        Activity main = main(null, false);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Indicators are listed in on-screen order, and page 0 is the starting page. Clicking the
        // i-th one must move the pager to page i + 1; for example, indicator_middle at index 1
        // leads to page 2.
        int[] tabs = {R.id.indicator_two, R.id.indicator_middle, R.id.indicator_three, R.id.indicator_four};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The pager is read only after settle(), so each assertion sees the page change that
            // the click caused.
            AppHost.settle();
            assertEquals(i + 1, pager.getCurrentItem());
        }
        // With no sign-in, the not-logged-in prompt must appear among the main screen's texts once
        // every tab has been visited.
        assertTrue(AppHost.texts(main).contains("您还没有登录"));
        // 门店列表预先存下
        android.database.Cursor c = main.getContentResolver().query(
                com.valrara.chunyu.provider.ChunyuContract.StoreTable.contentUri, null, null, null, null);
        // The provider must already hold three store rows after a guest launch, which ties this
        // test to the stub server's seed data.
        assertEquals(3, c.getCount());
        c.close();
    }

    @Test
    public void staffOpenOnThePersonTabWithoutTabBar() {
        // Signing in with the staff flag must open the main screen on page 4, the last page, with
        // the indicator group hidden so the tab bar is not shown.
        Activity main = main("A1001", true);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getCurrentItem());
        assertFalse(main.findViewById(R.id.indicator_group).isShown());
    }

    @Test
    public void loginLotteryLeadsToTheTurntable() {
        Activity main = main("13800000001", false);
        // The lottery dialog must be the latest dialog right after launch, with no tap needed. The
        // seed user's login is counted as the first one, which gives the text with a count of 1.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LotteryDialog);
        assertTrue(AppHost.dialogTexts().contains("您已累计登录1次，获得一次抽奖机会"));
        dialog.findViewById(R.id.dialog_lottery_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the PrizeWebViewActivity intent
        // with type "1" can be read only once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrizeWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("type"));
    }

    @Test
    public void closedLotteryShowsTheEventNotice() throws Exception {
        // Setting every login raffle's end time one second in the past closes them all. With no
        // open lottery, the notice dialog is the one expected.
        for (JSONObject campaign : StubServer.store().table("login_raffles")) {
            campaign.put("end_at", System.currentTimeMillis() - 1000);
        }
        // The notice image URL is stored in preferences before launch so the dialog already has it
        // when it is built.
        PrefsUtil.putString2(RuntimeEnvironment.getApplication(), "key_pref_activity_img",
                "http://api.example/mei/static/img/activity_notice.png");
        Activity main = main("13800000001", false);
        Dialog dialog = null;
        // Several dialogs may have been shown. The loop keeps the last one that is an
        // ActivityNoticeDialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof ActivityNoticeDialog ? shown : dialog;
        }
        // The close button must dismiss the dialog without starting any activity, so no started
        // intent is queued.
        dialog.findViewById(R.id.dialog_notice_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // The same dialog is shown again to test the second path: tapping the image dismisses it
        // and opens JoinNewActivity.
        dialog.show();
        dialog.findViewById(R.id.dialog_activity_img).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(JoinNewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsBannersArticlesAndEvent() {
        Activity main = main("13800000001", false);
        List<String> texts = AppHost.texts(main);
        // This line joins the store name and the event title, and shows that the home tab loaded
        // the event from the seed data.
        assertTrue(texts.contains("静安旗舰店 · 敏感肌护理沙龙"));
        // 横幅（两张，自动轮播）：点当前一张，滑到另一张再点；一张是网页，一张是帖子
        MyImageSwitcher banner = (MyImageSwitcher) main.findViewById(R.id.banner_image);
        java.util.Map<String, Intent> opened = new java.util.HashMap<String, Intent>();
        // There are two rounds. The first taps the current banner; the second swipes and then
        // taps. Intents are keyed by the started class, so the banners may come in either order,
        // as long as one opens WebViewActivity with the article url and the other opens
        // DynamicDetailActivity with shareId "1".
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                touch(banner, 300, 100);
            }
            // Down and up at the same x of 200 have no horizontal travel, so this is the tap.
            touch(banner, 200, 200);
            Intent next = shadowOf(main).getNextStartedActivity();
            opened.put(next.getComponent().getClassName(), next);
        }
        assertEquals("http://app.example/mei/static/article/1.html",
                opened.get(WebViewActivity.class.getName()).getStringExtra("url"));
        assertEquals("1", opened.get(DynamicDetailActivity.class.getName()).getStringExtra("shareId"));
    }

    /**
     * Sends ACTION_DOWN at downX and ACTION_UP at upX 50 ms later, both at y 50, directly to the
     * view's onTouchEvent. Equal x values make a tap; the banner test swipes with a 200 px drop,
     * from 300 to 100.
     */
    static void touch(View view, float downX, float upX) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 50, 0));
    }
}
