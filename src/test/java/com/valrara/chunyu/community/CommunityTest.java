/*
 * Drives the community screens end to end under Robolectric against an in-process stub server, and
 * checks both what the UI shows and what rows land in the server's store. Each test starts the
 * server, wipes cached preferences, signs in by phone number and opens the main screen on a tab.
 * It then walks the UI with text-matching helpers: find and shows locate visible text views, tap
 * clicks one and follows any screen it started, and AppHost.settle lets queued work finish before
 * assertions. Results are read back from StubServer.store() tables such as topics and
 * topic_replies. The static helpers here are also imported by the other community and expert
 * tests.
 */
package com.valrara.chunyu.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DiscussDetailActivity;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.PublicDynamicActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.watch.ImageWatcher;
import com.valrara.stub.StubServer;
import com.valrara.stub.TopicApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community feed, publishing a post, reading, liking and replying to it (emoji
 * panel, quotes), gripes (list, publish, votes) and the full-screen picture viewer. The screen is
 * made tall so whole lists lay out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CommunityTest {

    @Before
    public void setUp() {
        // Runs before any screen opens, because every screen in these tests loads its content from
        // the stub server.
        AppHost.startServer();
        // Runs after the server starts, so cleared request times make every list load from the
        // server instead of counting cached data as fresh.
        forgetLastRun();
    }

    /**
     * PrefsHelper keeps its SharedPreferences in static fields, which outlive Robolectric's
     * per-test application: empty them so no list takes an earlier test's load time as fresh.
     */
    static void forgetLastRun() {
        // commit rather than apply writes the cleared file synchronously, so the first screen the
        // test opens already sees empty preferences.
        PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Clearing user prefs as well means a test that never calls signIn, such as the guest
        // test, starts from no stored user data.
        PrefsHelper.getUserPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Signs in and opens the main screen on the given tab (indicator id). */
    static Activity mainTab(String phone, int indicator) {
        // Every test account signs in with the same password; only the phone number picks the
        // user.
        AppHost.signIn(phone, "123456", false);
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Clicking the indicator switches the main screen's tab. settle then lets that tab's list
        // load before the caller looks for its text.
        main.findViewById(indicator).performClick();
        AppHost.settle();
        return main;
    }

    /** Taps the shown view whose text starts with the given text (or its nearest clickable parent). */
    static Activity tap(Activity screen, String text) {
        // Searching from the decor view covers the whole window, not just the content layout.
        tap(screen.getWindow().getDecorView(), text);
        // The screen returned here is the one the test asserts on next; callers check its type,
        // for example DynamicDetailActivity after tapping a feed post.
        return AppHost.follow(screen);
    }

    /**
     * The assertion names the missing text, so a failing test points at what it could not find
     * instead of failing later with a null view.
     */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("not on screen: " + text, view != null);
        AppHost.click(view);
    }

    /** Taps a button of the dialog on screen. */
    static void tapDialog(String text) {
        // Uses the most recently shown dialog, so it must follow the tap that opened it, as every
        // publish step does: the 发布 button, then 发布 in the confirm dialog.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in child order that returns the first visible TextView whose text starts
     * with the prefix. Buttons and EditTexts are TextViews too, so a prefix can match a label such
     * as 发布. A prefix such as the first 20 characters of a post matches a view holding the whole
     * text.
     */
    static View find(View view, String text) {
        // A hidden view ends the search of its whole subtree, since nothing under it can be shown;
        // text on a hidden tab or page never matches.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True when any visible text in the window starts with the given text; negated, it proves that
     * something is absent.
     */
    static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void feedShowsPostsAndOpensOne() {
        Activity main = mainTab("13800000001", R.id.indicator_two);
        assertTrue(shows(main, "门诊里常被问到的问题"));
        Activity detail = tap(main, "门诊里常被问到的问题");
        assertTrue(detail instanceof DynamicDetailActivity);
        assertTrue(shows(detail, "门诊里常被问到的问题"));
    }

    @Test
    public void guestSeesTheFeedButOpeningAPostAsksToLogIn() {
        // No signIn here, and setUp has cleared the user prefs, so the main screen opens as a
        // guest.
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.indicator_two).performClick();
        AppHost.settle();
        Activity next = tap(main, "门诊里常被问到的问题");
        // The guest gets SplashActivity with the boolean extra login set to true instead of the
        // post's detail screen.
        assertTrue(next instanceof SplashActivity);
        assertTrue(next.getIntent().getBooleanExtra("login", false));
    }

    /** Opens 发动态, picks one picture through the picker and types the text. */
    static Activity newPost(Activity main, String text) throws Exception {
        // Only opens the publish screen and fills in the text. Pictures are added separately by
        // pickPicture, which lets the refusal test submit a post with none.
        Activity publish = tap(main, "发动态");
        assertTrue(publish instanceof PublicDynamicActivity);
        ((EditText) publish.findViewById(R.id.et_content)).setText(text);
        return publish;
    }

    /**
     * Writes a real 40x30 PNG into the cache directory and hands its path back as the picker's
     * result, so the publish screen has a decodable file to upload.
     */
    static void pickPicture(Activity publish) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ViewGroup grid = (ViewGroup) publish.findViewById(R.id.my_list);
        // Clicking the first grid cell starts the picker, as the assertion below checks; the
        // innermost clickable view is used because that is where the listener sits.
        clickable(grid.getChildAt(0)).performClick();
        // Robolectric records started activities instead of running them, so the picker intent is
        // taken from the application's queue and answered by hand.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<String>();
        chosen.add(picture.getAbsolutePath());
        // receiveResult calls the publish screen's onActivityResult with the chosen path under
        // EXTRA_RESULT. Passing the recorded picker intent lets Robolectric match it to the
        // request code the screen used.
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, chosen));
        AppHost.settle();
    }

    /** The innermost view under this one that listens to clicks. */
    static View clickable(View view) {
        // Children are searched before the view itself, so the deepest view with a listener wins.
        // If nothing in the subtree listens, the result is null and the caller's performClick
        // throws.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }

    /**
     * Long enough for the post rule that the refusal test shows ("动态字数限制在50字以上").
     */
    static final String LONG_TEXT = "今天分享一下我的秋冬护肤步骤：洁面之后先用保湿水，再叠加精华和面霜，晚上每周敷两次面膜，皮肤一直水润不起皮。";

    @Test
    public void publishPostWithPictureThenItShowsInFeed() throws Exception {
        Activity main = mainTab("13800000001", R.id.indicator_two);
        Activity publish = newPost(main, LONG_TEXT);
        pickPicture(publish);
        // The 发布 button only opens a confirm dialog; the post is sent by the dialog's own 发布
        // button, so both taps are needed.
        tap(publish, "发布");
        tapDialog("发布");
        assertEquals("发布成功", AppHost.toast());
        assertTrue(publish.isFinishing());
        JSONObject topic = last(StubServer.store().table("topics"));
        assertEquals(LONG_TEXT, new JSONObject(topic.getString("content")).getString("text"));
        String url = new JSONObject(topic.getString("content")).getJSONArray("images").getJSONObject(0).getString("url");
        // The upload path contains 10001, the same user_id that another test gives this account's
        // own posts.
        assertTrue(url, url.contains("/uploads/10001/"));
        // The new post is approved on the server side before the feed is reloaded; a post still in
        // review is the case the own-post test covers.
        TopicApi.review(topic.getLong("id"), true);
        // The publish screen has no real caller here, so a result with code 1 is delivered to the
        // main screen by hand to make the feed refresh.
        shadowOf(main).receiveResult(new Intent(main, PublicDynamicActivity.class), 1, null);
        AppHost.settle();
        // Matching the first 20 characters is enough, whether the feed shows the whole text or
        // not.
        assertTrue(shows(main, LONG_TEXT.substring(0, 20)));
    }

    @Test
    public void emptyShortOrPicturelessPostIsRefused() throws Exception {
        Activity main = mainTab("13800000001", R.id.indicator_two);
        Activity publish = newPost(main, "");
        // Counted before any attempt, so the final size check proves that none of the three
        // refused tries reached the server.
        int before = StubServer.store().table("topics").size();
        tap(publish, "发布");
        tapDialog("发布");
        // The checks come in a fixed order: empty text, then length, then pictures; each
        // correction below brings up the next message.
        assertEquals("请写点内容吧", AppHost.toast());
        ((EditText) publish.findViewById(R.id.et_content)).setText("太短了");
        tap(publish, "发布");
        tapDialog("发布");
        assertEquals("动态字数限制在50字以上", AppHost.toast());
        ((EditText) publish.findViewById(R.id.et_content)).setText(LONG_TEXT);
        tap(publish, "发布");
        tapDialog("发布");
        assertEquals("请上传至少一张图片", AppHost.toast());
        assertEquals(before, StubServer.store().table("topics").size());
        // The screen stays open after each refusal, so the user can correct the post.
        assertFalse(publish.isFinishing());
    }

    @Test
    public void readLikeReplyAndReplyToAReply() throws Exception {
        // This feed post is topic 1 in the stub store, as the like_num check below reads it back.
        Activity detail = tap(mainTab("13800000001", R.id.indicator_two), "晒一下这个冬天");
        assertTrue(shows(detail, "坚持保湿很重要"));
        detail.findViewById(R.id.img_like).performClick();
        AppHost.settle();
        assertEquals("点赞成功", AppHost.toast());
        // The count on screen and the stored like_num both read 13, so the screen shows the
        // server's new count.
        assertEquals("13", ((TextView) detail.findViewById(R.id.text_like_number)).getText().toString());
        assertEquals(13, StubServer.store().find("topics", 1).getInt("like_num"));
        detail.findViewById(R.id.emo_input).performClick();
        AppHost.settle();
        // The emoji panel that emo_input opens is the first visible GridView in the window. Its
        // first item puts a code starting with "[" into the input, and that code is sent as it is.
        GridView faces = (GridView) first(detail.getWindow().getDecorView(), GridView.class);
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        EditText input = (EditText) detail.findViewById(R.id.text_edit);
        String face = input.getText().toString();
        assertTrue(face, face.startsWith("["));
        send(detail, face + "谢谢大家的支持呀");
        assertEquals("评论成功", AppHost.toast());
        // The stored content is itself a JSON string with the message under "text", so it is
        // parsed a second time.
        assertEquals(face + "谢谢大家的支持呀", new JSONObject(last(StubServer.store().table("topic_replies")).getString("content")).getString("text"));
        assertTrue(shows(detail, face + "谢谢大家的支持呀"));
        // Tapping 回复 on a shown reply makes that reply the quote target. The next send is stored
        // with quote_id set to that reply's id, which is 4 here.
        tap(detail, "回复");
        send(detail, "面霜选哪种比较好呢");
        JSONObject reply = last(StubServer.store().table("topic_replies"));
        assertEquals(4, reply.getLong("quote_id"));
        assertTrue(shows(detail, "面霜选哪种比较好呢"));
    }

    @Test
    public void postPictureOpensFullScreenAndCloses() {
        Activity detail = tap(mainTab("13800000001", R.id.indicator_two), "门诊里常被问到的问题");
        ViewGroup pictures = (ViewGroup) detail.findViewById(R.id.img_picture_layout);
        // The second picture is clicked, so the viewer must open on page 2 of 2.
        pictures.getChildAt(1).performClick();
        AppHost.settle();
        ImageWatcher watcher = (ImageWatcher) first(detail.getWindow().getDecorView(), ImageWatcher.class);
        assertTrue(watcher != null);
        assertTrue(find(watcher, "2/2") != null);
        // The first visible ImageView in the watcher is the current page; a BitmapDrawable there
        // means the picture really loaded.
        ImageView page = (ImageView) first(watcher, ImageView.class);
        assertTrue(page.getDrawable() instanceof BitmapDrawable);
        // Clicking the page closes the viewer, after which the watcher is no longer shown.
        page.performClick();
        AppHost.settle();
        assertFalse(watcher.isShown());
    }

    @Test
    public void ownPostInReviewTakesNoLikeOrReplyAndShortRepliesAreRefused() throws Exception {
        AppHost.signIn("13800000001", "123456", false);
        // A status 0 topic by user 10001, the account just signed in, is added straight to the
        // store, so the detail screen shows the user's own post still in review.
        JSONObject pending = new JSONObject().put("id", 99).put("user_id", 10001).put("channel", 1).put("status", 0)
                .put("like_num", 0).put("created_at", 1765000000000L).put("content", "{\"text\":\"审核中的动态\"}");
        StubServer.store().table("topics").add(pending);
        // Opened directly by id through the string extra shareId.
        Activity detail = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("shareId", "99"));
        assertTrue(shows(detail, "审核中的动态"));
        // Both the like and the comment are tried. The toast checked is the latest one, from the
        // comment, and like_num staying 0 shows the like was refused too.
        detail.findViewById(R.id.img_like).performClick();
        send(detail, "想先评论一下自己的动态");
        assertEquals("还未通过审核", AppHost.toast());
        assertEquals(0, pending.getInt("like_num"));

        detail = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("shareId", "3"));
        int replies = StubServer.store().table("topic_replies").size();
        // 好的 is two characters, under the five-character minimum, so the reply table keeps its
        // size.
        send(detail, "好的");
        assertEquals("回复内容不能少于5个字", AppHost.toast());
        assertEquals(replies, StubServer.store().table("topic_replies").size());
    }

    /** Signs in and opens the community tab's 吐槽 page. */
    static Activity gripes(String phone) {
        Activity main = mainTab(phone, R.id.indicator_two);
        // radio_right switches the community tab from the feed to the 吐槽 page.
        main.findViewById(R.id.radio_right).performClick();
        AppHost.settle();
        return main;
    }

    /** The community tab's 吐槽 page lists gripes; one is voted up, then down. */
    @Test
    public void gripeVotedUpThenDown() throws Exception {
        Activity gripe = tap(gripes("13800000003"), "商场的试用装总是被人拆开过");
        assertTrue(gripe instanceof DiscussDetailActivity);
        // One vote up and one down. The screen and the stored topic 7 must agree afterwards: 8 up,
        // 3 down.
        gripe.findViewById(R.id.img_like_layout).performClick();
        AppHost.settle();
        assertEquals("顶一下", AppHost.toast());
        gripe.findViewById(R.id.img_no_like_layout).performClick();
        AppHost.settle();
        assertEquals("踩一下", AppHost.toast());
        assertEquals("8", ((TextView) gripe.findViewById(R.id.text_like_number)).getText().toString());
        assertEquals("3", ((TextView) gripe.findViewById(R.id.text_no_like_number)).getText().toString());
        JSONObject topic = StubServer.store().find("topics", 7);
        assertEquals(8, topic.getInt("like_num"));
        assertEquals(3, topic.getInt("dislike_num"));
    }

    /** 去吐槽 on the 吐槽 page refuses under 10 characters, needs no picture, and the gripe is listed. */
    @Test
    public void gripePublishedWithoutPictureShowsInTheList() throws Exception {
        Activity main = gripes("13800000001");
        // 去吐槽 opens the same PublicDynamicActivity as a post, but with the gripe rules: at least
        // 10 characters and no picture needed.
        Activity publish = tap(main, "去吐槽");
        assertTrue(publish instanceof PublicDynamicActivity);
        ((EditText) publish.findViewById(R.id.et_content)).setText("排队太久了");
        tap(publish, "发布");
        tapDialog("发布");
        assertEquals("吐槽字数限制在10字以上", AppHost.toast());
        ((EditText) publish.findViewById(R.id.et_content)).setText("周末去门店排队排了一个多小时");
        tap(publish, "发布");
        tapDialog("发布");
        assertEquals("发布成功", AppHost.toast());
        // Gripes are stored with channel 4; the other tests store community questions as 2 and
        // expert questions as 3.
        assertEquals(4, last(StubServer.store().table("topics")).getInt("channel"));
        // No review step is taken here, unlike posts: the gripe is listed as soon as the main
        // screen gets the result.
        shadowOf(main).receiveResult(new Intent(main, PublicDynamicActivity.class), 1, null);
        AppHost.settle();
        assertTrue(shows(main, "周末去门店排队排了一个多小时"));
    }

    /**
     * The shared reply box and send button of the detail and reply-list screens. settle waits for
     * the server's answer, so the toast and the new row are there when the caller checks.
     */
    static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.text_edit)).setText(text);
        screen.findViewById(R.id.input_commit).performClick();
        AppHost.settle();
    }

    /**
     * Depth-first like find, but matched by class. A hidden match is skipped and its children are
     * still searched, though nothing under a hidden view is itself shown, so only visible views
     * are returned.
     */
    static View first(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The newest row is the one the last action added. An empty table throws
     * IndexOutOfBoundsException.
     */
    static JSONObject last(java.util.List<JSONObject> rows) {
        return rows.get(rows.size() - 1);
    }
}
