/*
 * Robolectric tests for VoiceLiveActivity in live room 601. They cover text, voice and picture
 * messages sent by a speaker, a chat-room message received through ImCloud, the emcee's discussion
 * area, pinning and notice, the limits on listeners, and the watch history. Rooms are reached
 * through EventTest.openEvents as a given user, or through emceeRoom, where the emcee account
 * starts on MainLiveActivity. Sent messages are checked in the stub server's live_details table
 * through details, which skips seed rows, and on screen through AppHost.texts.
 */
package com.valrara.chunyu.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ImageActivity;
import com.valrara.chunyu.activity.MainLiveActivity;
import com.valrara.chunyu.activity.MyLiveRecordActivity;
import com.valrara.chunyu.activity.NoticeActivity;
import com.valrara.chunyu.activity.VoiceLiveActivity;
import com.valrara.chunyu.fragment.LiveInputFragment;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.ImCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice live room: chat in and out, voice and pictures, discussion and pinning, notices, history. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    /**
     * Opens the events tab as the given phone, clicks the live row found by its title view, and
     * returns the room activity.
     */
    static Activity openRoom(String phone) {
        Activity main = EventTest.openEvents(phone);
        EventTest.row(main.findViewById(R.id.voice_live_title)).performClick();
        return AppHost.follow(main);
    }

    /** The emcee starts the app, which opens the live list (MainLiveActivity), and enters room 601. */
    static Activity emceeRoom() {
        // Prepares the same launch as EventTest.openEvents, but for the emcee account, whose start
        // must land on MainLiveActivity instead of the main tabs.
        AppHost.startServer();
        AppHost.signIn("13800000004", "123456", false);
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // 列表的请求时间缓存在静态的 SharedPreferences 里，会从上一个测试带过来
        PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Activity lives = AppHost.start();
        assertTrue(lives instanceof MainLiveActivity);
        EventTest.row(lives.findViewById(R.id.voice_live_title)).performClick();
        return AppHost.follow(lives);
    }

    /**
     * Returns the live_details rows with the given message_type and an id above 5, so rows with
     * ids of 5 and below are skipped. For example, details(1) after one text send holds one row.
     */
    static List<JSONObject> details(int messageType) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject d : StubServer.store().table("live_details")) {
            if (d.optInt("message_type") == messageType && d.optLong("id") > 5) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Writes a short fixed byte sequence into a new temp file whose name ends with the given
     * suffix. The tests pass its path as a recorded voice file or a picked image.
     */
    static File tempFile(String name) throws Exception {
        File file = File.createTempFile("live", name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{35, 33, 65, 77, 82, 10, 1, 2, 3});
        out.close();
        return file;
    }

    @Test
    public void speakerChatsWithTextVoiceAndPictures() throws Exception {
        Activity room = openRoom("13800000003");
        assertTrue(AppHost.texts(room).contains("第一步，洁面后三分钟内涂保湿霜。"));
        ((EditText) room.findViewById(R.id.text_edit)).setText("今天讲讲保湿霜怎么选");
        room.findViewById(R.id.input_commit).performClick();
        AppHost.settle();
        // A speaker's text is stored as message type 1 with type 1, while the discussion posts
        // below are stored with type 3.
        assertEquals(1, details(1).size());
        assertEquals(1, details(1).get(0).getInt("type"));
        assertTrue(AppHost.texts(room).toString(), AppHost.texts(room).contains("今天讲讲保湿霜怎么选"));

        // LiveInputFragment is nested as a child of one of the room's top-level fragments, so both
        // levels are searched and the last match is kept.
        LiveInputFragment input = null;
        for (Fragment f : ((FragmentActivity) room).getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof LiveInputFragment) {
                    input = (LiveInputFragment) child;
                }
            }
        }
        // Calling onAudioFinished with a duration of 3.5 and the temp file's path sends a voice
        // message, which is stored as message type 3.
        input.onAudioFinished(3.5f, tempFile(".amr").getPath());
        AppHost.settle();
        assertEquals(1, details(3).size());
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener collects every shadow player, and the provider gives any source a 3000 ms
        // MediaInfo. Tapping the voice bubble can then prepare and start playback, and the newest
        // player must reach STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.find(room.getWindow().getDecorView(), R.id.chat_voice, null).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        room.findViewById(R.id.image_input).performClick();
        // The image button starts a picker. Its intent is taken from the application and answered
        // with RESULT_OK and the temp file in the selector's result extra, which uploads it as
        // message type 2.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(tempFile(".png").getPath());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(com.support.libs.activity.MultiImageSelectorActivity.EXTRA_RESULT, picked));
        AppHost.settle();
        assertEquals(1, details(2).size());
        AppHost.find(room.getWindow().getDecorView(), R.id.chat_image, null).performClick();

        // Tapping the picture bubble opens ImageActivity on the uploaded URL, whose path contains
        // /uploads/.
        Activity picture = AppHost.follow(room);
        assertTrue(picture instanceof ImageActivity);
        assertTrue(picture.getIntent().getStringExtra("url").contains("/uploads/"));
        picture.finish();

        // An incoming chat-room message is built as extra type 3 for stream 601, with a
        // stream_detail_vo and its sender. The room must render the text it carries.
        JSONObject vo = new JSONObject().put("id", 99).put("messageType", 1).put("createdAt", 1764893100000L)
                .put("content", "{\"text\":\"医生讲得真清楚\"}").put("userId", 10001);
        JSONObject extra = new JSONObject().put("type", 3).put("live_stream_id", 601).put("stream_detail_vo", vo)
                .put("user", new JSONObject().put("id", 10001).put("nickname", "小美").put("headImage", ""));
        ImCloud.sendChatRoomMessage("601", "{\"text\":\"医生讲得真清楚\"}", extra.toString());
        AppHost.settle();
        assertTrue(AppHost.texts(room).toString(), AppHost.texts(room).toString().contains("医生讲得真清楚"));
    }

    @Test
    public void emceeDiscussesAndPinsAQuestion() throws Exception {
        Activity room = emceeRoom();
        // Opening the discussion area as the emcee must list the seed question.
        room.findViewById(R.id.discuss_area_layout).performClick();
        AppHost.settle();
        View discuss = room.findViewById(R.id.discuss_container);
        assertTrue(AppHost.texts(room).contains("请问医生，敏感肌可以用果酸吗？"));
        ((EditText) AppHost.find(discuss, R.id.text_edit, null)).setText("请大家把问题发在这里");
        AppHost.find(discuss, R.id.input_commit, null).performClick();
        AppHost.settle();
        // The emcee's discussion post is stored with type 3.
        assertEquals(3, details(1).get(0).getInt("type"));
        AppHost.find(discuss, R.id.discuss_top_btn, "置顶").performClick();
        AppHost.settle();
        int pinned = 0;
        // Summing is_top over all rows must give 1, so pinning marks exactly one row and the
        // button switches to the pinned label.
        for (JSONObject d : StubServer.store().table("live_details")) {
            pinned += d.optInt("is_top");
        }
        assertEquals(1, pinned);
        assertTrue(AppHost.texts(room).contains("已置顶"));
    }

    @Test
    public void emceePostsANotice() throws Exception {
        Activity room = emceeRoom();
        // The notice button opens NoticeActivity. Submitting writes the notice onto live 601 and
        // finishes that screen.
        room.findViewById(R.id.toolbar_notice).performClick();
        Activity notice = AppHost.follow(room);
        assertTrue(notice instanceof NoticeActivity);
        ((EditText) notice.findViewById(R.id.notice_edit)).setText("今晚八点加场答疑");
        notice.findViewById(R.id.notice_submit_button).performClick();
        AppHost.settle();
        assertEquals("今晚八点加场答疑", StubServer.store().find("lives", 601).getString("notice"));
        assertTrue(notice.isFinishing());
    }

    @Test
    public void watchHistoryListsTheRoomsIJoined() {
        Activity room = openRoom("13800000001");
        assertTrue(room instanceof VoiceLiveActivity);
        // Leaving the room finishes it. follow then returns the main screen, whose person tab
        // holds the live-record entry.
        room.findViewById(R.id.toolbar_exit).performClick();
        AppHost.settle();
        assertTrue(room.isFinishing());
        Activity main = AppHost.follow(room);
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        AppHost.find(main.getWindow().getDecorView(), R.id.ll_live_record, null).performClick();
        Activity history = AppHost.follow(main);
        assertTrue(history instanceof MyLiveRecordActivity);
        assertTrue(AppHost.texts(history).contains("冬季护肤直播答疑"));
        // Only rooms the user has viewed appear, so the other seed live is absent.
        assertFalse(AppHost.texts(history).contains("新手化妆入门"));
        // 记录清空后，空的第一页清掉本列表（42）缓存的行，活动页的直播列表（40）不受影响
        StubServer.store().table("live_views").clear();
        // The history is finished and reopened to load a fresh first page. With live_views emptied
        // it must show nothing, while the events tab behind it still lists the live.
        history.finish();
        AppHost.find(main.getWindow().getDecorView(), R.id.ll_live_record, null).performClick();
        history = AppHost.follow(main);
        assertFalse(AppHost.texts(history).contains("冬季护肤直播答疑"));
        assertTrue(AppHost.texts(main).contains("冬季护肤直播答疑"));
    }

    @Test
    public void listenersOnlyDiscussAndNeedFiveCharacters() throws Exception {
        Activity room = openRoom("13800000001");
        // A listener sees neither the picture button nor the notice button.
        assertFalse(room.findViewById(R.id.image_input).isShown());
        assertFalse(room.findViewById(R.id.toolbar_notice).isShown());
        EditText edit = (EditText) room.findViewById(R.id.text_edit);
        // Two characters are refused with the five-character toast, which EventTest.toast reads
        // from the app's own layout, and nothing is stored.
        edit.setText("你好");
        room.findViewById(R.id.input_commit).performClick();
        AppHost.settle();
        assertEquals("发送内容不能少于5个文字哦~", EventTest.toast());
        assertEquals(0, details(1).size());
        // A longer question passes the check and is stored as a type 3 discussion message.
        edit.setText("请问医生几点开始？");
        room.findViewById(R.id.input_commit).performClick();
        AppHost.settle();
        assertEquals(3, details(1).get(0).getInt("type"));
        // 讨论区的消息不进直播消息列表
        assertEquals(null, AppHost.find(room.findViewById(R.id.my_list), 0, "请问医生几点开始？"));
    }
}
