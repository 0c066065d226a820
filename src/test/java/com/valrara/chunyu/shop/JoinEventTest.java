/*
 * Robolectric tests cover the store-event flow: choosing a store, signing up for courses, checking
 * in with a QR code, the user's sign-ups, course reviews and the raffle. Each test starts from
 * openEvents, which signs in, opens the events screen from the home card and picks the first store
 * in the chooser dialog. Results are checked against the stub server's tables, through applyOf or
 * the table rows directly. Screens opened for a result, such as capture and review, have their
 * result handed back to the events activity by hand through shadowOf(...).receiveResult.
 */
package com.valrara.chunyu.shop;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.JoinInfoActivity;
import com.valrara.chunyu.activity.JoinNewActivity;
import com.valrara.chunyu.activity.JoinProcessActivity;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.activity.SalonDetailActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.zxing.activity.CaptureActivity;
import com.valrara.stub.EventApi;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store events: browsing and signing up, checking in by QR code, my sign-ups, reviews and the raffle. */
@RunWith(RobolectricTestRunner.class)
public class JoinEventTest {

    /** Signs the user in, starts the app, opens the events from the home card and picks the first store. */
    static Activity openEvents(String phone) {
        AppHost.startServer();
        AppHost.signIn(phone, "123456", false);
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // Signing in and the first-run preference come before start(), so the app opens straight
        // on the home screen as a signed-in user.
        Activity main = AppHost.start();
        main.findViewById(R.id.text_info_layout).performClick();
        Activity events = AppHost.follow(main);
        events.findViewById(R.id.text_choose_stores).performClick();
        AppHost.settle();
        // The store chooser is a dialog, so its list is reached through the latest dialog and not
        // through the activity's views.
        RecyclerView stores = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_store_right_recycle);
        // Picking the first row is what sets the store name shown on the events screen; later
        // tests expect it to be 静安旗舰店.
        stores.getChildAt(0).performClick();
        AppHost.settle();
        return events;
    }

    /** Taps the button of the course row. */
    static void tapCourse(Activity events, String course) {
        // The course row is found by its title, and its status button is tapped; that button
        // starts sign-up, check-in, review or the raffle depending on the row's state.
        ShopTest.row(events, course).findViewById(R.id.join_course_status).performClick();
        AppHost.settle();
    }

    /**
     * Scans the event_applies table and returns the first row matching both the user and the
     * course, or null when no row matches.
     */
    static JSONObject applyOf(long userId, long courseId) throws Exception {
        for (JSONObject apply : StubServer.store().table("event_applies")) {
            if (apply.getLong("user_id") == userId && apply.getLong("course_id") == courseId) {
                return apply;
            }
        }
        return null;
    }

    @Test
    public void aStoreWithoutCoursesCannotBeChosen() {
        Activity events = openEvents("13800000007");
        events.findViewById(R.id.text_choose_stores).performClick();
        AppHost.settle();
        AppHost.click(AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0, "西湖店"));
        // A store with no upcoming courses gives a toast and does not close the choice with a new
        // store.
        assertEquals("近期未开课门店无法选择", AppHost.toast());
        // The label still shows the store picked in openEvents, so the refused pick changed
        // nothing.
        assertEquals("静安旗舰店", ((android.widget.TextView) events.findViewById(R.id.text_choose_stores)).getText().toString());
    }

    @Test
    public void signUpForACourseWithNameAndPicture() throws Exception {
        Activity events = openEvents("13800000007");
        assertTrue(events instanceof JoinNewActivity);
        assertTrue(AppHost.texts(events).contains("静安旗舰店"));
        tapCourse(events, "敏感肌护理沙龙");
        Activity info = AppHost.follow(events);
        assertTrue(info instanceof JoinInfoActivity);
        File picture = File.createTempFile("head", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // The file only needs to start with the JPEG marker bytes; its contents are never decoded
        // as an image here.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();
        info.findViewById(R.id.iv_header).performClick();
        // The tap on the header starts a picker; its result is sent back with a "path" extra
        // pointing at the temp file, as a real picker would.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("path", picture.getAbsolutePath()));
        AppHost.settle();
        ((EditText) info.findViewById(R.id.et_name)).setText("周小雨");
        info.findViewById(R.id.join_info_btn).performClick();
        AppHost.settle();
        // Submitting the form closes the info screen; the saved row is checked next.
        assertTrue(info.isFinishing());
        JSONObject apply = applyOf(10007, 301);
        assertEquals("周小雨", apply.getString("name"));
        // Only a non-empty head_img is asserted, which proves the picture was uploaded without
        // depending on the stored value.
        assertTrue(apply.getString("head_img").length() > 0);
    }

    @Test
    public void checkInByScanningTheCourseCode() throws Exception {
        Activity events = openEvents("13800000001");
        tapCourse(events, "新手化妆课");
        Activity capture = AppHost.follow(events);
        assertTrue(capture instanceof CaptureActivity);
        // The camera preview size has to match the width and height of the frame built by qrFrame,
        // which is 240 by 240.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        ((CaptureActivity) capture).onPreviewFrame(AppHost.qrFrame("http://api.example/mei/static/qr/index.html?code=QD302MKP", 240, 240), camera);
        // Sleeping in real time gives the decode, which runs off the main thread, time to post its
        // result before settle() drains the looper.
        Thread.sleep(500);
        AppHost.settle();
        assertTrue(capture.isFinishing());
        // The capture screen's result code and intent are handed to the events activity by hand,
        // which then sends the check-in.
        shadowOf(events).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppHost.settle();
        JSONObject apply = applyOf(10001, 302);
        // A sign_status of 1 marks the apply as checked in.
        assertEquals(1, apply.getInt("sign_status"));
    }

    @Test
    public void mySignUpsShowTheCourse() throws Exception {
        Activity events = openEvents("13800000001");
        tapCourse(events, "敏感肌护理沙龙");
        // Switches to the user's sign-ups tab, where the course just applied for should appear.
        events.findViewById(R.id.radio_two).performClick();
        AppHost.settle();
        View row = ShopTest.row(events, "敏感肌护理沙龙");
        // Both texts have to resolve to the same row, so the check-in button belongs to this
        // course's entry.
        assertTrue(ShopTest.row(events, "我要签到") == row);
        row.findViewById(R.id.join_course_status).performClick();
        AppHost.settle();
        assertEquals("课程还未开始", AppHost.toast());
    }

    /** Opens the reviews tab with an attended (signed-in) ended course of the user's. */
    static Activity openReviews() throws Exception {
        Activity events = openEvents("13800000001");
        // Adds, directly to the store, a checked-in apply for an ended course, so the reviews tab
        // has something the user can review without going through a real check-in.
        StubServer.store().table("event_applies").add(new JSONObject().put("id", StubServer.store().nextId("event_applies"))
                .put("user_id", 10001).put("course_id", 304).put("store_id", 201).put("sign_status", 1).put("sign_time", 1));
        events.findViewById(R.id.radio_three).performClick();
        AppHost.settle();
        return events;
    }

    /** Reviews the attended course from the reviews page; the server's review of it is approved or refused. */
    static JSONObject reviewCourse(Activity events, boolean approved, String reason) throws Exception {
        tapCourse(events, "秋冬补水沙龙");
        Activity review = AppHost.follow(events);
        ((EditText) review.findViewById(R.id.et_main)).setText("老师讲得很细致，补水方法很实用");
        // Sending is a menu item, so the shadow activity clicks it instead of a view.
        shadowOf(review).clickMenuItem(R.id.action_right);
        AppHost.settle();
        assertTrue(review.isFinishing());
        // Taking row 0 assumes the course_replies table is empty before this review, so the only
        // row is the one just written.
        JSONObject reply = StubServer.store().table("course_replies").get(0);
        // The server-side approval or refusal happens after the review is sent; the events screen
        // reloads when it gets the result below and then shows the new status.
        EventApi.reviewCourseReply(reply.getLong("id"), approved, reason);
        // No result intent is passed; only the result code matters for the reload.
        shadowOf(events).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), null);
        AppHost.settle();
        return reply;
    }

    @Test
    public void reviewAnAttendedCourseAndSeeWhyItWasRefused() throws Exception {
        Activity events = openReviews();
        reviewCourse(events, false, "点评与课程内容无关");
        // After a refusal, the course row's button reads 未通过, and tapping it opens the process
        // screen.
        tapCourse(events, "未通过");
        Activity process = AppHost.follow(events);
        assertTrue(process instanceof JoinProcessActivity);
        assertTrue(AppHost.texts(process).contains("点评与课程内容无关"));
        assertTrue(AppHost.texts(process).contains("老师讲得很细致，补水方法很实用"));
    }

    @Test
    public void anApprovedReviewLeadsToTheRaffle() throws Exception {
        Activity events = openReviews();
        JSONObject reply = reviewCourse(events, true, null);
        tapCourse(events, "去抽奖");
        Activity raffle = AppHost.follow(events);
        assertTrue(raffle instanceof PrizeWebViewActivity);
        // The raffle page URL ends with type=2 and the reply id, tying the draw to this approved
        // review.
        assertTrue(shadowOf((WebView) raffle.findViewById(R.id.webview)).getLastLoadedUrl()
                .endsWith("&type=2&reply_id=" + reply.getLong("id")));
    }

    @Test
    public void salonIntroductionAndItsReviewsFromTheBanner() throws Exception {
        Activity events = openEvents("13800000001");
        // The banner may open either group, so an approved (status 2) review is seeded for both
        // groups 1 and 2, each with text ending in its group number.
        for (int group = 1; group <= 2; group++) {
            StubServer.store().table("course_replies").add(new JSONObject().put("id", group).put("user_id", 10003)
                    .put("group_id", group).put("content", "{\"text\":\"讲解专业，收获很多" + group + "\"}").put("status", 2));
        }
        View banner = events.findViewById(R.id.banner_image);
        // A down and an up at the same point 50 ms apart make a tap that the banner handles as a
        // click.
        banner.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity salon = AppHost.follow(events);
        assertTrue(salon instanceof SalonDetailActivity);
        String group = salon.getIntent().getStringExtra("group_id");
        // The expected introduction is chosen from the group_id the salon screen actually
        // received, for example "1" expects 每月一期，专家现场答疑.
        String intro = "1".equals(group) ? "每月一期，专家现场答疑" : "从零开始学化妆";
        assertTrue(AppHost.texts(salon).toString(), AppHost.texts(salon).contains(intro));
        // Only the review seeded for the opened group is looked for, found by its text ending in
        // that group number.
        assertTrue(ShopTest.row(salon, "讲解专业，收获很多" + group) != null);
    }

    @Test
    public void scanningAnotherCoursesCodeIsRefused() throws Exception {
        Activity events = openEvents("13800000001");
        tapCourse(events, "新手化妆课");
        Activity capture = AppHost.follow(events);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        ((CaptureActivity) capture).onPreviewFrame(AppHost.qrFrame("http://api.example/mei/static/qr/index.html?code=QD301SKN", 240, 240), camera);
        Thread.sleep(500);
        AppHost.settle();
        shadowOf(events).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppHost.settle();
        // The refusal shows as a toast on the events screen after the capture result is handed
        // back.
        assertEquals("签到码与课程不符，请扫描本课程的签到二维码", AppHost.toast());
        // No apply row exists for this user and course afterwards, so nothing was recorded for the
        // wrong code.
        assertEquals(null, applyOf(10001, 302));
    }
}
