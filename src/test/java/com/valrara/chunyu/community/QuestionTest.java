/*
 * Covers community questions: listing them, asking one (with or without the raffle prompt),
 * searching, answering, rating an answer and sub-replies with quotes. Each test opens the
 * community tab's questions page through questions. It drives PublicQuestionActivity with write,
 * which fills et_main and taps 发布, with no confirm dialog. Screens that finish are not returned to
 * their caller automatically under Robolectric, so back passes the finished screen's result to the
 * earlier screen by hand. shown, a search by id among visible views, is also used by ExpertTest.
 */
package com.valrara.chunyu.community;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.activity.ReplyListActivity;
import com.valrara.chunyu.activity.SearchQuestionActivity;
import com.valrara.chunyu.widget.RatingBar;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.valrara.chunyu.community.CommunityTest.last;
import static com.valrara.chunyu.community.CommunityTest.mainTab;
import static com.valrara.chunyu.community.CommunityTest.send;
import static com.valrara.chunyu.community.CommunityTest.shows;
import static com.valrara.chunyu.community.CommunityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Community questions - list, ask, search, answer, rate an answer, sub-replies and quotes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class QuestionTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        CommunityTest.forgetLastRun();
    }

    static Activity questions(String phone) {
        Activity main = mainTab(phone, R.id.indicator_two);
        // radio_middle switches the community tab to its questions page.
        main.findViewById(R.id.radio_middle).performClick();
        AppHost.settle();
        return main;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void back(Activity from, Activity to) {
        // The source screen must already be finishing. Its recorded result code and data are then
        // delivered to the target with the intent that started it, which is how Robolectric
        // matches the request.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppHost.settle();
    }

    static void write(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_main)).setText(text);
        tap(screen, "发布");
    }

    @Test
    public void listQuestionsAndAskOneWithTheRafflePrompt() throws Exception {
        Activity main = questions("13800000001");
        assertTrue(shows(main, "换季总是长痘"));
        Activity ask = tap(main, "去提问");
        assertTrue(ask instanceof PublicQuestionActivity);
        // With a raffle campaign in the store the prompt layout is shown, and the stored question
        // carries _raffle 1.
        assertTrue(ask.findViewById(R.id.layout_question_layout).isShown());
        write(ask, "冬天嘴唇干裂起皮怎么办呢？");
        assertEquals("发布成功", AppHost.toast());
        JSONObject topic = last(StubServer.store().table("topics"));
        // Channel 2 marks a community question.
        assertEquals(2, topic.getInt("channel"));
        assertEquals(1, topic.getInt("_raffle"));
        back(ask, main);
        assertTrue(shows(main, "冬天嘴唇干裂起皮怎么办呢"));
    }

    static Activity search(Activity screen, String keyword) {
        EditText box = (EditText) screen.findViewById(R.id.et_search);
        box.setText(keyword);
        // Search runs on the keyboard's search action, not a button, so the editor action is fired
        // directly on the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        return screen;
    }

    @Test
    public void shortQuestionRefusedAndNoRafflePromptWithoutACampaign() {
        // Emptying topic_raffles before the ask screen opens is what hides the prompt.
        StubServer.store().table("topic_raffles").clear();
        Activity ask = tap(questions("13800000001"), "去提问");
        assertFalse(ask.findViewById(R.id.layout_question_layout).isShown());
        int topics = StubServer.store().table("topics").size();
        // Five characters including the question mark, under the ten-character minimum for
        // questions.
        write(ask, "怎么保湿？");
        assertEquals("请输入文字，至少10个字！", AppHost.toast());
        assertEquals(topics, StubServer.store().table("topics").size());
        assertFalse(ask.isFinishing());
    }

    @Test
    public void searchFindsQuestionsOrOffersToAsk() {
        Activity main = questions("13800000006");
        // img_left on the questions page opens SearchQuestionActivity.
        shown(main.getWindow().getDecorView(), R.id.img_left).performClick();
        AppHost.settle();
        Activity search = AppHost.follow(main);
        assertTrue(search instanceof SearchQuestionActivity);
        search(search, "长痘");
        assertTrue(shows(search, "换季总是长痘"));
        assertTrue(tap(search, "换季总是长痘") instanceof QuestionDetailActivity);
        // With no match the screen offers 去提问 in a dialog, whose button opens the ask screen.
        search(search, "口红");
        assertTrue(AppHost.dialogTexts().contains("去提问"));
        CommunityTest.tapDialog("去提问");
        assertTrue(AppHost.follow(search) instanceof PublicQuestionActivity);
    }

    static final String ANSWER = "换季时护肤品要精简，只保留洁面、保湿和防晒三步，等皮肤稳定后再慢慢加回功效产品。";

    @Test
    public void readQuestionAndAnswerIt() {
        Activity main = questions("13800000007");
        Activity detail = tap(main, "换季总是长痘");
        assertTrue(detail instanceof QuestionDetailActivity);
        assertTrue(shows(detail, "换季长痘多和皮肤屏障受损"));
        Activity answer = tap(detail, "我来回答");
        assertTrue(answer instanceof PublicQuestionActivity);
        // Answers need at least 20 characters; this one has six.
        write(answer, "多喝水就好了");
        assertEquals("请输入文字，至少20个字！", AppHost.toast());
        write(answer, ANSWER);
        assertEquals("发布成功", AppHost.toast());
        back(answer, detail);
        assertTrue(shows(detail, ANSWER));
    }

    @Test
    public void onlyTheAskerRatesAnAnswer() throws Exception {
        // Signed in as the asker, 13800000001, the score layout is shown on the answer.
        Activity detail = tap(questions("13800000001"), "换季总是长痘");
        android.view.View score = shown(detail.getWindow().getDecorView(), R.id.reply_score_layout);
        score.performClick();
        RatingBar stars = (RatingBar) shown(detail.getWindow().getDecorView(), R.id.apply_use_rating_bar);
        // The star count is set on the custom RatingBar directly, then confirmed with
        // score_notice_ensure.
        stars.setStarMark(5);
        shown(detail.getWindow().getDecorView(), R.id.score_notice_ensure).performClick();
        AppHost.settle();
        assertEquals("评级成功!", AppHost.toast());
        // The rating lands on reply 1, and the score layout disappears once the answer is rated.
        assertEquals(5, StubServer.store().find("topic_replies", 1).getInt("rating"));
        assertTrue(shown(detail.getWindow().getDecorView(), R.id.reply_score_layout) == null);

        // Another account sees the answer but no score layout.
        detail = tap(questions("13800000006"), "换季总是长痘");
        assertTrue(shows(detail, "换季长痘多和皮肤屏障受损"));
        assertTrue(shown(detail.getWindow().getDecorView(), R.id.reply_score_layout) == null);
    }

    @Test
    public void subRepliesUnderAnAnswerAndQuoteOne() throws Exception {
        Activity detail = tap(questions("13800000003"), "换季总是长痘");
        // Tapping the answer's text opens its sub-reply list.
        Activity replies = tap(detail, "换季长痘多和皮肤屏障受损");
        assertTrue(replies instanceof ReplyListActivity);
        assertTrue(shows(replies, "谢谢医生，我先停掉去角质试试看"));
        tap(replies, "回复");
        send(replies, "不客气，两周后看看效果");
        assertEquals("评论成功", AppHost.toast());
        JSONObject reply = last(StubServer.store().table("topic_replies"));
        // The sub-reply keeps parent_id 1 for the answer and quote_id 3 for the reply tapped
        // before sending.
        assertEquals(1, reply.getLong("parent_id"));
        assertEquals(3, reply.getLong("quote_id"));
        assertTrue(shows(replies, "不客气，两周后看看效果"));
        // 发出后回复对象清空，接着写的是普通回复
        send(replies, "大家换季都要注意保湿");
        // The row has no quote_id key at all, rather than a null one.
        assertFalse(last(StubServer.store().table("topic_replies")).has("quote_id"));
    }

    /**
     * Depth-first search by id that returns the first visible view in child order, or null; tests
     * use null to prove a control is absent.
     */
    static android.view.View shown(android.view.View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
