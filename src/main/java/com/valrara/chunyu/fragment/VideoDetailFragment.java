/*
 * Shows one video with its reply list and lets the user like the video and post replies.
 * onDataReady asks the server for the video and one page of replies, using tagId as the video id.
 * parseResponse fills the header views, hands the URL to the player once, and bulk-inserts the
 * replies into the reply table, which createLoader reads back for the list adapter. Likes and new
 * replies go out as separate requests; their callbacks flip likeStatus or insert the sent reply
 * locally. Guests keep their like in preferences under "likeArticle" plus the video id, and are
 * sent to log in before they can reply.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.adapter.VideoReplyAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.widget.JCVideoPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailFragment extends BaseCursorListFragment  implements InputFragment.InputListener{


    /**
     * Stays true until a page-1 response hands the video URL to the player; until then, each
     * response also rewrites the view count.
     */
    private boolean firstLoad = true;
    private String videoUrl;
    private String videoTitle;
    private String iconUrl;
    private TextView viewCountView,titleView;
    private ImageView likeButton;
    /**
     * Set from the server's is_like for signed-in users, or from the stored guest flag, and
     * flipped only by a successful like response.
     */
    private int likeStatus = 0; // 0 未点赞  1已点赞    默认未点赞
    private  String videoId;
    /**
     * Evaluated once when the class loads; from KitKat on, the toolbar is padded down by the
     * status bar height.
     */
    private final static boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private JCVideoPlayer videoPlayer;
    private  RelativeLayout tagLayout;
    private VideoReplyAdapter videoAdapter;

    private InputFragment inputFragment;

    View inputContainer;

    private View headerView, secondHeaderView; //RecyclerView的头布局

    /**
     * Clears the default title, pads the toolbar below the status bar, and inflates menu_main but
     * hides its first two items. The left image closes the input panel and finishes the activity,
     * and the right image toggles the like.
     */
    private void initToolbar(View view){
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        if (toolbar != null) {
            setHasOptionsMenu(true);

            if (isKitKatOrLater) {
                int statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
                toolbar.setPadding(0,statusBarHeight,0,0);
            }
            //找到标题控件
            toolbarTitle = (TextView)view.findViewById(R.id.toolbar_title);
            //给toolbar设置menu
            toolbar.inflateMenu(R.menu.menu_main);
            // Assumes menu_main defines at least two items.
            MenuItem item = toolbar.getMenu().getItem(1);
            MenuItem item2 = toolbar.getMenu().getItem(0);
            item.setVisible(false);
            item2.setVisible(false);
        }
        view.findViewById(R.id.toolbar_left_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input panel is hidden before the activity finishes.
                closeInput();
                getActivity().finish();
            }
        });
        likeButton = (ImageView) view.findViewById(R.id.toolbar_right_text);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                likeVideo();
            }
        });
    }

    /**
     * tagId is later sent as the video_id of every request and used in the loader's selection.
     */
    public static BaseCursorListFragment newInstance(String tagId) {
        return newInstance(9, tagId, R.layout.fragment_video_detail_layout, new VideoDetailFragment());
    }

    /**
     * A signed-in user sends state "1" to like when likeStatus is 0, and "0" to unlike otherwise.
     * A guest can only like: if the stored flag for this video is set, no request is made;
     * otherwise state "1" is sent. Example: a guest taps once, the like succeeds and the flag is
     * stored, so a second tap returns here at once.
     */
    private void likeVideo(){
        Map<String, String> params = new HashMap<String, String>();
        if( !TextUtils.isEmpty(AccountManager.getToken()) ){
            params.put("token",  AccountManager.getToken());
            params.put("state",  likeStatus == 0 ? "1" : "0");
        }else{

            if( PrefsUtil.getBoolean2(activity, "likeArticle"+ tagId,false)){
                return;
            }
            params.put("state",  "1");
        }
        // The id comes from tagId, not from the videoId parsed out of the response.
        params.put("video_id" ,tagId);
        ActivityApi.request(activity, "https://service.example/api/v1/video/like_video",
                params, likeCallback, false);
    }
    /**
     * Acts only when result.code is the string "0"; it then flips likeStatus and swaps the button
     * image. Errors are ignored, so the button stays as it was.
     */
    public JsonCallback likeCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response,Map<String, String> params) {
            JSONObject obj = response.optJSONObject("result");
            if (TextUtils.equals(obj.optString("code"), "0")){
                if(likeStatus == 0) {
                    likeStatus=1;
                    // Only a guest's like is written to preferences; signed-in users get their
                    // state back from is_like on the next load.
                    if( TextUtils.isEmpty(AccountManager.getToken())){
                        PrefsUtil.putBoolean2(activity, "likeArticle" + tagId, true);
                    }
                    ToastUtils.showMessage(activity, "点赞成功");
                    if(likeButton != null){
                        likeButton.setImageResource(R.drawable.icon_video_like);
                    }
                }else{
                    likeStatus=0;
                    ToastUtils.showMessage(activity, "取消成功");
                    if(likeButton != null){
                        likeButton.setImageResource(R.drawable.icon_video_unlike);
                    }
                }
            }

        }

        @Override
        public void onError(String code) {

        }
    };

    /**
     * peekDecorView gives null when the window has no decor view yet; in that case nothing is
     * hidden.
     */
    private void hideKeyboard(){
        View vv = activity.getWindow().peekDecorView();
        if (vv != null) {
            InputMethodManager inputmanger = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }
    }

    /**
     * Returns true for every combination of arguments, ignoring defaultInterval.
     */
    @Override
    protected boolean shouldRequest(boolean refresh, boolean loadMore, long defaultInterval) {
        return true;
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    @Override
    public void onItemClick(View view, int position) {
        super.onItemClick(view, position);
    }
    /**
     * When result.code is 0, copies the video fields into the header and player and stores the
     * reply rows. Code 9 shows a deleted-video toast and finishes the activity. Any other code
     * does nothing, and the method returns false in every case.
     */
    @Override
    protected boolean parseResponse(JSONObject response) {
        int code = response.optJSONObject("result").optInt("code");
        if( code == 0 ) {
            // Replies are read from data.reply.rows; the video itself is read from data.video.
            JSONArray replys = response.optJSONObject("data").optJSONObject("reply").optJSONArray("rows");
            JSONObject videoObj = response.optJSONObject("data").optJSONObject("video");
            if( videoObj != null ){
                videoId = videoObj.optString("id");
                videoTitle = videoObj.optString("title");
                videoUrl = videoObj.optString("url");
                String view_size = videoObj.optString("view_size");
                videoObj.optString("like_size");
                iconUrl = videoObj.optString("icon_url");
                videoObj.optString("created_at");
                // A guest's state comes from the stored flag, so a guest like survives a reload.
                if( !TextUtils.isEmpty(AccountManager.getToken()) ) {
                    likeStatus = videoObj.optInt("is_like");
                } else {
                    likeStatus = PrefsUtil.getBoolean2(activity, ("likeArticle" + tagId),false) ? 1 : 0;
                }
                if( viewCountView != null && firstLoad ){
                    // Example: view_size "12345" is shown as "10k+"; "9999" is shown as it is.
                    if(CommonUtils.parseInt(view_size) >= 10000){
                        viewCountView.setText("10k+");
                    }else{
                        viewCountView.setText(view_size);
                    }
                }
                // The URL is set only on page 1 and only once, so loading more reply pages does
                // not restart the player.
                if( videoPlayer != null && currentPage == 1 && firstLoad ){
                    firstLoad= false;
                    videoPlayer.setUp(videoUrl, "");
                }

                if(likeButton != null){
                    likeButton.setImageResource((likeStatus == 0?R.drawable.icon_video_unlike:R.drawable.icon_video_like));
                }

                if( titleView != null){
                    titleView.setText(videoTitle);
                }

            }

            if( replys != null ){
                int records = replys.length();
                ContentResolver resolver = activity.getContentResolver();
                // Each slot is filled even when a field fails, because the catch leaves the partly
                // filled values and the assignment comes after it.
                ContentValues[] announcementCpList = new ContentValues[records];
                // An empty page inserts nothing and deletes nothing, so replies already cached
                // stay listed.
                if( records <= 0 ){
                } else {
                    for (int j = 0; j < records; ++j) {
                        JSONObject record = replys.optJSONObject(j);
                        ContentValues cValues = new ContentValues();
                        try{
                            cValues.put("reply_id", record.optString("id"));

                            JSONObject object = record.optJSONObject("user");
                            if( object != null ){
                                cValues.put("user_id", object.optString("id"));
                                cValues.put("user_name", object.optString("nickname"));
                                cValues.put("header_url", object.optString("head_image"));
                            }

                            cValues.put("video_id", record.optString("video_id"));
                            cValues.put("floor", record.optString("floor"));
                            cValues.put("created_at", record.optString("created_at"));
                            String aContent = record.optString("content");
                            // Content that contains "text" is parsed as the {"text": ...} JSON
                            // that doReply sends; other content is stored as it is. Example:
                            // {"text":"hello"} is stored as "hello". If parsing throws,
                            // reply_content is left unset for that row, while its other fields are
                            // kept.
                            if( aContent.contains("text") ){
                                JSONObject contentObj = new JSONObject(aContent);
                                String text = contentObj.optString("text");
                                cValues.put("reply_content", text);
                            }else{
                                cValues.put("reply_content", record.optString("content"));
                            }
                            // Type "0" and video_id match the selection in createLoader, so these
                            // rows are the ones the list shows.
                            cValues.put("type", "0");
                            // Marks the first reply of page 1.
                            if( j == 0 && currentPage == 1 ){
                                cValues.put("first_page", true);
                            }
                        } catch ( Exception ex ){
                            ex.printStackTrace();
                        }

                        announcementCpList[j] = cValues;
                    }
                    if (resolver != null) {
                        resolver.bulkInsert(ChunyuContract.ReplyTable.contentUri, announcementCpList);
                    }
                }
            }

        }else if( code ==9){
            ToastUtils.showMessage(activity,"视频已删除");
            getActivity().finish();
        }
        return false;
    }


    /**
     * Selects reply rows whose type is "0" and whose video_id equals tagId, so rows of other
     * videos in the shared table are left out; no sort order is given.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        //获取
        return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null,
                "type=? AND video_id=? ",
                new String[]{"0", tagId}, null);
    }


    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        initToolbar(view);
        // Both headers are added in this order, above the reply rows.
        headerView = inflater.inflate(R.layout.header_video_layout, recyclerView, false);
        secondHeaderView = inflater.inflate(R.layout.header_video_second_layout, recyclerView, false);
        // Hidden at start; onNoCache shows it when there is nothing to display.
        emptyView.setVisibility(View.GONE);
        recyclerView.setClickable(true);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.default_list_bg));
        recyclerView.addHeaderView(headerView);
        recyclerView.addHeaderView(secondHeaderView);

        videoPlayer = (JCVideoPlayer)view.findViewById(R.id.video_controller);

        tagLayout = (RelativeLayout)view.findViewById(R.id.rl_tag);

        tagLayout.setVisibility(View.GONE);

        videoPlayer.setVisibility(View.VISIBLE);
        // The empty URL holds the player until parseResponse supplies the real one.
        videoPlayer.setUp("", "");

        videoPlayer.setOnStartClickListener(new JCVideoPlayer.OnStartClickListener() {
            @Override
            public void onStartClick(){
            }
        });

        // Both views live in the first header, not in the fragment layout.
        viewCountView = (TextView) headerView.findViewById(R.id.tv_view_num);
        titleView = (TextView) headerView.findViewById(R.id.tv_title);

        inputContainer = view.findViewById(R.id.input_container);
        // The input fragment is added and shown in the same transaction, so it is on screen from
        // the start.
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        inputFragment = InputFragment.newInstance();
        t.add(R.id.input_container, inputFragment);
        t.show(inputFragment);
        t.commit();

        // The listener is set on the instance right away; it does not wait for the commit to run.
        inputFragment.setInputListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager instanceof LinearLayoutManager) {

                    // Once the first visible position is 1 or more, the tag bar shows; back at
                    // position 0 it hides again.
                    int firstVisibleIem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    if( firstVisibleIem >= 1){
                        if( tagLayout.getVisibility() == View.GONE )
                            tagLayout.setVisibility(View.VISIBLE);
                    }else{
                        tagLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }



    /**
     * Empty text gets a prompt toast. Under 5 or over 500 characters gets a resource message.
     * Anything else goes to doReply. Example: a 4-character reply is refused, and 5 to 500
     * characters pass. DoctorId and orderId are ignored.
     */
    @Override
    public void onSend(String content,String DoctorId,String orderId) {

        if( TextUtils.isEmpty(content) ){
            ToastUtils.showMessage(activity, "请输入点什么吧" );
            return;
        } else {
            if( content.length() < 5 ){
                ToastUtils.showMessage(activity, activity.getResources().getString(R.string.reply_less_notice));
                return;
            }

            if( content.length() > 500 ){
                ToastUtils.showMessage(activity, activity.getResources().getString(R.string.reply_most_notice));
                return;
            }

            doReply(content);


        }

    }

    /**
     * Content is sent as a JSON string {"text": ...}. Without a token, the input is closed and the
     * guest is sent to log in.
     */
    private void doReply(String text){

        // The video id comes from tagId, as in likeVideo.
        if( !TextUtils.isEmpty(AccountManager.getToken()) ){
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken() );
            params.put("video_id", tagId );
            JSONObject object = new JSONObject();
            try {
                object.put("text", text );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("content", object.toString());

            ActivityApi.request(activity, "https://service.example/api/v1/video/comment_video", params, commentCallback, false);
        }else{
            closeInput();
            // Extras login=true and kick=false go to SplashActivity. NEW_TASK with CLEAR_TASK
            // starts it in a fresh task and removes the current one, this screen included.
            startActivity(new Intent(ChunyuApp.instance, SplashActivity.class)
                    .putExtra("login", true).putExtra("kick", false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }

    }

    /**
     * When result.code is "0", inserts one local reply row built from the current user and the
     * sent content, so the reply is listed without another fetch. On failure it shows a fixed text
     * in debug builds and the server message otherwise, then calls refresh(). Errors are ignored.
     */
    public JsonCallback commentCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response,Map<String, String> params) {
            JSONObject result = response.optJSONObject("result");
            if (TextUtils.equals(result.optString("code"), "0")){
                ContentValues[] replays = new ContentValues[1];
                ContentValues cValues = new ContentValues();
                cValues.put("header_url", AccountManager.getCurrentUser().headIcon);
                cValues.put("user_name", AccountManager.getCurrentUser().nickName);


                // These are the params doReply sent, so content is the {"text": ...} JSON, and the
                // text is unwrapped as parseResponse does.
                String aContent = params.get("content");
                if( aContent.contains("text") ){
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(aContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String text = obj.optString("text");
                    cValues.put("reply_content", text);
                }else{
                    cValues.put("reply_content", params.get("content"));
                }
                // The local row stores device time in milliseconds, while server rows keep the
                // server's created_at string.
                cValues.put("created_at", System.currentTimeMillis());
                // Type "0" and this video id let the row pass the loader's selection.
                cValues.put("type", "0");
                cValues.put("video_id", tagId);
                replays[0] = cValues;
                int insertCount = activity.getContentResolver().bulkInsert(ChunyuContract.ReplyTable.contentUri, replays);
                if( insertCount > 0 ) {
                    // The list scrolls only when the provider reports an inserted row.
                    recyclerView.smoothScrollToPosition(recyclerView.getChildCount()-1);
                }
                ToastUtils.showMessage(activity, "评论成功");
            }else{
                String msg = "";
                if( StoragePaths.debugEnabled ){
                    msg = "评论失败！";
                }else{
                    msg = result.optString("message");
                }
                ToastUtils.showMessage(activity, msg);
                refresh();
            }
        }

        @Override
        public void onError(String code) {

        }
    };

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter starts with no cursor; the loader supplies it later.
        videoAdapter = new VideoReplyAdapter(activity, null);
        return videoAdapter;
    }

    @Override
    protected void onDataReady() {
        // The token is optional here, so guests can load the video too; page and size come from
        // the base class fields.
        Map<String, String> params = new HashMap<String, String>();
        if( !TextUtils.isEmpty(AccountManager.getToken()) ){
            params.put("token",  AccountManager.getToken());
        }
        params.put("video_id",  tagId);
        params.put("page",  String.valueOf(currentPage));
        params.put("size",  String.valueOf(pageSize));
        ActivityApi.request(activity, "https://service.example/api/v1/video/query_video", params, requestCallback, false);
    }

    /**
     * Shows the empty view with a go-back message and hides the player, so no blank player is left
     * on screen.
     */
    @Override
    protected void onNoCache() {

        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "找不到界面了，请点击返回", R.drawable.empty_view_no_return_data);
        }
        if(videoPlayer != null){
            videoPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before the base class runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the input panel whenever the fragment stops.
        closeInput();
    }

    /**
     * Releases this player and then every player. Exceptions are printed, not thrown, and the
     * keyboard is hidden afterwards.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(videoPlayer != null){
            try {
                videoPlayer.release();
                JCVideoPlayer.releaseAll();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        hideKeyboard();
    }

    /**
     * Returns whether an input panel was open and has now been hidden, so the back press can be
     * consumed.
     */
    public boolean closeInput() {
        // False when no input fragment exists.
        boolean isShown = false;
        if( inputFragment != null ){
            isShown = inputFragment.hidePanel();
        }
        return isShown;
    }

}
