/*
 * Robolectric tests for the events tab: the live list with its like toggle and room entry, the
 * quiz page, and a full live quiz driven by QuizApi pushes and settlement on the stub server.
 * openEvents signs in, starts the app through AppHost.start and switches to the middle tab.
 * openQuiz builds on it to reach the quiz activity, and LiveRoomTest reuses openEvents, row and
 * toast. Quiz steps arrive asynchronously, so tests idle the main looper, or settle in short
 * bounded loops, until the expected text appears.
 */
package com.valrara.chunyu.live;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.AnswerActivity;
import com.valrara.chunyu.activity.UpgradeVipActivity;
import com.valrara.chunyu.activity.VoiceLiveActivity;
import com.valrara.chunyu.activity.WebViewActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.QuizApi;
import com.valrara.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events tab: its two pages, the live list with likes, and the live quiz. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /** Signs the seed user in, starts the app as the launcher does and opens the events tab. */
    static Activity openEvents(String phone) {
        // This path starts the app as the launcher does instead of through AppHost.launch, so a
        // fresh server and a sign-in are set up here rather than in a setUp method.
        AppHost.startServer();
        AppHost.signIn(phone, "123456", false);
        // The first-run preference is set to false before start, so the launch is treated as a
        // repeat run.
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // 列表的请求时间缓存在静态的 SharedPreferences 里，会从上一个测试带过来
        PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Activity main = AppHost.start();
        main.findViewById(R.id.indicator_middle).performClick();
        AppHost.settle();
        return main;
    }

    /** The list row (the RecyclerView's child) holding the view. */
    static View row(View inRow) {
        View v = inRow;
        // Climbs until the parent is the RecyclerView, so the argument must sit inside a row of
        // one.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The text of the app's latest toast (ToastUtils shows it in its own layout). */
    static String toast() {
        // Idling the main looper first lets a toast posted by pending work appear before it is
        // read. The result is null when no toast was shown.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.ToastText)).getText().toString();
    }

    /** Opens the quiz from the events tab's 美女答题 page. */
    static Activity openQuiz() {
        Activity main = openEvents("13800000001");
        // The quiz page sits behind the right-hand radio button with that label, which find
        // locates by id and text.
        AppHost.find(main.getWindow().getDecorView(), R.id.radio_right, "美女答题").performClick();
        AppHost.settle();
        // The start button on the quiz page opens the quiz activity, which follow returns.
        main.findViewById(R.id.answer_entry_start).performClick();
        return AppHost.follow(main);
    }

    @Test
    public void eventsTabShowsLivesAndQuizPages() {
        Activity main = openEvents("13800000001");
        assertTrue(AppHost.texts(main).contains("冬季护肤直播答疑"));
        AppHost.find(main.getWindow().getDecorView(), R.id.radio_right, "美女答题").performClick();
        AppHost.settle();
        // Before any quiz has been played, the bonus reads 0 and the rules entry is shown.
        assertTrue(AppHost.texts(main).contains("我的奖金：0元"));
        assertTrue(AppHost.texts(main).contains("活动规则"));
    }

    @Test
    public void likeALiveAndOpenItsRoom() throws Exception {
        Activity main = openEvents("13800000001");
        // The first tap likes live 601 and raises its count to 37 on the server and on screen. The
        // second tap unlikes it with a toast and brings both back to 36.
        main.findViewById(R.id.voice_live_like_layout).performClick();
        AppHost.settle();
        assertEquals(37, StubServer.store().find("lives", 601).getInt("like_num"));
        assertEquals("37", ((TextView) main.findViewById(R.id.voice_live_like_number)).getText().toString());
        main.findViewById(R.id.voice_live_like_layout).performClick();
        AppHost.settle();
        assertEquals("取消点赞", AppHost.toast());
        assertEquals(36, StubServer.store().find("lives", 601).getInt("like_num"));
        assertEquals("36", ((TextView) main.findViewById(R.id.voice_live_like_number)).getText().toString());
        // Clicking the row that holds the title opens VoiceLiveActivity with room_id 601 as an int
        // extra.
        row(main.findViewById(R.id.voice_live_title)).performClick();
        Activity room = AppHost.follow(main);
        assertTrue(room instanceof VoiceLiveActivity);
        assertEquals(601, room.getIntent().getIntExtra("room_id", 0));
    }

    @Test
    public void playTheQuizAndWinAShare() throws Exception {
        Activity quiz = openQuiz();
        assertTrue(quiz instanceof AnswerActivity);
        assertTrue(AppHost.texts(quiz).contains("活动即将开始"));
        // Pushing event 501's next question shows question 1. Choosing the second option must let
        // the quiz move on to question 2.
        QuizApi.pushNextQuestion(501);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.texts(quiz).toString(), AppHost.texts(quiz).contains("1. 以下哪种成分主要起保湿作用？"));
        quiz.findViewById(R.id.answer_question_layout_2).performClick();
        // At most four settles wait for question 2. The loop stops as soon as it shows, and the
        // later assertion catches a stall.
        for (int i = 0; i < 4 && !AppHost.texts(quiz).contains("2. 防晒霜的 SPF 值表示对哪种紫外线的防护？"); i++) {
            AppHost.settle();
        }
        // The first option answers question 2. Two correct answers end the quiz with the
        // perfect-answer text.
        quiz.findViewById(R.id.answer_question_layout_1).performClick();
        for (int i = 0; i < 4 && !AppHost.texts(quiz).contains("恭喜您完美答题"); i++) {
            AppHost.settle();
        }
        assertTrue(AppHost.texts(quiz).contains("恭喜您完美答题"));
        // Settling event 501 reports one winner, and that winner's answer record holds delta
        // 1000.00.
        assertEquals(1, QuizApi.settle(501));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject record = StubServer.store().table("answer_records").get(0);
        assertEquals("1000.00", record.getString("delta"));
        // The title bar's right button opens WebViewActivity.
        quiz.findViewById(R.id.activity_right_title).performClick();
        assertTrue(AppHost.follow(quiz) instanceof WebViewActivity);
    }

    @Test
    public void aWrongAnswerIsOutAndOffersAFreeAnswer() throws Exception {
        Activity quiz = openQuiz();
        QuizApi.pushNextQuestion(501);
        shadowOf(Looper.getMainLooper()).idle();
        // The first option is wrong for question 1. The player is out: the wrong-answer text shows
        // and the only player row gets state 3.
        quiz.findViewById(R.id.answer_question_layout_1).performClick();
        for (int i = 0; i < 4 && !AppHost.texts(quiz).contains("很遗憾，您答错啦！"); i++) {
            AppHost.settle();
        }
        assertTrue(AppHost.texts(quiz).contains("很遗憾，您答错啦！"));
        assertEquals(3, StubServer.store().table("answer_players").get(0).getInt("state"));
        // Tapping the status text leads to UpgradeVipActivity, the free-answer offer.
        quiz.findViewById(R.id.answer_status_text).performClick();
        assertTrue(AppHost.follow(quiz) instanceof UpgradeVipActivity);
        // 出局的人收不到下一题
        QuizApi.pushNextQuestion(501);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppHost.texts(quiz).contains("2. 防晒霜的 SPF 值表示对哪种紫外线的防护？"));
    }

    @Test
    public void anUnansweredQuestionTimesOut() throws Exception {
        Activity quiz = openQuiz();
        // 第二题的正确答案换到第二项，与第一题答对时所选的位置相同
        JSONArray answers = StubServer.store().find("answer_events", 501).getJSONArray("questions")
                .getJSONObject(1).getJSONArray("answer_list");
        // Question 2's right answer is moved into the place already chosen for question 1. A
        // carried-over choice could then only be right, so a wrong-answer text must come from the
        // timeout.
        Object first = answers.get(0);
        answers.put(0, answers.get(1)).put(1, first);
        QuizApi.pushNextQuestion(501);
        shadowOf(Looper.getMainLooper()).idle();
        quiz.findViewById(R.id.answer_question_layout_2).performClick();
        // Six settles, two more than elsewhere, give the question timer room to run out.
        for (int i = 0; i < 6 && !AppHost.texts(quiz).contains("很遗憾，您答错啦！"); i++) {
            AppHost.settle();
        }
        assertTrue(AppHost.texts(quiz).contains("很遗憾，您答错啦！"));
    }

    @Test
    public void noQuizWhenTheEventIsSettled() {
        Activity main = openEvents("13800000001");
        // Settling event 501 before the quiz opens leaves nothing to join: the page shows the
        // next-time text and no player row is created.
        QuizApi.settle(501);
        AppHost.find(main.getWindow().getDecorView(), R.id.radio_right, "美女答题").performClick();
        AppHost.settle();
        main.findViewById(R.id.answer_entry_start).performClick();
        Activity quiz = AppHost.follow(main);
        assertTrue(AppHost.texts(quiz).contains("敬请期待，下期更精彩!"));
        assertEquals(0, StubServer.store().table("answer_players").size());
    }
}
