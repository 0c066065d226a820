/*
 * Covers an article opened from the home list: its view and like counts, liking and unliking it,
 * the login prompt for guests, and commenting. openArticle starts the main screen through
 * HomeTest.main, finds the HomeForumFragment's view, scrolls its list and taps the title, then
 * follows to the detail screen. Counts are checked both on screen and in the articles table of the
 * stub store, and each screen's result code is checked when it is closed.
 */
package com.valrara.chunyu.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ArticleDetailActivity;
import com.valrara.chunyu.activity.ArticleReplyActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.fragment.HomeForumFragment;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An article from the home list, liking it, commenting on it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        // Logs out so each test starts as a guest unless openArticle gets a phone.
        AccountManager.logout(RuntimeEnvironment.getApplication());
    }

    /** Opens the main screen (signed in when a phone is given) and taps the article in the home list. */
    static Activity openArticle(String phone, String title) {
        // A null phone opens the main screen without signing in, as the login test does.
        Activity main = HomeTest.main(phone, false);
        View home = null;
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeForumFragment) {
                // The view of the HomeForumFragment holds the home list; if no such fragment
                // exists, home stays null and the next line throws.
                home = f.getView();
            }
        }
        RecyclerView list = (RecyclerView) home.findViewById(R.id.my_list);
        // Scrolls 2000 pixels so the article rows are laid out and can be found by text.
        list.scrollBy(0, 2000);
        AppHost.settle();
        tap(home, title);
        return AppHost.follow(main);
    }

    static void tap(View view, String text) {
        // The second argument, 0, is passed to AppHost.find as it stands.
        View found = AppHost.find(view, 0, text);
        assertTrue("not on screen: " + text, found != null);
        AppHost.click(found);
    }

    static JSONObject article(long id) {
        return StubServer.store().find("articles", id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void likeAnArticleAndTheCountStays() {
        Activity article = openArticle("13800000001", "冬季护肤的五个小技巧");
        assertTrue(article instanceof ArticleDetailActivity);
        // Opening the article counts as a view: the 1280 the subject list passes becomes 1281 in
        // the store, and the screen shortens it to 1K+.
        assertEquals("1K+", text(article, R.id.tv_view_num));
        assertEquals(1281, article(1).optInt("view_count"));
        assertEquals("96", text(article, R.id.tv_like_num));
        article.findViewById(R.id.layout_like).performClick();
        AppHost.settle();
        assertEquals("点赞成功", AppHost.toast());
        assertEquals("97", text(article, R.id.tv_like_num));
        assertEquals(97, article(1).optInt("like_count"));
        article.onBackPressed();
        // Going back returns result code 1, the code the list screens use to refresh.
        assertEquals(1, shadowOf(article).getResultCode());
        // 再次打开：仍是 97，已赞；再点为取消
        Activity again = openArticle("13800000001", "冬季护肤的五个小技巧");
        assertEquals("97", text(again, R.id.tv_like_num));
        again.findViewById(R.id.layout_like).performClick();
        AppHost.settle();
        assertEquals("取消点赞", AppHost.toast());
        assertEquals("96", text(again, R.id.tv_like_num));
        assertEquals(96, article(1).optInt("like_count"));
    }

    @Test
    public void likeNeedsLogin() {
        Activity article = openArticle(null, "冬季护肤的五个小技巧");
        article.findViewById(R.id.layout_like).performClick();
        Intent login = shadowOf(article).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login", false));
        // The guest's tap only starts the login screen; like_count stays 96.
        assertEquals(96, article(1).optInt("like_count"));
    }

    @Test
    public void commentOnAnArticle() {
        Activity article = openArticle("13800000001", "冬季护肤的五个小技巧");
        article.findViewById(R.id.layout_reply).performClick();
        Activity reply = AppHost.follow(article);
        assertTrue(reply instanceof ArticleReplyActivity);
        EditText edit = (EditText) reply.findViewById(R.id.article_reply_edit);
        edit.setText("好");
        reply.findViewById(R.id.article_reply_send).performClick();
        AppHost.settle();
        // 好 is one character, under the five-character minimum, so no reply is sent.
        assertEquals("回复内容不能少于5个字", AppHost.toast());
        edit.setText("保湿真的很重要，学到了");
        reply.findViewById(R.id.article_reply_send).performClick();
        AppHost.settle();
        assertEquals("评论成功", AppHost.toast());
        // reply_num rises to 13 after the accepted comment.
        assertEquals(13, article(1).optInt("reply_num"));
        // The reply table holds no earlier rows here, so row 0 is the new comment.
        assertTrue(StubServer.store().table("article_replies").get(0).optString("content").contains("学到了"));
        // The toolbar's home item closes the reply screen with result code 1, like back on the
        // article screen.
        shadowOf(reply).clickMenuItem(android.R.id.home);
        assertEquals(1, shadowOf(reply).getResultCode());
    }
}
