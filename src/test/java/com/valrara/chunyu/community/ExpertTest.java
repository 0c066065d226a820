/*
 * Covers the expert tab (indicator_three): the expert list, an expert's detail page and full bio,
 * asking an expert and the expert's answer, and the subject list with its articles and videos. It
 * reuses the community helpers: sign in and open a tab, tap by text, find views by id, write into
 * et_main. Several accounts meet in one test. 13800000007 asks, 13800000003 is the expert 李静 with
 * expert_id 10003, and 13800000006 is an expert who may neither ask nor answer a question
 * addressed to someone else. State passes between accounts only through the stub store.
 */
package com.valrara.chunyu.community;

import android.app.Activity;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrara.chunyu.activity.ArticleDetailActivity;
import com.valrara.chunyu.activity.ExpertDetailActivity;
import com.valrara.chunyu.activity.SubjectDetailActivity;
import com.valrara.chunyu.activity.VideoDetailActivity;
import com.valrara.chunyu.activity.ExpertDetailsActivity;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.valrara.chunyu.community.CommunityTest.last;
import static com.valrara.chunyu.community.CommunityTest.mainTab;
import static com.valrara.chunyu.community.CommunityTest.shows;
import static com.valrara.chunyu.community.CommunityTest.tap;
import static com.valrara.chunyu.community.QuestionTest.shown;
import static com.valrara.chunyu.community.QuestionTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Experts, asking an expert and the expert's answer, subjects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ExpertTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        CommunityTest.forgetLastRun();
    }

    @Test
    public void expertListDetailAndFullBio() {
        Activity main = mainTab("13800000001", R.id.indicator_three);
        assertTrue(shows(main, "赵敏"));
        Activity expert = tap(main, "李静");
        assertTrue(expert instanceof ExpertDetailActivity);
        assertTrue(shows(expert, "8年临床经验"));
        ViewGroup list = (ViewGroup) expert.findViewById(R.id.my_list);
        // The first item of the expert's list spans the list's full width.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
        assertTrue(shows(expert, "脸上总是泛红发痒"));
        assertTrue(shows(expert, "泛红发痒多为皮肤屏障受损"));
        // Looked up by id among shown views, since the same id may also sit in hidden layouts;
        // follow then picks up the bio screen the click started.
        shown(expert.getWindow().getDecorView(), R.id.text_expert_detail).performClick();
        Activity bio = AppHost.follow(expert);
        assertTrue(bio instanceof ExpertDetailsActivity);
        assertTrue(shows(bio, "毕业于医科大学皮肤病学专业"));
    }

    @Test
    public void askAnExpertAnonymouslyAndSeeTheAnswer() throws Exception {
        Activity main = mainTab("13800000007", R.id.indicator_three);
        shown(main.getWindow().getDecorView(), R.id.text_expert_question).performClick();
        Activity ask = AppHost.follow(main);
        assertTrue(ask instanceof PublicQuestionActivity);
        // The anonymity toggle; it shows up as hide_name 1 in the store and as 匿名 on the expert's
        // page.
        ask.findViewById(R.id.text_item_no_name).performClick();
        write(ask, "眼周长了脂肪粒怎么处理？");
        assertEquals("您已成功向专家提问", AppHost.toast());
        JSONObject question = last(StubServer.store().table("topics"));
        // Channel 3 marks an expert question, and expert_id 10003 ties it to 李静, whose account
        // answers it next.
        assertEquals(3, question.getInt("channel"));
        assertEquals(10003, question.getLong("expert_id"));
        assertEquals(1, question.getInt("hide_name"));

        // Signing in as 李静 in the same test; the question, stored as anonymous, is listed under
        // that name.
        Activity page = tap(mainTab("13800000003", R.id.indicator_three), "李静");
        assertTrue(shows(page, "眼周长了脂肪粒怎么处理"));
        assertTrue(shows(page, "匿名"));
        shown(page.getWindow().getDecorView(), R.id.tv_reply).performClick();
        Activity reply = AppHost.follow(page);
        assertTrue(reply instanceof PublicQuestionActivity);
        write(reply, "脂肪粒不要自己挤，可以到医院用针清除。");
        assertEquals("发布成功", AppHost.toast());

        // Back as the asker, the expert's answer now shows on the expert's page.
        page = tap(mainTab("13800000007", R.id.indicator_three), "李静");
        assertTrue(shows(page, "脂肪粒不要自己挤"));
    }

    @Test
    public void expertsDoNotAskAndOnlyTheAskedExpertAnswers() throws Exception {
        // An approved (status 1), non-anonymous question to expert 10003 is seeded, so 李静's page
        // has a question to reply to even for another account.
        StubServer.store().table("topics").add(new JSONObject().put("id", 99).put("user_id", 10001).put("channel", 3)
                .put("status", 1).put("expert_id", 10003).put("hide_name", 0).put("created_at", 1765000000000L)
                .put("content", "{\"text\":\"晒后皮肤发红要怎么修复？\"}"));
        Activity main = mainTab("13800000006", R.id.indicator_three);
        // No ask button for an expert account, and no 提问 text on the expert's page below.
        assertTrue(shown(main.getWindow().getDecorView(), R.id.text_expert_question) == null);
        Activity page = tap(main, "李静");
        assertFalse(shows(page, "提问"));
        int replies = StubServer.store().table("topic_replies").size();
        shown(page.getWindow().getDecorView(), R.id.tv_reply).performClick();
        Activity reply = AppHost.follow(page);
        write(reply, "我不是被提问的专家，但也想回答。");
        // The reply screen opens, but the server-side rule refuses anyone except the addressed
        // expert, and the reply table keeps its size.
        assertEquals("只有被提问的专家可以回复", AppHost.toast());
        assertEquals(replies, StubServer.store().table("topic_replies").size());

        page = tap(mainTab("13800000007", R.id.indicator_three), "李静");
        // The ordinary user sees 提问 but gets no reply button.
        assertTrue(shows(page, "提问"));
        assertTrue(shown(page.getWindow().getDecorView(), R.id.tv_reply) == null);
    }

    @Test
    public void subjectListDetailAndItsItems() {
        Activity main = mainTab("13800000001", R.id.indicator_three);
        // radio_right switches the expert tab to its subject list.
        shown(main.getWindow().getDecorView(), R.id.radio_right).performClick();
        AppHost.settle();
        Activity subject = tap(main, "冬季护肤专题");
        assertTrue(subject instanceof SubjectDetailActivity);
        assertTrue(shows(subject, "三分钟学会正确洁面"));
        assertTrue(((ImageView) subject.findViewById(R.id.img_subject_picture)).getDrawable() != null);
        Activity article = tap(subject, "冬季护肤的五个小技巧");
        assertTrue(article instanceof ArticleDetailActivity);
        Intent opened = article.getIntent();
        // All details are passed to the article screen as string extras: the id and the article's
        // like and view counts, 96 and 1280 here.
        assertEquals("1", opened.getStringExtra("article_id"));
        assertEquals("96", opened.getStringExtra("like_number"));
        assertEquals("1280", opened.getStringExtra("view_number"));
        Activity video = tap(subject, "三分钟学会正确洁面");
        assertTrue(video instanceof VideoDetailActivity);
        // The video item opens VideoDetailActivity with its id as a string extra.
        assertEquals("701", video.getIntent().getStringExtra("id"));
    }
}
