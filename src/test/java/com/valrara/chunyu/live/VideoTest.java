/*
 * Robolectric tests drive the app through its screens against the stub server and then check both
 * the views and the stub store's rows. mainScreen starts the server, optionally signs in, clears
 * cached preferences and returns the main activity; a guest gets there by skipping the login page.
 * openVideo builds on it to reach the video detail screen through the expert tab and a subject.
 * Because the store and preferences persist between tests, each test re-runs this setup from the
 * start.
 */
package com.valrara.chunyu.live;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.activity.SubjectDetailActivity;
import com.valrara.chunyu.activity.VideoDetailActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.widget.JCFullScreenActivity;
import com.valrara.chunyu.widget.JCVideoPlayer;
import com.valrara.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video grid, and watching a video from a subject: play, full screen, like, comment; a guest is sent to log in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VideoTest {

    /** Starts the app, signed in when a phone is given, and returns its main screen. */
    static Activity mainScreen(String phone) {
        // The stub server must be running before signing in or starting the app, because both talk
        // to it.
        AppHost.startServer();
        if (phone != null) {
            AppHost.signIn(phone, "123456", false);
        }
        // Marks the first run as done before the app starts, so start() does not open on a
        // first-run screen.
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // 列表的请求时间缓存在静态的 SharedPreferences 里，会从上一个测试带过来
        PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // The app has to start only after the preferences are written, or the stale values would
        // already have been read.
        Activity main = AppHost.start();
        if (phone == null) {
            // 登录页的“立即跳过”：不登录进入首页
            main.findViewById(R.id.text_left).performClick();
            // The skip click launches another activity; follow() returns that new screen, which
            // becomes the main screen.
            main = AppHost.follow(main);
        }
        return main;
    }

    /** Opens subject 801 from the expert tab, then its video row. */
    static Activity openVideo(String phone) {
        Activity main = mainScreen(phone);
        main.findViewById(R.id.indicator_three).performClick();
        // settle() is called after each click so the tab switch and its requests finish before the
        // next view lookup.
        AppHost.settle();
        AppHost.find(main.getWindow().getDecorView(), R.id.radio_right, "专题").performClick();
        AppHost.settle();
        // The subject title is found as text, and EventTest.row gives the clickable row that holds
        // it.
        EventTest.row(AppHost.find(main.getWindow().getDecorView(), 0, "冬季护肤专题")).performClick();
        // The assert guards the path: if the row opened anything other than the subject page, the
        // next lookup would fail less clearly.
        Activity subject = AppHost.follow(main);
        assertTrue(subject instanceof SubjectDetailActivity);
        EventTest.row(AppHost.find(subject.getWindow().getDecorView(), 0, "三分钟学会正确洁面")).performClick();
        return AppHost.follow(subject);
    }

    /** The events tab's 视频 page lists the videos that are not deleted; a tap opens one. */
    @Test
    public void videoGridOnTheEventsTabOpensAVideo() {
        Activity main = mainScreen(null);
        main.findViewById(R.id.indicator_middle).performClick();
        AppHost.settle();
        AppHost.find(main.getWindow().getDecorView(), R.id.radio_left, "视频").performClick();
        AppHost.settle();
        View root = main.getWindow().getDecorView();
        // find() returns null when no view shows the text, so this proves the deleted video is
        // left out of the grid.
        assertNull(AppHost.find(root, 0, "夜间修护小技巧"));
        AppHost.click(AppHost.find(root, 0, "三分钟学会正确洁面"));
        Activity video = AppHost.follow(main);
        assertTrue(video instanceof VideoDetailActivity);
        // The detail screen receives the video id as a string extra, so the grid passes "701" and
        // not a number.
        assertEquals("701", video.getIntent().getStringExtra("id"));
        assertTrue(AppHost.texts(video).contains("三分钟学会正确洁面"));
    }

    /**
     * A signed-in user plays the video, enters and leaves full screen, likes it once and posts a
     * comment that reaches both the store and the screen.
     */
    @Test
    public void watchLikeAndCommentAVideo() throws Exception {
        // Registers media info for this URL with ShadowMediaPlayer so the player can prepare; the
        // 180000 ms duration is what shows as 03:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://service.example/static/video/701.mp4"),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        Activity video = openVideo("13800000001");
        assertTrue(video instanceof VideoDetailActivity);
        assertTrue(AppHost.texts(video).contains("三分钟学会正确洁面"));
        ((JCVideoPlayer) video.findViewById(R.id.video_controller)).playButton.performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(video).contains("00:10/03:00"));
        AppHost.find(video.getWindow().getDecorView(), 0, "全屏").performClick();
        Activity full = AppHost.follow(video);
        assertTrue(full instanceof JCFullScreenActivity);
        assertTrue(AppHost.texts(full).contains("退出全屏"));
        // Backing out of full screen returns to the detail activity, which is the one used by the
        // rest of the test.
        full.onBackPressed();
        AppHost.settle();

        video.findViewById(R.id.toolbar_right_text).performClick();
        AppHost.settle();
        // The like is checked in the stub store row for video 701, not only on screen.
        assertEquals(211, StubServer.store().find("videos", 701).getInt("like_size"));

        ((EditText) video.findViewById(R.id.text_edit)).setText("学到了，明天就试试");
        video.findViewById(R.id.input_commit).performClick();
        AppHost.settle();
        // The guest test below shows the table left at 2 when no comment is posted, so 3 here
        // means exactly one new row.
        assertEquals(3, StubServer.store().table("video_comments").size());
        assertTrue(AppHost.texts(video).contains("学到了，明天就试试"));
    }

    @Test
    public void guestLikesOnceAndIsSentToLogInToComment() throws Exception {
        Activity video = openVideo(null);
        video.findViewById(R.id.toolbar_right_text).performClick();
        AppHost.settle();
        // The second tap checks that a guest's repeated like is not counted again; the count stays
        // the same as after one like.
        video.findViewById(R.id.toolbar_right_text).performClick();
        AppHost.settle();
        assertEquals(211, StubServer.store().find("videos", 701).getInt("like_size"));
        ((EditText) video.findViewById(R.id.text_edit)).setText("学到了，明天就试试");
        video.findViewById(R.id.input_commit).performClick();
        // Submitting as a guest does not post anything; it starts the splash activity with a
        // "login" extra set to true.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login", false));
        // The table is unchanged at 2, so the guest's text never reached the server.
        assertEquals(2, StubServer.store().table("video_comments").size());
    }
}
