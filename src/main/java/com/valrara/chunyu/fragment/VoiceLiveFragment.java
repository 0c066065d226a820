/*
 * Runs a live-stream chat room. It loads paged message history into a RecyclerView, takes live
 * messages from the IM client in onMessage, and posts text, image and voice messages to the
 * server. IM callbacks, send results and history loads do not touch the views directly: they post
 * Handler messages (codes 11 to 16), mostly delayed by 100 ms, and handleMessage applies them to
 * the adapter, the child input fragment and the discussion fragment. initViews must run first. It
 * reads the room id and user type, creates pendingMessages and playedIds, adds both child
 * fragments, then joins the room once the IM connection is up. Failed sends wait in
 * pendingMessages under negative ids, and played voice ids are stored per user and room.
 */
package com.valrara.chunyu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.LogUtil;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.NoticeActivity;
import com.valrara.chunyu.adapter.ChatAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.ChatMessage;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.im.MessageReceiver;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.ChatRoomManager;
import com.valrara.chunyu.util.CommonUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播聊天容器
 */
public class VoiceLiveFragment extends BaseDataListFragment<ChatMessage> implements ChatAdapter.OnResendListener,
        LiveInputFragment.LiveStateListener, LiveInputFragment.DiscussListener, LiveInputFragment.InputListener, MessageReceiver.MessageListener {
    /**
     * Argument keys written by newInstance and read back in initViews; the room id doubles as the
     * live_stream_id sent with every request.
     */
    private static String roomIdKey = "room_id";
    private static String userTypeKey = "user_type";
    /**
     * Built once in the static block below: the pc_emo entry at index i maps to the phone_emo
     * entry at the same index, in resource order.
     */
    private static final LinkedHashMap<String, String> emoMap;// 电脑表情 -> 手机表情

    private Toolbar toolbar;
    private TextView toolbarNumber, toolbarNotice;
    private ImageView toolbarExit, toolbarHead;
    private LiveInputFragment inputFragment;
    private BaseCursorListFragment discussFragment;
    private ChatAdapter chatAdapter;
    private FragmentTransaction fragmentTransaction;
    private String[] headUrls = new String[6];
    /**
     * Filled in initHeadImages from the live_head id array; each view also gets this fragment as
     * its click listener.
     */
    private ImageView[] headViews;
    /**
     * Drawables from live_head_img, indexed by the random picks in initHeadImages, so the array
     * needs at least 20 entries.
     */
    private Drawable[] headDrawables;
    /**
     * Sent with every request, and compared with the live_stream_id of each incoming IM message so
     * messages for other rooms are dropped.
     */
    private int liveStreamId;
    /**
     * Messages that failed to send, keyed by a negative temporary id stored in ChatMessage.id. The
     * first failure gets -1, the second -2, and so on, so these keys never clash with the positive
     * ids the server assigns.
     */
    private Map<Integer, ChatMessage> pendingMessages;
    /**
     * One-based history page sent by onDataReady. parseResponse adds 1 after a page of exactly 20
     * rows and sets -1 after a shorter one.
     */
    private int page = 1;
    /**
     * True only while page 1 is being shown, so handler case 12 scrolls to the bottom on the first
     * load and keeps the position when older pages arrive.
     */
    private boolean scrollOnUpdate;
    /**
     * Read from the arguments. It decides which toolbar views show, how many default heads are
     * drawn, the sender type sent with posts, which failures are kept for resend, and whether exit
     * asks for confirmation.
     */
    private int userType;
    /**
     * Ids, as strings, of voice messages already played. initViews fills it by splitting the
     * stored comma-joined string, and parseResponse marks matching history rows with playState 2.
     */
    private List<String> playedIds;

    static {
        // Runs when the class loads, so ChunyuApp.instance must already be set by then.
        Resources res = ChunyuApp.instance.getResources();
        String[] pc = res.getStringArray(R.array.pc_emo);
        String[] phone = res.getStringArray(R.array.phone_emo);
        emoMap = new LinkedHashMap<String, String>();
        // i and j move together, so the loop runs pc.length times and phone must have at least
        // that many entries. A repeated pc entry overwrites the earlier mapping but keeps its
        // first position.
        for (int i = 0, j = 0, length = pc.length; i < length; i++, j++) {
            emoMap.put(pc[i], phone[j]);
        }
    }

    /**
     * Loads the head images first, which read userType, so userType must be set before this runs;
     * initViews does that.
     */
    private void initToolbar(View view) {
        initHeadImages(view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setHasOptionsMenu(true);
        // Under isKitKat the toolbar's top padding is set to the status bar height so its content
        // sits below the status bar.
        if (isKitKat) {
            int statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        toolbarNumber = (TextView) view.findViewById(R.id.toolbar_number);
        toolbarNotice = (TextView) view.findViewById(R.id.toolbar_notice);
        toolbarExit = (ImageView) view.findViewById(R.id.toolbar_exit);
        toolbarHead = (ImageView) view.findViewById(R.id.toolbar_head);
        toolbarExit.setOnClickListener(this);
        toolbarNotice.setOnClickListener(this);
        // The menu's first two items are hidden by index, so menu_main must hold at least two
        // items.
        toolbar.inflateMenu(R.menu.menu_main);
        MenuItem fansItem = toolbar.getMenu().getItem(0);
        MenuItem shareItem = toolbar.getMenu().getItem(1);
        fansItem.setVisible(false);
        shareItem.setVisible(false);
        // Visibility by type: 1 changes neither view, 0 shows the head, and 2 shows both the head
        // and the notice button.
        if (userType != 1) {
            toolbarHead.setVisibility(View.VISIBLE);
            if (userType == 2) {
                toolbarNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A plain Handler bound to the looper of the thread that builds the fragment. Codes 11 to 16
     * come from the queue helpers, onMessage and parseResponse, and onDestroy clears any still
     * pending.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 10: // 刷新列表
                    if (recyclerView != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    break;
                case 11: // 更新消息
                    if (chatAdapter != null) {
                        try {
                            // queueReplacement sets old_id to the temporary id of a resent
                            // message. queueMessage and onMessage set no bundle, so getInt returns
                            // 0 and the else branch runs.
                            int oldId = msg.getData().getInt("old_id");
                            // 检查是否需要消重
                            if (oldId != 0 && chatAdapter.containsId(oldId)) {
                                chatAdapter.removeById(oldId);
                                recyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            } else {
                                // A message the adapter already holds is removed and added again,
                                // so a changed state such as sendState 3 is redrawn. A new message
                                // is appended. Either way the list scrolls to its end.
                                ChatMessage weichatModel = (ChatMessage) msg.obj;
                                if (chatAdapter.containsMessage(weichatModel)) {
                                    chatAdapter.removeById(weichatModel.id);
                                    chatAdapter.addMessage(false, weichatModel);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    if (dataList.size() >= 1) {
                                        recyclerView.smoothScrollToPosition(dataList.size());
                                    }
                                } else {
                                    updateMessage(weichatModel);
                                    if (dataList.size() >= 1) {
                                        recyclerView.smoothScrollToPosition(dataList.size());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case 12: // 滚到底端
                    // Posted by parseResponse 200 ms after a page is added. The list always
                    // refreshes, but it scrolls only when scrollOnUpdate was set by a page-1 load.
                    if (dataList.size() >= 1 && scrollOnUpdate) {
                        recyclerView.smoothScrollToPosition(dataList.size());
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    break;
                // The discussion list reloads, and the input fragment shows the new entry as a
                // preview. It is told whether the discussion panel is hidden.
                case 13: // 讨论更新
                    String content = data.getString("content");
                    String head_url = data.getString("head_url");
                    if (discussFragment != null) {
                        ((DiscussFragment) discussFragment).reload();
                    }
                    if (inputFragment != null) {
                        inputFragment.showDiscuss(content, head_url, discussFragment.isHidden());
                    }
                    break;
                case 14: // 公告更新
                    String notice_content = data.getString("notice_content");
                    String avatar_url = data.getString("head_url");
                    if (inputFragment != null) {
                        inputFragment.showHost(avatar_url, notice_content);
                    }
                    break;
                // Both the input fragment's top bar and the discussion fragment's question header
                // get the new top question, so the two stay in step.
                case 15: // 置顶问题更新
                    String top_content = data.getString("top_content");
                    String top_url = data.getString("head_url");
                    if (inputFragment != null && discussFragment != null) {
                        inputFragment.updateTop(true, top_url, top_content, discussFragment.isHidden());
                        ((DiscussFragment) discussFragment).showQuestion(top_url, top_content);
                    }
                    break;
                case 16: // 收听人数更新
                    int number = data.getInt("number");
                    if (toolbarNumber != null && userType == 1) {
                        // The count is shown only to userType 1 and never below 6. For example, 3
                        // listeners are shown as 6 and 12 as 12.
                        if (number < 6) {
                            number = 6;
                        }
                        toolbarNumber.setText("已进入收听" + number + "人");
                    }
                    break;
            }

        }
    };

    /**
     * Handles reportJoinState results. A non-"0" result code shows the server message. Separately,
     * whenever the callback's map has state "-1", the keyboard is hidden, RESULT_FIRST_USER is set
     * and the activity finishes. Errors are ignored.
     */
    JsonCallback joinRoomCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> cookies) {
            JSONObject result = response.optJSONObject("result");
            if (!"0".equalsIgnoreCase(result.optString("code"))) {
                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
            String state = cookies.get("state");
            if (TextUtils.equals(state, "-1")) {// 离开直播间后,退出页面
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                activity.setResult(Activity.RESULT_FIRST_USER);
                activity.finish();
            }
        }

        @Override
        public void onError(String errorMsg) {
        }
    };

    /**
     * Appends one live (non-history) message and refreshes the whole list; callers handle
     * scrolling.
     */
    private void updateMessage(ChatMessage weichatModel) {
        if (chatAdapter != null) {
            chatAdapter.addMessage(false, weichatModel);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Sends one live message. type 1 is text, read from content. type 2 is an image and type 3 is
     * voice, both read from the content URL, and voice also carries its length in seconds taken
     * from voiceLength. No request is made without a login token.
     */
    private void postMessage(final String content, final ChatMessage weichatModel, final int type) {
        // The token is read twice, once for the check and once for the parameter.
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            params.put("live_stream_id", String.valueOf(liveStreamId));

            // The content JSON has one of three shapes: {"text":...}, {"images":[{"url":...}]}, or
            // {"audios":[{"url":...,"length":n}]}. Text comes from the model, not from content,
            // which is why a text resend can pass an empty string.
            JSONObject object = new JSONObject();
            try {
                if (type == 1) {
                    object.put("text", weichatModel.content);
                } else {
                    JSONArray array = new JSONArray();
                    JSONObject obj = new JSONObject();
                    obj.put("url", content);
                    if (type == 3) {
                        obj.put("length", weichatModel.voiceLength);
                    }
                    array.put(obj);
                    object.put(type == 2 ? "images" : "audios", array);
                }
                params.put("content", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sender type sent to the server. userType 0 always sends 3. userType 2 sends 3 for
            // text and 2 for images or voice. userType 1 sends 1.
            if (userType == 0 || (type == 1 && userType == 2)) {
                params.put("type", "3");
            } else {
                params.put("type", String.valueOf(userType)); // 发送者类型
            }
            params.put("message_type", String.valueOf(type)); // 聊天内容类型

            ActivityApi.request(activity, "https://api.example/mei/api/v1/live/add_detail", params, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, String> cookies) {
                    // On a "0" code, only a message in pendingMessages is handled. It leaves the
                    // map, and a replacement with its temporary id makes handler case 11 remove
                    // the failed row. A first-time send adds nothing to the list here.
                    JSONObject result = response.optJSONObject("result");
                    if (!"0".equalsIgnoreCase(result.optString("code"))) {
                        String message = result.optString("message");
                        ToastUtils.showMessage(ChunyuApp.instance, message);
                    } else {
                        if (pendingMessages.containsKey(weichatModel.id)) {
                            pendingMessages.remove(weichatModel.id);
                            queueReplacement(weichatModel, weichatModel.id);
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    // 发送失败的消息加入待重发列表
                    if (userType == 1 || (userType == 2 && type == 2)) {
                        weichatModel.sendState = 3;// sendState:消息发送状态，3：发送失败
                        if (pendingMessages != null && !pendingMessages.containsKey(weichatModel.id)) {
                            // Temporary id for a failed message: with two entries already pending,
                            // idDelta starts at -3 and moves down past any key still in use. A
                            // message whose status is already a key is not added again, so repeated
                            // failures of one resend do not duplicate it.
                            int idDelta = -(pendingMessages.size() + 1);
                            while (pendingMessages.containsKey(idDelta)) {
                                idDelta--;
                            }
                            weichatModel.id = idDelta;
                            pendingMessages.put(weichatModel.id, weichatModel);
                            // Shows the failed message through handler case 11. Since it is not
                            // yet in the adapter, it is appended and marked with sendState 3.
                            queueMessage(weichatModel);
                        }
                    }
                }
            }, false);
        } else {
            // Without a token nothing is sent and the user is asked to log in.
            ToastUtils.showText(activity, R.string.login_notice);
        }
    }

    /**
     * 每个图片都不相同返回true,1个相同false
     */
    public static boolean isUnique(int[] array, int value) {
        // Linear scan that stops at the first match. The result is false as soon as value appears
        // anywhere in array, so its cost grows with the array length.
        boolean unique = true;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                unique = false;
                break;
            }
        }
        return unique;
    }

    public static VoiceLiveFragment newInstance(int roomId, int type) {
        // Besides the room id and user type under the keys above, the bundle carries tagId,
        // load_id and layoutResId entries.
        VoiceLiveFragment fragment = new VoiceLiveFragment();
        Bundle args = new Bundle(5);
        args.putString("tagId", String.valueOf(41));
        args.putInt("load_id", 41);
        args.putInt("layoutResId", R.layout.fragment_chat_layout);
        args.putInt(roomIdKey, roomId);
        args.putInt(userTypeKey, type);
        fragment.setArguments(args);
        return fragment;
    }

    private void joinChatRoom(int id) {
        // Joins the IM chat room whose id is the live stream id as a string. The result is only
        // shown as a toast; nothing else waits on it.
        ChatRoomManager.joinChatRoom2(String.valueOf(id), -1, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.showMessage(activity, "直播间加入成功!");
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                ToastUtils.showMessage(activity, "直播间加入失败!");
            }
        });
    }

    private void initHeadImages(View view) {
        // The views are indexed 0 to 5 below, so live_head must list at least six view ids.
        TypedArray headTypedArray = getResources().obtainTypedArray(R.array.live_head);
        int length = headTypedArray.length();
        headViews = new ImageView[length];
        for (int i = 0; i < length; i++) {
            headViews[i] = (ImageView) view.findViewById(headTypedArray.getResourceId(i, 0));
            headViews[i].setOnClickListener(this);
        }
        TypedArray headDrawableArray = getResources().obtainTypedArray(R.array.live_head_img);
        int headDrawablesLength = headDrawableArray.length();
        headDrawables = new Drawable[headDrawablesLength];
        for (int i = 0; i < headDrawablesLength; i++) {
            headDrawables[i] = getResources().getDrawable(headDrawableArray.getResourceId(i, 0));
        }
        // 默认收听用户头像
        int defaultHeads = userType == 0 ? 5 : 6;
        int[] heads = new int[defaultHeads];
        // Each pick is 0 to 19 and is retried until it differs from the picks so far. Because
        // heads starts as all zeros, isUnique always rejects 0, so the heads come from indexes 1
        // to 19.
        for (int i = 0; i < heads.length; ) {
            int index = (int) (Math.random() * 20.0);
            boolean sure = isUnique(heads, index);
            if (sure) {
                heads[i] = index;
                i++;
            }
        }
        for (int i = 0; i < heads.length; i++) {
            headViews[i].setImageDrawable(headDrawables[heads[i]]);
        }
        // Five heads means userType 0. Glide is only started on the main thread and while the
        // activity is not finishing.
        if (heads.length == 5) {
            if (Util.isOnMainThread() && !activity.isFinishing()) {
                Glide.with(activity).load(AccountManager.getCurrentUser().headIcon)
                        .placeholder(R.drawable.default_header).dontAnimate().into(headViews[5]);
            }
        }
    }

    /**
     * Handler case 11 without old_id: the message is appended, or redrawn if the adapter already
     * holds it.
     */
    private void queueMessage(ChatMessage weichatModel) {
        if (messageHandler != null) {
            Message msg = new Message();
            msg.obj = weichatModel;
            msg.what = 11;
            messageHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Handler case 11 with old_id, which removes the adapter entry for that id if present.
     */
    private void queueReplacement(ChatMessage weichatModel, int oldId) {
        if (messageHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("old_id", oldId);

            Message msg = new Message();
            msg.setData(bundle);
            msg.obj = weichatModel;
            msg.what = 11;
            messageHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Fills the room header from one info request. The host avatar goes to the toolbar, the viewer
     * count to userType 1, and the notice, top question and newest discussion entries to the child
     * fragments. Slots in topUrls and topContents: 0 is the notice, 1 is the top question or the
     * first discussion entry, and 2 is the next discussion entry.
     */
    private void loadLiveInfo(int id) {
        Map<String, String> params = new HashMap<>();
        params.put("live_stream_id", String.valueOf(id));
        ActivityApi.request(activity, "https://api.example/mei/api/v1/live/live_item_info", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject object, Map<String, String> cookies) {
                if (ActivityApi.isSuccess(object)) {
                    String[] topUrls = new String[3];
                    String[] topContents = new String[3];
                    JSONObject data = object.optJSONObject("data");
                    JSONObject user = data.optJSONObject("live_user");
                    if (user != null && toolbarHead != null && Util.isOnMainThread() && !activity.isFinishing()) {
                        Glide.with(activity).load(user.optString("head_image")).placeholder(R.drawable.default_header)
                                .dontAnimate().into(toolbarHead);
                    }
                    JSONArray userArray = data.optJSONArray("users");
                    Map<String, UserInfo> users = new HashMap<String, UserInfo>();
                    // Maps user id to a UserInfo, keeping the first entry for each id. When the
                    // nickname is empty, the name is used instead.
                    if (userArray != null) {
                        for (int j = 0, l = userArray.length(); j < l; j++) {
                            JSONObject userObject = userArray.optJSONObject(j);
                            String userId = userObject.optString("id");
                            if (!users.containsKey(userId)) {
                                String nickname = userObject.optString("nickname");
                                String name = userObject.optString("name");
                                String headImage = userObject.optString("head_image");
                                UserInfo userInfo = new UserInfo();
                                if (TextUtils.isEmpty(nickname)) {
                                    nickname = name;
                                }
                                userInfo.nickName = nickname;
                                userInfo.userId = userId;
                                userInfo.headIcon = headImage;
                                users.put(userInfo.userId, userInfo);
                            }
                        }
                    }

                    // 发布公告
                    String noticeString = data.optString("notice");
                    // 观看人数
                    String viewerNumber = data.optString("viewer_num");
                    if (toolbarNumber != null && userType == 1) {
                        // Same minimum of 6 as handler case 16. A missing or non-numeric count
                        // parses as 0 and is shown as 6.
                        if (CommonUtils.parseInt(viewerNumber) < 6) {
                            viewerNumber = "6";
                        }
                        toolbarNumber.setText("已进入收听" + viewerNumber + "人");
                    }
                    // Skipped when empty, or when it is the text "null", which optString gives for
                    // a JSON null. The host's avatar is taken from emcee_user.
                    if (!TextUtils.isEmpty(noticeString) && !TextUtils.equals(noticeString, "null")) {
                        topContents[0] = noticeString;
                        JSONObject emcee_user = data.optJSONObject("emcee_user");
                        if (emcee_user != null) {
                            topUrls[0] = emcee_user.optString("head_image");
                        }
                        if (inputFragment != null && !TextUtils.isEmpty(topContents[0])) {
                            inputFragment.showHost(topUrls[0], topContents[0]);
                        }
                    }

                    // 置顶问题
                    JSONObject topJsonObject = data.optJSONObject("top_detail");
                    JSONObject top_replies = null;
                    boolean topState = false;
                    // The content field is itself a JSON string and is parsed a second time.
                    // topState is set only when that JSON has non-empty text. showQuestion is
                    // called either way, with null slot values when there is no top question.
                    if (topJsonObject != null) {
                        try {
                            String topContent = topJsonObject.optString("content");
                            top_replies = new JSONObject(topContent);
                            if (top_replies != null && !TextUtils.isEmpty(top_replies.optString("text"))) {
                                topState = true;
                                topContents[1] = top_replies.optString("text");
                                String userId = topJsonObject.optString("user_id");
                                if (users.containsKey(userId)) {
                                    topUrls[1] = users.get(userId).headIcon;
                                }
                            }
                            if (discussFragment != null) {
                                ((DiscussFragment) discussFragment).showQuestion(topUrls[1], topContents[1]);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // 沟通
                    JSONArray discussArray = data.optJSONArray("new_detail");
                    // Fills at most two entries. With a top question, entry 0 goes to slot 2 and
                    // the loop stops. Without one, entry 0 goes to slot 1 and entry 1 to slot 2. A
                    // row that fails to parse is skipped while j still advances, so a bad entry 0
                    // leaves slot 1 empty.
                    if (discussArray != null) {
                        for (int j = 0, l = discussArray.length(); j < l; j++) {
                            JSONObject discuss = discussArray.optJSONObject(j);
                            String content = discuss.optString("content");
                            try {
                                JSONObject replies = new JSONObject(content);
                                if (replies != null) {
                                    if (j == 0 && topState == true) {
                                        topContents[2] = replies.optString("text");
                                        String userId = discuss.optString("user_id");
                                        if (users.containsKey(userId)) {
                                            topUrls[2] = users.get(userId).headIcon;
                                        }
                                        break;
                                    } else if (j == 0 && topState == false) {
                                        topContents[1] = replies.optString("text");
                                        String userId = discuss.optString("user_id");
                                        if (users.containsKey(userId)) {
                                            topUrls[1] = users.get(userId).headIcon;
                                        }
                                    } else {
                                        topContents[2] = replies.optString("text");
                                        String userId = discuss.optString("user_id");
                                        if (users.containsKey(userId)) {
                                            topUrls[2] = users.get(userId).headIcon;
                                        }
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only called when new_detail is present. topState tells the input
                        // fragment whether slot 1 holds a top question or a discussion entry.
                        if (inputFragment != null) {
                            inputFragment.updateTopAndDiscuss(topState, topUrls[1], topContents[1], topUrls[2],
                                    topContents[2], true);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        }, false);
    }

    /**
     * Only the positive button reports leaving. Cancelling or pressing the negative button just
     * closes the dialog.
     */
    private void showExitDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity);
        builder.setMessage(getString(R.string.exit_live_room)).setPositiveButton("是").setNegativeButton("否")
                .setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    reportJoinState(-1);
                }
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * State 1 is sent on entry and -1 on exit, with the result going through joinRoomCallback.
     * Without a token, -1 still hides the keyboard and finishes the activity, and 1 does nothing.
     */
    public void reportJoinState(int state) {
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            params.put("state", String.valueOf(state));
            params.put("live_stream_id", String.valueOf(liveStreamId));
            ActivityApi.request(activity, "https://api.example/mei/api/v1/live/join_chatroom", params, joinRoomCallback, true);
        } else {
            if (state == -1) {// 离开直播间
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                activity.setResult(Activity.RESULT_FIRST_USER);
                activity.finish();
            }
        }
    }

    @Override
    protected void onDataItemClick(int position, ChatMessage weichatModel) {
    }

    @Override
    public void onResend(final ChatMessage weichatModel, int selectedItem) {
        // Nothing is posted while offline, so the message keeps its failed state and can be
        // retried.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showText(activity, R.string.error_no_network);
        } else if (chatAdapter != null && weichatModel != null) {
            // Text is resent from content, so the content argument is empty. Images and voice
            // resend the uploaded URL stored in mediaUrl. The model keeps its temporary id, so a
            // failure does not queue it again.
            postMessage(weichatModel.type == 1 ? "" : weichatModel.mediaUrl, weichatModel, weichatModel.type);
        }
    }

    @Override
    public void onTextSend(String content) {
        // Limits are counted in chars, and both 5 and 50 are allowed. For example, four characters
        // are rejected and fifty are sent.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showMessage(activity, "请输入点什么吧");
            return;
        }
        if (content.length() < 5) {
            ToastUtils.showMessage(activity, "发送内容不能少于5个文字哦~");
            return;
        }
        if (content.length() > 50) {
            ToastUtils.showMessage(activity, "发送内容不能多于50个文字哦~");
            return;
        }
        // The model gets no id here. Only a failure in postMessage gives it a temporary id and
        // keeps it.
        UserInfo userInfo = AccountManager.getCurrentUser();
        final ChatMessage model = new ChatMessage();
        model.userId = userInfo.userId;
        model.type = 1;
        model.liveStreamId = liveStreamId;
        model.name = userInfo.nickName;
        model.avatarUrl = userInfo.headIcon;
        model.content = content;
        postMessage(content, model, 1);
    }

    @Override
    public void onVoiceSend(final String path, final float time) {
        // The voice file is uploaded first, and only its returned URL is posted. A failed upload
        // shows a toast and adds nothing to pendingMessages, so it cannot be resent.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showText(activity, R.string.error_no_network);
        } else {
            // 上传音频
            ActivityApi.uploadFile(activity, "https://api.example/mei/api/v1/file/upload", AccountManager.getToken(), "3", path,
                    new UploadCallback() {
                        @Override
                        public void onSuccess(String imageUrl, String filePath) {
                            UserInfo userInfo = AccountManager.getCurrentUser();
                            final ChatMessage model = new ChatMessage();
                            model.userId = userInfo.userId;
                            model.type = 3;
                            model.liveStreamId = liveStreamId;
                            model.mediaUrl = imageUrl;
                            // The recorded length is cut down to whole seconds, so 3.8 becomes 3.
                            model.voiceLength = (int) time;
                            model.name = userInfo.nickName;
                            model.avatarUrl = userInfo.headIcon;
                            postMessage(imageUrl, model, 3);
                        }

                        @Override
                        public void onFailure(String errorMsg, String filePath) {
                            ToastUtils.showMessage(activity, "发送失败,请重新发送");
                        }
                    });
        }
    }

    @Override
    public void onImagesSelected(ArrayList<String> paths) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showText(activity, R.string.error_no_network);
        } else {
            // 上传图片
            for (String path : paths) {
                ActivityApi.uploadFile(activity, "https://api.example/mei/api/v1/file/upload", AccountManager.getToken(), "3", path,
                        new UploadCallback() {
                            @Override
                            public void onSuccess(String imageUrl, String filePath) {
                                UserInfo userInfo = AccountManager.getCurrentUser();
                                final ChatMessage model = new ChatMessage();
                                model.userId = userInfo.userId;
                                model.type = 2;
                                model.liveStreamId = liveStreamId;
                                model.mediaUrl = imageUrl;
                                model.name = userInfo.nickName;
                                model.avatarUrl = userInfo.headIcon;
                                postMessage(imageUrl, model, 2);
                            }

                            @Override
                            public void onFailure(String errorMsg, String filePath) {
                                ToastUtils.showMessage(activity, "发送失败,请重新发送");
                            }
                        });
            }
        }
    }

    @Override
    public boolean onMessage(io.rong.imlib.model.Message message, int i) {
        // Only TextMessage content is read: its content says what kind of message it is, and its
        // extra holds the JSON payload. The first matching substring wins, in this order: notice,
        // top_detail, viewer_num. Anything else is parsed as chat JSON.
        if (messageHandler != null) {
            MessageContent messageContent = message.getContent();
            String contentValue = "";
            String extraString = null;
            if (messageContent instanceof TextMessage) {
                contentValue = ((TextMessage) messageContent).getContent();
                extraString = ((TextMessage) messageContent).getExtra();
            }
            // Every parse failure is swallowed here, including a non-text message whose extra
            // stays null. The method still returns true whenever the handler exists.
            try {
                JSONObject object = new JSONObject(extraString);
                if (contentValue.contains("notice")) {
                    Message msg = new Message();
                    String noticeString = object.optString("notice");
                    JSONObject notice = object.optJSONObject("user");

                    Bundle bundle = new Bundle();
                    bundle.putString("notice_content", noticeString);
                    bundle.putString("head_url", notice.optString("headImage"));
                    msg.setData(bundle);
                    msg.what = 14;
                    messageHandler.sendMessageDelayed(msg, 100);
                } else if (contentValue.contains("top_detail")) {
                    JSONObject top_user = object.optJSONObject("user");
                    JSONObject top_detail = object.optJSONObject("stream_detail_vo");

                    Message msg = new Message();

                    Bundle bundle = new Bundle();
                    if (top_detail != null) {
                        String topContent = top_detail.optString("content");
                        // Like the top question in loadLiveInfo, the detail's content is a JSON
                        // string that holds the text.
                        JSONObject top_content = new JSONObject(topContent);
                        bundle.putString("top_content", top_content.optString("text"));
                    }
                    if (top_user != null) {
                        bundle.putString("head_url", top_user.optString("headImage"));
                    }

                    msg.setData(bundle);
                    msg.what = 15;
                    messageHandler.sendMessageDelayed(msg, 100);
                } else if (contentValue.contains("viewer_num")) {
                    int number = object.optInt("viewer_num");

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("number", number);
                    msg.setData(bundle);
                    msg.what = 16;
                    messageHandler.sendMessageDelayed(msg, 100);
                } else {
                    // For chat messages the content is JSON, and only its text field is kept for
                    // the discussion preview.
                    JSONObject replies = new JSONObject(contentValue);
                    if (replies != null) {
                        contentValue = replies.optString("text");
                    }

                    if (object != null) {
                        int type = object.optInt("type");
                        // This local shadows the field, so the room check below uses
                        // this.liveStreamId.
                        int liveStreamId = object.optInt("live_stream_id");
                        JSONObject stream_detail_vo = object.optJSONObject("stream_detail_vo");
                        int messageType = stream_detail_vo.optInt("messageType");// 发言类型
                        JSONObject user = object.optJSONObject("user");
                        String head = user.optString("headImage");

                        if (liveStreamId == this.liveStreamId) {
                            Message msg = new Message();
                            // 讨论消息
                            if (type == 3 || (type == 2 && messageType == 1)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("content", contentValue);
                                bundle.putString("head_url", head);
                                msg.setData(bundle);
                                msg.what = 13;
                                messageHandler.sendMessageDelayed(msg, 100);
                            }
                            // 直播消息
                            if (type == 1 || (type == 2 && messageType == 2)) {
                                ChatMessage weichatModel = new ChatMessage();

                                // Uses the server's message id, so handler case 11 can tell a
                                // redraw from a new message. sendState 2 marks it as already on
                                // the server.
                                weichatModel.id = stream_detail_vo.optInt("id");// id:消息id
                                String nickname = user.optString("nickname");
                                weichatModel.name = TextUtils.isEmpty(nickname) ? user.optString("name") : nickname;
                                weichatModel.sendState = 2;
                                weichatModel.userId = user.optString("id");
                                weichatModel.avatarUrl = user.optString("headImage");
                                weichatModel.liveStreamId = liveStreamId;
                                weichatModel.type = messageType;
                                weichatModel.time = stream_detail_vo.optLong("createdAt");
                                String content = stream_detail_vo.optString("content");
                                JSONObject contents = new JSONObject(content);
                                if (messageType == 1) {
                                    weichatModel.content = contents.optString("text");
                                } else {
                                    // Media messages take only the first entry of the images or
                                    // audios array.
                                    JSONArray array = contents.optJSONArray(messageType == 2 ? "images" : "audios");
                                    weichatModel.mediaUrl = array.optJSONObject(0).optString("url");
                                    if (messageType == 3) {
                                        weichatModel.voiceLength = array.optJSONObject(0).optInt("length");
                                    }
                                }
                                msg.obj = weichatModel;
                                msg.what = 11;
                                messageHandler.sendMessageDelayed(msg, 100);
                            }
                        }
                    }

                }
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        if (ActivityApi.isSuccess(response)) {
            JSONObject data = response.optJSONObject("data");
            JSONArray userArray = data.optJSONArray("users");
            Map<String, UserInfo> users = new HashMap<String, UserInfo>();
            if (userArray != null) {
                for (int j = 0, l = userArray.length(); j < l; j++) {
                    JSONObject userObject = userArray.optJSONObject(j);
                    String userId = userObject.optString("id");
                    if (!users.containsKey(userId)) {
                        String nickname = userObject.optString("nickname");
                        String name = userObject.optString("name");
                        String headImage = userObject.optString("head_image");
                        UserInfo userInfo = new UserInfo();
                        if (TextUtils.isEmpty(nickname)) {
                            nickname = name;
                        }
                        userInfo.nickName = nickname;
                        userInfo.userId = userId;
                        userInfo.headIcon = headImage;
                        users.put(userInfo.userId, userInfo);
                    }
                }
            }

            JSONObject replies = data.optJSONObject("replies");
            JSONArray rows = replies.optJSONArray("rows");
            int length = rows.length();
            if (length > 0) {
                // Page 1 replaces the list and turns on scrolling to the bottom. Later pages add
                // to it without scrolling.
                if (page == 1) {
                    scrollOnUpdate = true;
                    chatAdapter.clear();
                } else {
                    scrollOnUpdate = false;
                }
                // Exactly 20 rows means more may follow, and any other count is the last page. For
                // example, pages of 20, 20 and 7 rows leave page at 2, 3 and then -1.
                if (length == 20) {
                    page++;
                } else {// 最后一页
                    page = -1;
                }
                for (int i = 0; i < length; i++) {
                    JSONObject livedetail = rows.optJSONObject(i);
                    if (livedetail != null) {
                        ChatMessage weichatModel = new ChatMessage();
                        weichatModel.id = livedetail.optInt("id");// id:消息id
                        if (playedIds.contains(String.valueOf(weichatModel.id))) {
                            weichatModel.playState = 2;// playState:语音是否播放过
                        }

                        String userId = livedetail.optString("user_id");
                        // Rows whose author is missing from users keep an empty name, user id and
                        // avatar.
                        if (users.containsKey(userId)) {
                            weichatModel.name = users.get(userId).nickName;
                            weichatModel.userId = users.get(userId).userId;
                            weichatModel.avatarUrl = users.get(userId).headIcon;
                        }
                        weichatModel.liveStreamId = livedetail.optInt("live_stream_id");
                        weichatModel.sendState = 2;
                        int type = livedetail.optInt("message_type");
                        weichatModel.type = type;
                        weichatModel.time = livedetail.optLong("created_at");
                        String content = livedetail.optString("content");
                        // A content string that fails to parse leaves the text or media unset, but
                        // the row is still added.
                        try {
                            JSONObject contents = new JSONObject(content);
                            if (type == 1) {
                                weichatModel.content = contents.optString("text");
                            } else {
                                JSONArray array = contents.optJSONArray(type == 2 ? "images" : "audios");
                                if (array != null) {
                                    weichatModel.mediaUrl = array.optJSONObject(0).optString("url");
                                    if (type == 3) {
                                        weichatModel.voiceLength = array.optJSONObject(0).optInt("length");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // true marks a history row, unlike the false used for live messages.
                        chatAdapter.addMessage(true, weichatModel);
                    }
                }
                messageHandler.sendEmptyMessageDelayed(12, 200);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldRequest(boolean isEmpty, boolean hasError, long delayToRequest) {
        return true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        chatAdapter = new ChatAdapter(activity, recyclerView, dataList, userType, playedIds);
        chatAdapter.setResendListener(this);
        return chatAdapter;
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        // Must be created before any send can fail, because onError reads and updates it.
        pendingMessages = new HashMap<>();
        liveStreamId = getArguments().getInt(roomIdKey);
        userType = getArguments().getInt(userTypeKey);

        // Played ids are stored under user id + room id + "voice_live_played", comma-joined.
        // onDestroy and onSaveInstanceState write back to the same key.
        String playedsJoin = PrefsUtil.getString2(ChunyuApp.instance, AccountManager.getUserId() + String.valueOf(liveStreamId) + "voice_live_played", "");
        playedIds = new ArrayList<>();
        if (!TextUtils.isEmpty(playedsJoin)) {
            playedIds.addAll(Arrays.asList(playedsJoin.split(",")));
        }

        initToolbar(view);
        // The input fragment is shown and the discussion fragment is added hidden. onClick checks
        // that hidden state before it acts on exit or notice.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        inputFragment = LiveInputFragment.newInstance(userType);
        discussFragment = DiscussFragment.newInstance(10, liveStreamId, userType);
        fragmentTransaction.add(R.id.input_container, inputFragment).show(inputFragment);
        fragmentTransaction.add(R.id.discuss_container, discussFragment).hide(discussFragment);
        fragmentTransaction.commit();
        inputFragment.setInputListener(this);
        inputFragment.setLiveStateListener(this);
        inputFragment.setDiscussListener(this);

        // When the IM client is not connected, a new MessageReceiver is registered and the stored
        // IM token is used to connect. Joining, loading room info and reporting state 1 then wait
        // for a successful connect. A connect error or bad token is only logged, so the room is
        // never joined.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            LogUtil.log("LoginActivity voiceLive ", "--onSuccess");
            String token = PrefsUtil.getString2(ChunyuApp.instance, "prefs_user_im_token", null);
            RongIMClient.getInstance();
            RongIMClient.setOnReceiveMessageListener(new MessageReceiver());
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s) {
                    LogUtil.log("LoginActivity", "--onSuccess");
                    joinChatRoom(liveStreamId);
                    loadLiveInfo(liveStreamId);
                    reportJoinState(1);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    LogUtil.log("LoginActivity", "--onError");
                }

                @Override
                public void onTokenIncorrect() {
                    LogUtil.log("LoginActivity", "--onTokenIncorrect");
                }
            });
        } else {
            joinChatRoom(liveStreamId);
            loadLiveInfo(liveStreamId);
            reportJoinState(1);
        }
    }

    @Override
    public void onDiscuss() {
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (discussFragment == null) {
            discussFragment = DiscussFragment.newInstance(10, liveStreamId, userType);
            fragmentTransaction.add(R.id.discuss_container, discussFragment);
        }
        ((DiscussFragment) discussFragment).setEmptyListener(new DiscussFragment.EmptyClickListener() {
            @Override
            public void onEmptyClick() {
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.hide(discussFragment).commit();
                if (inputFragment != null) {
                    inputFragment.setPanelsVisible(true);
                }
            }
        });
        ((DiscussFragment) discussFragment).hideInput();
        fragmentTransaction.setCustomAnimations(R.anim.anim_in_alpha, R.anim.anim_out_alpha).show(discussFragment).commit();
        if (inputFragment != null) {
            inputFragment.setPanelsVisible(false);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected boolean canLoadMore() {
        return false;
    }

    @Override
    protected void onNoCache() {

    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(pageSize));
        params.put("live_stream_id", String.valueOf(liveStreamId));
        params.put("type", "1");
        ActivityApi.request(activity, "https://api.example/mei/api/v1/live/list_detail", params, requestCallback, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (inputFragment != null) {
            inputFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Exit and notice respond only while the discussion panel is hidden. The head views also
        // use this listener, but they fall to the default case.
        switch (v.getId()) {
            case R.id.toolbar_exit:
                if (discussFragment != null && discussFragment.isHidden()) {
                    // userType 0 leaves at once, and every other type is asked to confirm first.
                    if (userType == 0) {
                        reportJoinState(-1);// 不弹确认框直接退出
                    } else {
                        showExitDialog();
                    }
                }
                break;
            case R.id.toolbar_notice:
                if (discussFragment != null && discussFragment.isHidden()) {
                    startActivity(new Intent(activity, NoticeActivity.class).putExtra("room_id",
                            String.valueOf(liveStreamId)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // chatAdapter is used before its null check, so this assumes createAdapter has already run.
        String playedsJoin = chatAdapter.getPlayedIds();
        // Stored under the same key initViews reads, so played voice messages stay marked on the
        // next visit to this room.
        PrefsUtil.putString2(ChunyuApp.instance, AccountManager.getUserId() + String.valueOf(liveStreamId) + "voice_live_played", playedsJoin);

        if (chatAdapter != null) {
            chatAdapter.stopAudio();
        }
        // Drops delayed handler posts, such as the 100 ms updates and the 200 ms scroll, so none
        // run after the fragment is gone.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reconnects when the link has dropped and registers a new MessageReceiver. A successful
        // reconnect does nothing more: it does not rejoin the room or reload room info.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            String token = PrefsUtil.getString2(ChunyuApp.instance, "prefs_user_im_token", null);
            RongIMClient.getInstance();
            RongIMClient.setOnReceiveMessageListener(new MessageReceiver());
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    LogUtil.log("LoginActivity", "--onError");
                }

                @Override
                public void onTokenIncorrect() {
                    LogUtil.log("LoginActivity", "--onTokenIncorrect");
                }
            });
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also saves played ids here, so they are kept even if onDestroy never runs after the
        // state is saved.
        if (chatAdapter != null) {
            String playedsJoin = chatAdapter.getPlayedIds();
            PrefsUtil.putString2(ChunyuApp.instance, AccountManager.getUserId() + String.valueOf(liveStreamId) + "voice_live_played", playedsJoin);
        }
    }
}
