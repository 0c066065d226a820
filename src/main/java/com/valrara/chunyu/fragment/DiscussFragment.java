/*
 * Shows the reply thread of one live room as a list backed by a cursor, with an input bar below it
 * for posting replies. onDataReady requests one page of replies. parseResponse caches the page's
 * users in userMap and bulk-inserts the replies into the reply table, tagged with tagId.
 * createLoader reads the rows with that tag back for DiscussAdapter. A new reply passes onSend's
 * length checks, is posted by sendReply, and a successful replyCallback calls refresh. roomId and
 * userType come from the arguments and are read in initViews, and the chat room is quit in
 * onDestroy.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.DiscussAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.ChatRoomManager;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讨论列表
 */
public class DiscussFragment extends BaseCursorListFragment implements InputFragment.InputListener {

    /**
     * tag_id is stored twice: as the string tagId, which filters the cached rows, and as the int
     * load_id. The layout is always fragment_discuss_layout.
     */
    public static BaseCursorListFragment newInstance(int tag_id, int roomId,
                                                     int userType) {
        DiscussFragment fragment = new DiscussFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString("tagId", String.valueOf(tag_id));
        bundle.putInt("load_id", tag_id);
        bundle.putInt("room_id", roomId);
        bundle.putInt("user_type", userType);
        bundle.putInt("layoutResId", R.layout.fragment_discuss_layout);
        fragment.setArguments(bundle);
        return fragment;
    }

    private InputFragment inputFragment;
    private LinearLayout headerLayout;
    private View discussTopView;
    private ImageView headerImage;
    private TextView questionText;
    private Button topButton;
    private int roomId, userType;
    /**
     * Users seen since the view was created, keyed by user id. The map is built in initViews, so
     * parseResponse skips user parsing until then.
     */
    private HashMap<String, UserInfo> userMap;
    private EmptyClickListener emptyListener;

    /**
     * Requires a stored token; without one, the user only sees a login notice. The text is wrapped
     * in a JSON object under the key "text" and sent as the content field. The type field is "1"
     * when userType is 1 and "3" for any other value. If the JSON cannot be built, content is left
     * out and the request is still sent.
     */
    private void sendReply(String content) {
        String token = AccountManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            params.put("live_stream_id", String.valueOf(roomId));
            params.put("message_type", "1");
            JSONObject messageObject = new JSONObject();
            try {
                messageObject.put("text", content);
                params.put("content", messageObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("type", userType == 1 ? String.valueOf(userType) : "3");
            ActivityApi.request(activity,
                    "http://api.example/app/api/v1/live/add_detail", params,
                    replyCallback, false);
        } else {
            ToastUtils.showText(activity, R.string.login_notice);
        }
    }

    /**
     * Failures are ignored. A result code of "0" refreshes the list and shows a toast, and any
     * other code shows the server's message through the application context.
     */
    public JsonCallback replyCallback = new JsonCallback() {

        @Override
        public void onError(String errmsg) {
        }

        @Override
        public void onSuccess(JSONObject response,
                                     Map<String, String> header) {
            JSONObject result = response.optJSONObject("result");
            String code = result.optString("code");
            if ("0".equalsIgnoreCase(code)) {
                refresh();
                ToastUtils.showMessage(activity,
                        "发送成功");
            } else {
                String message = result.optString("message");
                ToastUtils.showMessage(
                        ChunyuApp.instance, message);
            }
        }
    };

    @Override
    protected void onCursorLoaded(Cursor cursor) {
    }

    public void setEmptyListener(EmptyClickListener listener) {
        emptyListener = listener;
    }

    /**
     * Has an effect only when initViews built the header, which happens only when userType is not
     * 0. Otherwise the call does nothing.
     */
    public void showQuestion(String headUrl, String question) {
        if (headerLayout != null) {
            headerLayout.setVisibility(View.VISIBLE);
            questionText.setText(question);
            Glide.with(activity).load(headUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(headerImage);
        }
    }

    /**
     * Returns true only when a non-empty page of replies was inserted. A nonzero code, a missing
     * data, users or replies section, or a JSON error all return false.
     */
    @Override
    protected boolean parseResponse(JSONObject data) {
        JSONObject result = data.optJSONObject("result");
        try {
            if (result.getInt("code") == 0) {
                JSONObject dataObject = data.optJSONObject("data");
                if (dataObject == null) {
                    return false;
                }
                // A response without a users array returns false before any replies are read.
                JSONArray array = dataObject.optJSONArray("users");
                if (array == null) {
                    return false;
                }
                int len = array.length();
                // A user already in the map keeps the first record stored for them. The nickname
                // falls back to name when it is empty.
                if (len > 0 && userMap != null) {
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String id = obj.optString("id");
                        if (userMap.containsKey(id)) {
                            continue;
                        }
                        String nickname = obj.optString("nickname");
                        String name = obj.optString("name");
                        String headImage = obj.optString("head_image");
                        String position = obj.optString("position");
                        String levelLabel = obj.optString("level_label");
                        int sex = obj.optInt("sex");

                        UserInfo userInfo = new UserInfo();
                        userInfo.nickName = TextUtils.isEmpty(nickname) ? name : nickname;
                        userInfo.userId = id;
                        // When type is present, it is used, and the position shown is level_label,
                        // falling back to position. When type is absent, type becomes 1 and
                        // position is left unset.
                        if (obj.has("type")) {
                            userInfo.type = obj.optInt("type");
                            userInfo.position = TextUtils.isEmpty(levelLabel) ? position : levelLabel;
                        } else {
                            userInfo.type = 1;
                        }
                        userInfo.headIcon = headImage;
                        userInfo.sex = sex;
                        userMap.put(userInfo.userId, userInfo);
                    }
                }
                JSONObject repliesObject = dataObject.optJSONObject("replies");
                if (repliesObject != null) {
                    JSONArray arrays = repliesObject.optJSONArray("rows");
                    if (arrays != null) {
                        int length = arrays.length();
                        // An empty first page deletes this tag's cached rows and shows the empty
                        // state. An empty later page leaves the cache unchanged.
                        if (length <= 0) {
                            if (currentPage == 1) {
                                activity.getContentResolver().delete(
                                        ChunyuContract.ReplyTable.contentUri,
                                        "type=? ",
                                        new String[]{tagId});
                                onNoCache();
                            }
                        } else {
                            ContentResolver cr = activity.getContentResolver();
                            // One row per reply, in the order of the response.
                            ContentValues[] contentValues = new ContentValues[length];
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = arrays.optJSONObject(i);
                                ContentValues values = new ContentValues();
                                try {

                                    String content = obj.optString("content");
                                    // The content field holds JSON text. If it cannot be parsed,
                                    // the catch below runs and the row is still added with
                                    // whatever fields were set before the failure.
                                    JSONObject contentJson = new JSONObject(
                                            content);
                                    if (contentJson != null) {
                                        values.put("reply_content",
                                                contentJson.optString("text")
                                                        .trim());
                                    }

                                    values.put(
                                            "reply_id",
                                            obj.optString("id"));
                                    values.put(
                                            "user_id",
                                            obj.optString("user_id"));

                                    // The author's name, avatar and position are filled in only
                                    // when the user is already in userMap.
                                    if (userMap != null && userMap.containsKey(obj.optString("user_id"))) {
                                        UserInfo userInfo = userMap.get(obj.optString("user_id"));
                                        values.put("user_name", userInfo.nickName);
                                        values.put("header_url", userInfo.headIcon);
                                        values.put("user_position", userInfo.position);
                                    }


                                    values.put(
                                            "created_at",
                                            obj.optString("created_at"));

                                    // The type column holds the tag so that createLoader's
                                    // "type=?" filter finds these rows. floor holds the room id,
                                    // and reply_number holds the is_top value.
                                    values.put("type",
                                            tagId);
                                    values.put("floor",
                                            roomId);
                                    values.put("reply_number",
                                            obj.optString("is_top"));
                                    // Marks only the first row of page one.
                                    if (i == 0 && currentPage == 1) {
                                        values.put("first_page", true);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                contentValues[i] = values;
                            }
                            // Returns true only when the provider reports that at least one row
                            // was inserted.
                            if (cr != null && cr.bulkInsert(ChunyuContract.ReplyTable.contentUri, contentValues) > 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Loads every cached reply with this tag, with no sort order given.
        return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null, "type=? ", new String[]{tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        // A new map is created each time the view is built, so users are parsed again after the
        // view is recreated.
        userMap = new HashMap<String, UserInfo>();
        roomId = getArguments().getInt("room_id");
        userType = getArguments().getInt("user_type");
        view.findViewById(R.id.empty_top_btn).setOnClickListener(this);
        // Adds the input bar as a child fragment. The listener is set on the instance right after
        // the commit is queued.
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        inputFragment = InputFragment
                .newLiveInstance(true);
        transaction.add(R.id.input_discuss_container, inputFragment);
        transaction.show(inputFragment);
        transaction.commit();
        inputFragment.setInputListener(this);

        // Starts loading before the header view below is added.
        refresh();
        // userType 0 gets no header. userType 2 also shows the top button as a label reading "已置顶"
        // that cannot be clicked.
        if (userType != 0) {
            View headerView = inflater.inflate(R.layout.adapter_discuss_layout,
                    null);
            headerLayout = (LinearLayout) headerView.findViewById(R.id.header_layout);
            discussTopView = headerView.findViewById(R.id.discuss_top_view);
            discussTopView.setBackgroundColor(getResources().getColor(R.color.white));
            headerLayout.setVisibility(View.GONE);
            headerImage = (ImageView) headerView.findViewById(R.id.header_image);
            questionText = (TextView) headerView.findViewById(R.id.question_content);
            questionText.setTextColor(getResources().getColor(R.color.theme_color));
            topButton = (Button) headerView.findViewById(R.id.discuss_top_btn);
            if (userType == 2) {
                topButton.setVisibility(View.VISIBLE);
                topButton.setClickable(false);
                topButton.setText("已置顶");
            }
            recyclerView.addHeaderView(headerView);
        }
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onSend(String message, String arg1, String arg2) {
        // Rejects empty text, then text shorter than 5 or longer than 500 characters. For example,
        // "abcd" (4 characters) is rejected, while any length from 5 to 500 is sent.
        if (TextUtils.isEmpty(message)) {
            ToastUtils.showMessage(activity,
                    "请输入点什么吧");
            return;
        } else if (message.length() < 5) {
            ToastUtils.showMessage(activity, activity
                    .getResources().getString(R.string.reply_less_notice));
            return;
        } else if (message.length() > 500) {
            ToastUtils.showMessage(activity,
                    activity.getResources().getString(R.string.reply_most_notice));
            return;
        }
        sendReply(message);
    }

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter receives userType, and a change to a pinned reply reloads the list.
        DiscussAdapter discussAdapter = new DiscussAdapter(activity, null, userType);
        discussAdapter.setTopListener(new DiscussAdapter.OnTopListener() {
            @Override
            public void onTopChanged() {
                refresh();
            }
        });
        return discussAdapter;
    }

    @Override
    protected void onDataReady() {
        // Asks for page currentPage, with pageSize replies, for this room. Unlike sendReply, the
        // type sent here is always "3".
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        params.put("live_stream_id", String.valueOf(roomId));
        params.put("type", "3");
        ActivityApi.request(activity, "http://api.example/app/api/v1/live/list_detail", params, requestCallback, false);
    }

    /**
     * Also called from parseResponse when the first page comes back empty.
     */
    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                // Only result code 1 reloads the list.
                if (resultCode == 1) {
                    refresh();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_top_btn:
                if (emptyListener != null) {
                    emptyListener.onEmptyClick();
                }
                break;
        }
    }

    /**
     * Implemented by the host to react to the empty view's top button.
     */
    public interface EmptyClickListener{
        void onEmptyClick();
    }

    @Override
    public void onDestroy() {
        // Quits the chat room before the base teardown. Only a failure is reported, as a toast.
        ChatRoomManager.quitChatRoom2(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {

            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ToastUtils.showMessage(activity, "退出直播间失败!");
            }
        });
        super.onDestroy();
    }

    /**
     * Public entry point for refresh.
     */
    public void reload() {
        refresh();
    }

    /**
     * Does nothing if initViews has not created the input fragment.
     */
    public void hideInput() {
        if (inputFragment != null) {
            inputFragment.hidePanel();
        }
    }
}
