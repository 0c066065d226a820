/*
 * Robolectric tests for points: the home card's level name and the points still needed, the points
 * screen with its history and tasks, the leaderboard, and the upload of stored crash logs at
 * startup. Tests sign in through HomeTest.main as the seed customer, who holds 320 points. They
 * then compare screen texts, a cached preference and the stub server's records.
 */
package com.valrara.chunyu.home;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.JoinRankingActivity;
import com.valrara.chunyu.activity.PointTaskActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The points card, points history and tasks, the leaderboard, crash logs uploaded once. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Starts the stub server and logs out, so each test signs in through HomeTest.main or stays a
     * guest.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        AccountManager.logout(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pointsCardHistoryAndTasks() {
        Activity main = HomeTest.main("13800000001", false);
        List<String> home = AppHost.texts(main);
        // 320 分：等级 2「仙子」（上限 1000），距「上神」还差 681
        assertTrue(home.contains("仙子"));
        // With 320 points and level 2 capped at 1000, the gap is 1000 - 320 + 1 = 681, so the next
        // level begins at 1001.
        assertTrue(home.contains("您还需681积分升级为上神"));
        // The current points are cached as a string under the user id followed by my_point; here
        // the key is 10001my_point and the value is "320".
        assertEquals("320", PrefsUtil.getString2(main, "10001my_point", ""));
        main.findViewById(R.id.point_detail_layout).performClick();
        Activity points = AppHost.follow(main);
        assertTrue(points instanceof PointTaskActivity);
        List<String> history = AppHost.texts(points);
        assertTrue(history.contains("当前积分：320"));
        assertTrue(history.contains("仙子"));
        // 新的在前，只有本人的明细
        assertTrue(history.indexOf("每日登录") < history.indexOf("发布动态"));
        assertTrue(history.contains("2025.12.04"));
        // Each history row shows its date and its point change.
        assertTrue(history.contains("+5积分"));
        assertFalse(history.contains("回答社区问题"));
        // tv_task switches the same activity to the task list. The history rows drop out, so the
        // date is gone and the daily-login task shows its reward.
        points.findViewById(R.id.tv_task).performClick();
        AppHost.settle();
        List<String> tasks = AppHost.texts(points);
        assertTrue(tasks.contains("每日登录"));
        assertTrue(tasks.contains("+10积分"));
        assertFalse(tasks.contains("2025.12.04"));
    }

    @Test
    public void topLevelShowsThePointsOnly() throws Exception {
        // At 100000 points the user is at the top level, so the card shows only the total instead
        // of a gap to a next level.
        StubServer.store().user("10001").put("acc_points", 100000);
        List<String> home = AppHost.texts(HomeTest.main("13800000001", false));
        assertTrue(home.contains("女皇"));
        assertTrue(home.contains("您的积分为100000"));
    }

    @Test
    public void guestsSeeNoPointsCard() {
        Activity guest = HomeTest.main(null, false);
        // A guest gets no points card and no points-detail label.
        assertFalse(guest.findViewById(R.id.main_point_layout).isShown());
        assertFalse(AppHost.texts(guest).contains("积分明细"));
    }

    @Test
    public void leaderboardFromTheHomeCard() {
        Activity main = HomeTest.main("13800000001", false);
        main.findViewById(R.id.my_rank_layout).performClick();
        Activity ranking = AppHost.follow(main);
        assertTrue(ranking instanceof JoinRankingActivity);
        // The leaderboard receives the user's points as an int extra named point.
        assertEquals(320, ranking.getIntent().getIntExtra("point", 0));
        List<String> rows = AppHost.texts(ranking);
        // The three seed users must appear in descending order of score, and both 1200 and 320
        // must appear as score labels.
        assertTrue(rows.indexOf("李医生") < rows.indexOf("赵医生"));
        assertTrue(rows.indexOf("赵医生") < rows.indexOf("小美"));
        assertTrue(rows.contains("1200 分"));
        assertTrue(rows.contains("320 分"));
        // 前三名是奖牌，第四名起显示名次
        assertTrue(rows.contains("4."));
        // A "4." rank label must appear but no "3." label, because the top three show medals. One
        // seed account must not be listed at all.
        assertFalse(rows.contains("3."));
        assertFalse(rows.contains("主播小雪"));
    }

    @Test
    public void crashLogsAreUploadedOnceThenCleared() {
        // A crash row is written straight into the provider before launch. The upload joins brand,
        // model, " version:" and the system version, which gives googlePixel version:15 here.
        ContentValues cv = new ContentValues();
        cv.put("version", "1.7.2");
        cv.put("system_version", "15");
        cv.put("system_model", "Pixel");
        cv.put("device_brand", "google");
        cv.put("list_ids", "100011700000000000");
        cv.put("stack_trace", "java.lang.IllegalStateException: boom");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChunyuContract.LocalExceptionTable.contentUri, cv);
        // Launching the main screen uploads pending crash logs. Exactly one report must arrive,
        // with the stack trace as error_msg.
        HomeTest.main(null, false);
        assertEquals(1, StubServer.store().errorReports.size());
        assertEquals("java.lang.IllegalStateException: boom", StubServer.store().errorReports.get(0).optString("error_msg"));
        assertEquals("googlePixel version:15", StubServer.store().errorReports.get(0).optString("device_type"));
        Cursor left = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ChunyuContract.LocalExceptionTable.contentUri, null, null, null, null);
        // The uploaded row is deleted locally, so a second launch finds nothing to send and the
        // report count stays at 1.
        assertEquals(0, left.getCount());
        left.close();
        HomeTest.main(null, false);
        assertEquals(1, StubServer.store().errorReports.size());
    }
}
