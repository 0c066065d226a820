/*
 * Robolectric tests of a signed-in customer's person tab, run against the stub server: profile
 * entries, pushed messages reaching notifications and the inbox, deleting a message, dropping
 * pushes after logout, sending feedback and listing the user's own reviews, posts and questions.
 * setUp resets the server and signs out before each test. personTab reaches the tab, open follows
 * an entry into the activity it starts, and push delivers a system message and settles. Assertions
 * read the screen through AppHost and server rows through StubServer.store.
 */
package com.valrara.chunyu.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.ExpertDetailActivity;
import com.valrara.chunyu.activity.FeedbackActivity;
import com.valrara.chunyu.activity.HistoryRecordActivity;
import com.valrara.chunyu.activity.MyPublicActivity;
import com.valrara.chunyu.activity.SystemMessageActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.stub.StubServer;

import io.rong.imlib.ImCloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The person tab, the message inbox and notifications, feedback, my posts/questions/reviews. */
@RunWith(RobolectricTestRunner.class)
public class PersonTest {

    @Before
    public void setUp() {
        // Reloads the server's seed data and clears the user and request-time preferences, which
        // live in static fields and would otherwise carry over from an earlier test.
        AppHost.startServer();
        AccountManager.logout(RuntimeEnvironment.getApplication());
        // 提示音：默认通知铃声
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Clicks the fourth indicator of the main screen to switch to the person tab, then settles so
     * the tab's requests are answered before anything reads it.
     */
    static Activity personTab(String phone) {
        Activity main = HomeTest.main(phone, false);
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        return main;
    }

    /**
     * Clicks the entry, settles, then starts whatever activity the app asked for and returns the
     * topmost one not finishing, or from itself if nothing was started.
     */
    static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        AppHost.settle();
        return AppHost.follow(from);
    }

    @Test
    public void personTabShowsTheCustomer() {
        Activity main = personTab("13800000001");
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.contains("小美"));
        // The seeded user's avatar URL is checked on the current account, since the image itself
        // carries no text to read.
        assertEquals("http://api.example/mei/static/img/avatar_10001.png", AccountManager.getCurrentUser().headIcon);
        assertFalse(texts.contains("您还没有登录"));
        assertTrue(main.findViewById(R.id.ll_my_public).isShown());
        assertTrue(main.findViewById(R.id.ll_my_point).isShown());
        assertTrue(main.findViewById(R.id.ll_my_prize).isShown());
        assertTrue(AppHost.texts(main).contains("我的代金券"));
        assertFalse(main.findViewById(R.id.ll_invitation_code).isShown());
        // 新春活动开着，红包入口可见
        assertTrue(main.findViewById(R.id.main_charge_img).isShown());
    }

    /**
     * Writes message_type and title into extra, which is changed in place and returned, sends it
     * as a system message to userId, and settles so the app's handling and any notification
     * finish.
     */
    static JSONObject push(String userId, int type, String title, JSONObject extra) throws Exception {
        extra.put("message_type", type).put("title", title);
        ImCloud.sendSystemMessage(userId, title, extra.toString());
        AppHost.settle();
        return extra;
    }

    @Test
    public void pushMessagesFillTheInboxAndOpenTheirTargets() throws Exception {
        Activity main = personTab("13800000001");
        // 应用在后台时才发通知
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                main.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        push("10001", 16, "专家李静回复了您的提问", new JSONObject().put("topic", new JSONObject().put("expertId", 1)));
        // The saved intent inside notification 1's content intent names the activity and extras a
        // tap would open; here it is the expert detail for expert 1.
        Intent expert = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(ExpertDetailActivity.class.getName(), expert.getComponent().getClassName());
        assertEquals("1", expert.getStringExtra("expert_id"));
        // 同一目标的新通知带它自己的 id
        push("10001", 11, "有人评论了您的吐槽", new JSONObject().put("topic_id", 7));
        push("10001", 10, "李医生评论了您的动态", new JSONObject().put("topic_id", 1));
        // After the topic 7 and topic 1 pushes, notification 1 points at the post with shareId
        // "1".
        Notification latest = shadowOf(notifications).getNotification(1);
        assertEquals("1", shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("shareId"));
        // The unread dot on the tab shows once messages have arrived.
        assertTrue(main.findViewById(R.id.setting_dot_new).isShown());

        Activity inbox = open(main, R.id.ll_my_message);
        assertTrue(inbox instanceof SystemMessageActivity);
        List<String> rows = AppHost.texts(inbox);
        assertTrue(rows.contains("李医生评论了您的动态"));
        assertTrue(rows.contains("专家李静回复了您的提问"));
        ArticleTest.tap(inbox.getWindow().getDecorView(), "李医生评论了您的动态");
        // The tapped row starts the post detail directly, so it is read from the inbox's shadow
        // instead of through follow.
        Intent post = shadowOf(inbox).getNextStartedActivity();
        assertEquals(DynamicDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("1", post.getStringExtra("shareId"));
    }

    @Test
    public void aSystemMessageWithoutExtraReachesTheInbox() {
        Activity main = personTab("13800000001");
        // A null extra string must still leave the message stored and listed.
        ImCloud.sendSystemMessage("10001", "春季护肤讲座本周六开讲", null);
        AppHost.settle();
        assertTrue(AppHost.texts(open(main, R.id.ll_my_message)).contains("春季护肤讲座本周六开讲"));
    }

    @Test
    public void longPressDeletesAMessage() throws Exception {
        Activity main = personTab("13800000001");
        push("10001", 2, "系统维护通知", new JSONObject());
        Activity inbox = open(main, R.id.ll_my_message);
        // find returns the view holding the title text; climbing its parents reaches the row that
        // takes long clicks.
        android.view.View row = AppHost.find(inbox.getWindow().getDecorView(), 0, "系统维护通知");
        while (!row.isLongClickable()) {
            row = (android.view.View) row.getParent();
        }
        row.performLongClick();
        AppHost.settle();
        assertTrue(AppHost.dialogTexts().contains("是否删除这条消息？"));
        // Confirming removes the row, and with no messages left the empty-list text shows.
        ArticleTest.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        List<String> rows = AppHost.texts(inbox);
        assertFalse(rows.contains("系统维护通知"));
        assertTrue(rows.contains("暂无消息"));
    }

    @Test
    public void messagesWithoutLoginAreIgnored() throws Exception {
        Activity main = personTab("13800000001");
        // Logging out after reaching the tab means the push arrives with no current user.
        AccountManager.logout(main);
        push("10001", 10, "李医生评论了您的动态", new JSONObject().put("topic_id", 1));
        // Queries the message table through the content provider; zero rows shows nothing was
        // stored.
        android.database.Cursor c = main.getContentResolver().query(
                com.valrara.chunyu.provider.ChunyuContract.MessageNotifyTable.contentUri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void sendFeedbackAndReadTheAnswers() {
        // The watcher is registered before the app starts so the list-feedback request is
        // captured; the list is passed as the failure message to show every finished URL.
        List<String> requests = AppHost.watchRequests();
        Activity main = personTab("13800000001");
        Activity history = open(main, R.id.ll_my_question);
        assertTrue(history instanceof HistoryRecordActivity);
        assertTrue(requests.toString(), requests.contains("https://api.example/mei/api/v1/feedback/list_feedback"));
        List<String> answers = AppHost.texts(history);
        assertTrue(answers.contains("希望能增加夜间模式，晚上看文章太亮了。"));
        assertTrue(answers.contains("感谢您的建议，夜间模式已经在开发计划中，敬请期待。"));
        shadowOf(history).clickMenuItem(R.id.action_right);
        Activity feedback = AppHost.follow(history);
        assertTrue(feedback instanceof FeedbackActivity);
        EditText input = (EditText) feedback.findViewById(R.id.feedback_edit);
        // "  好  " trims to one character, under the five-character minimum, so the toast appears
        // and the feedbacks table keeps its two seeded rows.
        input.setText("  好  ");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        AppHost.settle();
        assertEquals("请输入您的意见！至少五个字！", AppHost.toast());
        assertEquals(2, StubServer.store().table("feedbacks").size());
        // Builds 201 copies of one character by replacing the NULs of a new 201-char array; at
        // this length submit is disabled and the counter reads 201.
        input.setText(new String(new char[201]).replace('\0', '长'));
        assertFalse(feedback.findViewById(R.id.feedback_submit_button).isEnabled());
        assertEquals("201", ((android.widget.TextView) feedback.findViewById(R.id.feedback_edit_number)).getText().toString());
        // Ten characters pass the check, so the server stores a third row and the screen finishes.
        input.setText("希望能按门店筛选活动");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        AppHost.settle();
        assertEquals("提交成功", AppHost.toast());
        assertTrue(feedback.isFinishing());
        assertEquals(3, StubServer.store().table("feedbacks").size());
        // Hands a cancelled result for the feedback screen back to the history; after settling,
        // the new entry is still expected in its list.
        shadowOf(history).receiveResult(new Intent(history, FeedbackActivity.class), Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertTrue(AppHost.texts(history).contains("希望能按门店筛选活动"));
    }

    @Test
    public void myPostsQuestionsAndCourseReviews() throws Exception {
        // A course review by user 10001 is added before the app loads; content is itself a JSON
        // string whose text field is what the first tab shows.
        JSONObject review = new JSONObject().put("id", 1).put("user_id", 10001).put("course_id", 301)
                .put("group_id", 1).put("status", 0).put("content", "{\"text\":\"老师讲得很细致，收获很多\"}")
                .put("created_at", System.currentTimeMillis());
        StubServer.store().table("course_replies").add(review);
        Activity main = personTab("13800000001");
        Activity mine = open(main, R.id.ll_my_public);
        assertTrue(mine instanceof MyPublicActivity);
        assertTrue(AppHost.texts(mine).contains("老师讲得很细致，收获很多"));
        // The second tab lists the user's own posts; the name of another author in the seed must
        // not appear.
        mine.findViewById(R.id.radio_two).performClick();
        AppHost.settle();
        List<String> posts = AppHost.texts(mine);
        assertTrue(posts.contains("晒一下这个冬天的护肤心得：早晚两次保湿，每周两次补水面膜，坚持一个月皮肤状态明显变好了，大家也来分享吧！"));
        assertFalse(posts.contains("李医生"));
        mine.findViewById(R.id.radio_three).performClick();
        AppHost.settle();
        List<String> questions = AppHost.texts(mine);
        assertTrue(questions.contains("敏感肌可以用含果酸的护肤品吗？"));
        // The third tab lists the user's questions, and one still under review shows "审核中...".
        assertTrue(questions.contains("审核中..."));
    }
}
