/*
 * Shows one shared topic in detail: a header with the author, text, pictures, like count and reply
 * count sits above a paged list of replies that is read from the reply table. onDataReady requests
 * one page from the server. parseResponse fills the header from the "topic" and "users" parts,
 * caches users by id, and bulk-inserts the "replies" rows tagged with tagId, so the CursorLoader
 * from createLoader lists them. The child InputFragment hands typed replies to onSend, and tapping
 * a reply row pre-addresses the input through onReplyClick. Likes go through sendLike and
 * likeCallback; the underReview flag set while parsing blocks both liking and replying.
 */
package com.valrara.chunyu.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.ReplyAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.watch.ImageWatcher;
import com.valrara.chunyu.widget.MessagePicturesLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情
 */
public class DynamicDetailFragment extends BaseCursorListFragment implements ReplyAdapter.OnReplyClickListener, InputFragment.InputListener, ImageWatcher.OnImageChangedListener {
    /**
     * Child input bar, created and attached in initViews; onReplyClick forwards reply targets to
     * it, and it reports typed text back through onSend.
     */
    private InputFragment inputFragment;
    /**
     * Topic id from the fragment arguments, sent as "id" when loading and liking and as "topic_id"
     * when replying.
     */
    private String shareId;
    private TextView replyNumText;
    private TextView likeNumText;
    private ImageView likeIcon;
    private ImageView headerImage;
    private TextView nameText;
    private TextView timeText;
    private TextView contentText;
    private SimpleDateFormat dateFormat;
    /**
     * Picture URLs of the topic, rebuilt by parseResponse and passed to picturesLayout as both the
     * shown list and the full-size list.
     */
    private List<String> imageUrls;
    private MessagePicturesLayout picturesLayout;
    private ImageWatcher imageWatcher;
    /**
     * Width of one picture cell, computed in initViews for three cells per row.
     */
    private int imageWidth; // 图片的大小
    /**
     * User id to profile cache, filled from every page's "users" array and never cleared, so the
     * first profile parsed for an id is the one kept. Reply rows and the header both read names,
     * avatars and positions from it.
     */
    private HashMap<String, UserInfo> userCache;
    /**
     * Counters and like state parsed from the topic; likeCallback later replaces likeNum and liked
     * after a successful toggle.
     */
    private int replyNum;
    private int likeNum;
    private boolean liked;
    /**
     * The topic author's id. A local variable with the same name in parseResponse's user loop
     * hides it inside that loop only.
     */
    private String userId; // 问题本人的ID

    private boolean underReview = false; // 待审核状态
    /**
     * Set once a reply post succeeds and read by callers through hasReplied.
     */
    private boolean replied = false; // 已成功发表评论
    private boolean needRefresh;

    /**
     * Builds the fragment with the arguments the list base class reads plus the topic id that
     * initViews pulls back out.
     */
    public static BaseCursorListFragment newInstance(String shareId) {
        DynamicDetailFragment fragment = new DynamicDetailFragment();
        if (fragment != null) {
            // tagId "22" and load_id 22 tie the loader and the stored reply rows to this screen;
            // parseResponse writes and deletes rows by the same tagId.
            Bundle args = new Bundle(4);
            args.putString("tagId", String.valueOf(22));
            args.putInt("load_id", 22);
            args.putInt("layoutResId", R.layout.fragment_question_reply_layout);
            args.putString("shareId", shareId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected boolean shouldRequest(boolean isCacheMissed, boolean isForceUpdate, long lastUpdateTime) {
        return true;
    }

    /**
     * Wires the header's picture grid to a full-screen ImageWatcher; must run after the header
     * view is inflated, because it looks up img_picture_layout in it.
     */
    private void initPictures(View headerView) {
        imageUrls = new ArrayList<String>();
        picturesLayout = (MessagePicturesLayout) headerView.findViewById(R.id.img_picture_layout);
        picturesLayout.setCallback(new MessagePicturesLayout.Callback() {
            @Override
            public void onPictureClick(ImageView imageView, List<ImageView> imageList, List<String> urlList) {
                // Hides the soft keyboard from the focused window, or with a null token when
                // nothing has focus, before the full-screen viewer opens over the list.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imageWatcher.show(imageView, imageList, urlList);

            }
        });

        // When isKitKat is true a status bar height of 0 is passed; otherwise the real height is
        // measured. This object is also registered as the image change listener.
        imageWatcher = ImageWatcher.Builder.with(activity).
                setStatusBarHeight(isKitKat ? 0 : LayoutUtils.getStatusBarHeight(activity)).
                setPlaceholderRes(R.drawable.default_loading).
                setOnImageChangedListener(this).
                setLoader(new ImageWatcher.Loader() {
                    @Override
                    public void load(Context context, String url, final ImageWatcher.LoadCallback callback) {
                        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                showBitmap(bitmap, glideAnimation);
                            }

                            private void showBitmap(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                callback.onResourceReady(bitmap);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                callback.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                callback.onLoadStarted(placeholder);
                            }
                        });


                    }
                }).create();
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null, "type=? ", new String[]{tagId}, null);
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
    }

    @Override
    protected void initViews(final LayoutInflater inflater, View parent) {
        userCache = new HashMap<String, UserInfo>();
        // Screen width minus four horizontal margins and two image left offsets, split by three;
        // for example 1080 - 4*16 - 2*8 = 1000, giving 333 px per picture.
        imageWidth = (int) (getResources().getDisplayMetrics().widthPixels - 4 * getResources().getDimensionPixelOffset(R.dimen.water_horizontal_margin) - 2 * getResources().getDimensionPixelOffset(R.dimen.adapter_dynamic_img_left)) / 3;
        shareId = getArguments().getString("shareId");
        dateFormat = new SimpleDateFormat("");
        // The input fragment is added to input_container and shown in the same transaction, so it
        // is on screen from the start.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        inputFragment = InputFragment.newInstance();
        transaction.add(R.id.input_container, inputFragment);
        transaction.show(inputFragment);
        transaction.commit();
        // The listener is set right after commit; that is enough because the InputFragment object
        // already exists even though commit runs asynchronously.
        inputFragment.setInputListener(this);
        View headerView = inflater.inflate(R.layout.fragment_header_share_detail_layout, null);

        initPictures(headerView);
        likeIcon = (ImageView) headerView.findViewById(R.id.img_like);
        // Both the like icon and the like count are routed to onClick, which treats them as the
        // same like button.
        likeIcon.setOnClickListener(this);
        replyNumText = (TextView) headerView.findViewById(R.id.tv_reply_number);
        likeNumText = (TextView) headerView.findViewById(R.id.text_like_number);
        likeNumText.setOnClickListener(this);
        headerImage = (ImageView) headerView.findViewById(R.id.header_image);
        nameText = (TextView) headerView.findViewById(R.id.question_name);
        timeText = (TextView) headerView.findViewById(R.id.question_time);
        contentText = (TextView) headerView.findViewById(R.id.question_content);
        // The header is added as a list header, so it scrolls with the replies and stays visible
        // when there are no reply rows.
        recyclerView.addHeaderView(headerView);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        JSONObject resultObject = response.optJSONObject("result");
        JSONArray userArray;
        JSONArray rowArray;
        try {
            if (resultObject.getInt("code") == 0) {
                String userIcon = "";
                String userName = "";
                String userPosition = "";
                // Missing "data" ends parsing before any header or reply work.
                JSONObject dataObject = response.optJSONObject("data");
                if (dataObject == null) {
                    return false;
                }
                JSONObject shareObject = dataObject.optJSONObject("topic");

                if (shareObject != null) {
                    String time = "";
                    String content = shareObject.optString("content");
                    String status = shareObject.optString("status");
                    // Stores the author id in the field, so that the header lookup after the user
                    // loop can find the author's profile.
                    userId = shareObject.optString("user_id");

                    // Only the author's own post with status "0" or "2" is treated as under
                    // review. This flag blocks liking in onClick and replying in onSend; it
                    // is never reset to false here.
                    if (TextUtils.equals(userId, AccountManager.getUserId()) && (TextUtils.equals("0", status) || TextUtils.equals("2", status))) {
                        underReview = true;
                    }

                    replyNum = shareObject.optInt("reply_num");
                    likeNum = shareObject.optInt("like_num");
                    liked = TextUtils.equals("1", shareObject.optString("liked"));
                    // The header views can still be null if a response arrives before initViews,
                    // so the counters are stored but not shown in that case.
                    if (replyNumText != null && likeNumText != null && likeIcon != null) {
                        replyNumText.setText(CommonUtils.formatCount(String.valueOf(replyNum))); // 回复数
                        likeNumText.setText(CommonUtils.formatCount(String.valueOf(likeNum))); // 点赞数
                        likeIcon.setImageDrawable(activity.getResources().getDrawable(liked ? R.drawable.icon_like : R.drawable.icon_no_like)); // 点赞图标
                    }

                    // The topic "content" is itself a JSON string holding "text" and "images";
                    // invalid JSON here aborts the rest of the parse.
                    JSONObject contentObject = new JSONObject(content);
                    if (contentObject != null) {
                        String text = contentObject.optString("text");
                        JSONArray imageArray = contentObject.optJSONArray("images");
                        if (imageArray != null) {
                            int cnt = imageArray.length();
                            // The old URL list is cleared only when the new image array is
                            // non-empty, so a topic with no images leaves any earlier list and
                            // grid as they were.
                            if (cnt > 0 && imageUrls != null) {
                                imageUrls.clear();
                                for (int i = 0; i < cnt; i++) {
                                    JSONObject imgObject = imageArray.optJSONObject(i);
                                    if (imgObject != null) {
                                        // Array entries that are not objects are skipped, so the
                                        // URL count can be lower than the array length.
                                        imageUrls.add(imgObject.optString("url"));
                                    }
                                }

                                if (picturesLayout != null) {
                                    int size = imageUrls.size();
                                    if (size > 0) {
                                        picturesLayout.set(imageUrls, imageUrls);
                                    }
                                }
                            }
                        }
                        // The "created_at" value is shown as a relative time, for example a few
                        // minutes ago, through CommonUtils.formatTimeAgo.
                        time = CommonUtils.formatTimeAgo(shareObject.optLong("created_at"));
                        if (timeText != null && contentText != null) {
                            contentText.setText(text);
                            timeText.setText(time);
                        }
                    }
                }

                userArray = dataObject.optJSONArray("users");
                // Without a "users" array the page counts as failed and no reply rows are stored.
                if (userArray == null) {
                    return false;
                }

                int cnt = userArray.length();
                if (cnt > 0) {
                    UserInfo info = null;
                    if (userCache != null) {
                        for (int i = 0; i < cnt; i++) {
                            JSONObject userObject = userArray.getJSONObject(i);
                            String userId = userObject.optString("id");
                            // An id that is already cached is skipped, so a profile that changes
                            // between pages keeps its first version.
                            if (!userCache.containsKey(userId)) {
                                userIcon = userObject.optString("nickname");
                                userName = userObject.optString("name");
                                String userImage = userObject.optString("head_image");
                                userPosition = userObject.optString("position");
                                String levelLabel = userObject.optString("level_label");
                                int userSex = userObject.optInt("sex");
                                info = new UserInfo();
                                // The nickname is preferred, and the real name is used when the
                                // nickname is empty.
                                info.nickName = TextUtils.isEmpty(userIcon) ? userName : userIcon;
                                info.userId = userId;
                                // Users that have a "type" get their level label as position, or
                                // their plain position when the label is empty. Users without
                                // "type" get type 1 and no position.
                                if (userObject.has("type")) {
                                    info.type = userObject.optInt("type");
                                    info.position = TextUtils.isEmpty(levelLabel) ? userPosition : levelLabel;
                                } else {
                                    info.type = 1;
                                }
                                info.headIcon = userImage;
                                info.sex = userSex;
                                userCache.put(info.userId, info);
                            }
                        }
                    }
                }


                // The author header is filled only on the first page; later pages leave it as it
                // is. The author must also appear in the cached users.
                if (userCache != null && userCache.containsKey(userId) && currentPage == 1) {
                    UserInfo info = userCache.get(userId);
                    String imageUrl = info.headIcon;
                    String name = info.nickName;
                    String position = info.position;
                    if (headerImage != null && nameText != null) {
                        if (!TextUtils.isEmpty(imageUrl) && !activity.isFinishing()) {
                            Glide.with(activity).load(imageUrl).dontAnimate().placeholder(R.drawable.default_header).into(headerImage);
                        }

                        nameText.setText(name);
                        if (!TextUtils.isEmpty(position)) {
                            // The position is appended after two spaces; for example "Li" with
                            // "Doctor" becomes "Li  Doctor".
                            nameText.setText(name + "  " + position);
                        }
                    }
                }

                JSONObject repliesObject = dataObject.optJSONObject("replies");
                if (repliesObject == null) {
                    return false;
                }
                rowArray = repliesObject.optJSONArray("rows");
                if (rowArray == null) {
                    return false;
                }
                int rowCount = rowArray.length();
                // An empty first page deletes this screen's stored replies and shows the no-data
                // state. An empty later page just falls through to return false.
                if (rowCount <= 0) {
                    if (currentPage == 1) {
                        activity.getContentResolver().delete(ChunyuContract.ReplyTable.contentUri, "type=? ", new String[]{tagId});
                        onNoCache();
                        return false;
                    }
                } else {
                    JSONObject replyObject = null;
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues[] values = new ContentValues[rowCount];
                    // Builds one ContentValues per reply row for a single bulkInsert into the
                    // reply table.
                    for (int i = 0; i < rowCount; i++) {
                        replyObject = rowArray.optJSONObject(i);
                        ContentValues value = new ContentValues();
                        // A row that fails while parsing, for example because its content is not
                        // JSON, still goes into the insert with whatever fields were put before
                        // the failure.
                        try {
                            String content = replyObject.optString("content");
                            JSONObject contentObject = new JSONObject(content);
                            if (contentObject != null) {
                                // Reply content uses the same {"text": ...} JSON shape that onSend
                                // posts, and the text is trimmed before it is stored.
                                value.put("reply_content", contentObject.optString("text").trim());
                            }
                            value.put("reply_id", replyObject.optString("id"));
                            value.put("user_id", replyObject.optString("user_id"));
                            // Author name, avatar and position are copied into the row only when
                            // that user is in the cache; otherwise those columns are left unset.
                            if (userCache != null && userCache.containsKey(replyObject.optString("user_id"))) {
                                UserInfo info = userCache.get(replyObject.optString("user_id"));
                                value.put("user_name", info.nickName);
                                value.put("header_url", info.headIcon);
                                value.put("user_position", info.position);
                            }
                            value.put("quote_id", replyObject.optString("quote_id"));
                            String userID = replyObject.optString("quote_user_id");
                            // Quote columns are written only for replies that quote someone. The
                            // quoted user's name and position also need that user to be cached.
                            if (!TextUtils.isEmpty(userID)) {
                                value.put("quote_user_id", userID);
                                if (userCache != null && userCache.containsKey(userID)) {
                                    UserInfo info = userCache.get(userID);
                                    value.put("quote_user_id", userID);
                                    value.put("quote_user_name", info.nickName);
                                    value.put("quote_user_position", info.position);
                                }
                            }
                            value.put("created_at", replyObject.optString("created_at"));
                            value.put("reply_number", replyObject.optString("reply_num"));
                            // Tags the row with tagId, which is what createLoader and the page-one
                            // delete filter on.
                            value.put("type", tagId);
                            // Marks only the first row of page one with first_page.
                            if (i == 0 && currentPage == 1) {
                                value.put("first_page", true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        values[i] = value;
                    }

                    if (resolver != null) {
                        // Reports success only when the provider says at least one row was
                        // inserted.
                        int result = resolver.bulkInsert(ChunyuContract.ReplyTable.contentUri, values);
                        if (result > 0) {
                            return true;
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
    protected CursorAdapter newAdapter() {
        // The adapter starts with no cursor and reports row taps back to onReplyClick.
        ReplyAdapter adapter = new ReplyAdapter(activity, null);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        params.put("id", shareId);
        params.put("channel", "1");
        ActivityApi.request(activity, "https://api.example/api/v1/topic/query_topic", params, requestCallback, false);
    }

    @Override
    public void onReplyClick(String userName, String userId, String replyId) {
        inputFragment.replyTo(userName, userId, replyId);
    }

    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onSend(String value, String quoteId, String quoteUser) {
        if (underReview) {
            ToastUtils.showMessage(activity, "还未通过审核");
            return;
        }

        if (TextUtils.isEmpty(value)) {
            ToastUtils.showMessage(activity, "请输入点什么吧");
            return;
        }

        if (value.length() < 5) {
            ToastUtils.showMessage(activity, activity.getResources().getString(R.string.reply_less_notice));
            return;
        }

        if (value.length() > 500) {
            ToastUtils.showMessage(activity, activity.getResources().getString(R.string.reply_most_notice));
            return;
        }

        if (TextUtils.isEmpty(AccountManager.getToken())) {
            ToastUtils.showMessage(activity, "您还未登录，请登录后回答");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("topic_id", shareId);
        // Wraps the text as {"text": value}, the same shape parseResponse reads back from reply
        // content.
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("text", value);
            params.put("content", contentObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Quote fields are sent only when both the quote id and the quoted user are non-empty;
        // otherwise the post is a plain reply to the topic.
        if (!TextUtils.isEmpty(quoteId) && !TextUtils.isEmpty(quoteUser)) {
            params.put("quote_name", quoteUser);
            params.put("quote_id", quoteId);
        }
        params.put("channel", "1");
        ActivityApi.request(activity, "https://api.example/api/v1/topic/reply_topic", params, replyCallback, false);
    }

    public JsonCallback replyCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            JSONObject resultObject = response.optJSONObject("result");
            String code = resultObject.optString("code");
            if ("0".equalsIgnoreCase(code)) { // 请求返回成功
                refresh();
                replied = true;
                ToastUtils.showMessage(activity, "评论成功");
            } else {
                String msg = resultObject.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, msg);
            }
        }

        @Override
        public void onError(String error) {

        }
    };

    @Override
    public void onImageChanged(ImageView view, String imgUrl, int pos) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == 1) {
            refresh();
            needRefresh = true;
        }
    }

    /**
     * 点赞
     */
    JsonCallback likeCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            try {
                if (ActivityApi.isSuccess(response)) {
                    JSONObject resultObject = response.optJSONObject("result");
                    String code = resultObject.optString("code");
                    if (TextUtils.equals(code, "0")) {
                        String id = params.get("id");
                        String likeNumber = params.get("like_number");
                        boolean cancel = TextUtils.equals(params.get("state"), "0"); // 点赞状态（0取消，1点赞）
                        ContentValues values = new ContentValues();
                        if (cancel) {
                            likeNum = Integer.valueOf(likeNumber) - 1;
                        } else {
                            likeNum = Integer.valueOf(likeNumber) + 1;
                        }
                        values.put("like_number", likeNum);
                        // The icon, toast and count change only while logged in, but the stored
                        // count is updated in either case.
                        if (AccountManager.isLoggedIn()) {
                            if (likeIcon != null) {
                                ToastUtils.showMessage(activity, cancel ? "取消点赞" : "点赞成功");
                                liked = !cancel;
                                likeIcon.setImageDrawable(activity.getResources().getDrawable(liked ? R.drawable.icon_like : R.drawable.icon_no_like));
                                if (liked) {
                                    // Only a new like plays the bounce; an unlike just swaps the
                                    // icon.
                                    playLikeAnimation(likeIcon);
                                }
                                // Unlike parseResponse, the count is shown unformatted here.
                                likeNumText.setText(String.valueOf(likeNum));
                            }
                        }

                        // Writes the new count into the dynamic table row whose share_id matches,
                        // so lists backed by that table show the same number.
                        activity.getContentResolver().update(ChunyuContract.DynamicTable.contentUri, values, "share_id =? ", new String[]{id});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String error) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_like_number:
            case R.id.img_like:
                // Liking is ignored while the user's own topic is under review.
                if (!underReview) {
                    sendLike(shareId, liked, likeNum);
                }
                break;
        }
    }

    /**
     * 点赞动画
     *
     * @param view 要做动画的View
     */
    private void playLikeAnimation(ImageView view) {
        // Scales the view to 1.5x and back on both axes together over one second, with the elastic
        // curve adding a springy overshoot.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0F, 1.5F, 1.0F);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0F, 1.5F, 1.0F);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.setInterpolator(new ElasticInterpolator(0.4F));
        set.playTogether(scaleX, scaleY);
        set.start();
    }

    /**
     * 点赞
     *
     * @param shareId 动态ID
     */
    private void sendLike(String shareId, boolean liked, int likeNum) {
        // Without a token no request is made and nothing is shown. The state sent is the reverse
        // of the current liked flag, and likeCallback reads it back to choose the direction.
        Map<String, String> params = new HashMap<String, String>();
        String token = AccountManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
            params.put("id", shareId);
            params.put("like_number", String.valueOf(likeNum));
            params.put("state", liked ? "0" : "1"); // 点赞状态（0取消，1点赞）
            ActivityApi.request(activity, "https://api.example/api/v1/topic/like_topic", params, likeCallback, false);
        }
    }

    /**
     * 弹性插值器
     */
    public class ElasticInterpolator implements Interpolator {
        /**
         * Length of one oscillation as a fraction of the animation; smaller values give faster
         * wobbles.
         */
        private float period;

        public ElasticInterpolator(float period) {
            this.period = period;
        }

        @Override
        public float getInterpolation(float input) {
            // A decaying sine added to 1. With period 0.4, input 0 gives sin(-π/2) + 1 = 0 and
            // input 1 gives about 1.001, so the value starts at 0, overshoots and settles near 1.
            return (float) (Math.pow(2f, -10f * input) * Math.sin((Math.PI * 2 * (input - period / 4)) / period) + 1);
        }
    }

    /**
     * True after any successful reply during this fragment's life; nothing here resets it.
     */
    public boolean hasReplied() {
        return replied;
    }
}
