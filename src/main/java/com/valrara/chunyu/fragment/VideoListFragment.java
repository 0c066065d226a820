/*
 * Shows the videos in a two-column grid. onDataReady requests a page twice the base page size, and
 * parseResponse stores each row in the video list table with type "0". createLoader reads every
 * type "0" row back into VideoListAdapter, which a GridAdapter wraps, sizing two items per row
 * from the screen width. An empty first page deletes the cached rows and shows the empty view.
 * onCursorLoaded opens the detail screen for the video id at the cursor's position.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.adapter.GridAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.VideoDetailActivity;
import com.valrara.chunyu.adapter.VideoListAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListFragment extends BaseCursorListFragment {
    private final static boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private VideoListAdapter videoAdapter;
    private boolean firstLoad = true;

    /**
     * Reads video_id at the cursor's current position and passes it as the "id" extra; a null
     * cursor is ignored.
     */
    @Override
    protected void onCursorLoaded(Cursor cursor) {

        if( cursor != null ){
            String videoId = cursor.getString(cursor.getColumnIndex("video_id"));
            activity.startActivity(new Intent(activity, VideoDetailActivity.class).putExtra("id", videoId));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        super.onItemClick(view, position);
    }

    /**
     * Returns true only when the bulk insert reports at least one row. It returns false for a
     * failed response, missing rows, an empty page or nothing inserted.
     */
    @Override
    protected boolean parseResponse(JSONObject response) {
        boolean flag = false;
        if( ActivityApi.isSuccess(response) ){
            // Rows are read from data.rows.
            JSONArray anArray = response.optJSONObject("data").optJSONArray("rows");
            if( anArray != null ){
                int records = anArray.length();
                ContentResolver resolver = activity.getContentResolver();
                ContentValues[] announcementCpList = new ContentValues[records];
                // Later empty pages insert nothing and return false.
                if( records <= 0 ){
                    // An empty result clears all cached type "0" videos and shows the empty view.
                    // This happens on the first page only; later pages keep what is already loaded.
                    if( currentPage == 1 ){
                        activity.getContentResolver().delete(ChunyuContract.VideoListTable.contentUri,"type =? ",new String[]{"0"});
                        onNoCache();
                    }
                } else {
                    for (int j = 0; j < records; ++j) {
                        JSONObject record = anArray.optJSONObject(j);
                        ContentValues cValues = new ContentValues();
                        try{
                            // Server "id" becomes video_id, "url" becomes video_url, "icon_url"
                            // becomes url and "view_size" becomes view_number.
                            cValues.put("video_id", record.optString("id"));
                            cValues.put("category_id", record.optString("category_id"));
                            cValues.put("title", record.optString("title"));
                            cValues.put("video_url", record.optString("url"));
                            cValues.put("video_length",record.optString("video_length"));
                            cValues.put("url", record.optString("icon_url"));
                            cValues.put("original", record.optString("original"));
                            cValues.put("view_number", record.optString("view_size"));
                            cValues.put("like_size", record.optString("like_size"));
                            cValues.put("created_at", record.optString("created_at"));
                            cValues.put("recommend", record.optString("recommend"));
                            cValues.put("type", "0");

                            // Marks the first row of page 1.
                            if( j == 0 && currentPage == 1 ){
                                cValues.put("first_page", true);
                            }
                        } catch ( Exception ex ){
                            ex.printStackTrace();
                        }
                        announcementCpList[j] = cValues;
                    }
                    if (resolver != null) {
                        int result = resolver.bulkInsert(ChunyuContract.VideoListTable.contentUri, announcementCpList);
                        if( result > 0 )
                            flag = true;
                    }
                }
            }

        }


        return flag;
    }


    /**
     * Selects every row of type "0", with no sort order given.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        //获取
        return new CursorLoader(activity, ChunyuContract.VideoListTable.contentUri, null,
                "type=? ",
                new String[]{"0"}, null);
    }


    @Override
    protected RecyclerView.Adapter createAdapter() {//两列网格，按屏幕宽度和边距计算item宽度
        cursorAdapter = newAdapter();

        GridAdapter adapter = new GridAdapter(activity , 2, cursorAdapter );
        Resources resources = activity.getResources();
        int windowW = resources.getDisplayMetrics().widthPixels;
        int leftRightMarginPx = resources.getDimensionPixelOffset(R.dimen.video_list_left_margin);
        int middleMarginPx = resources.getDimensionPixelOffset(R.dimen.video_list_mid_margin);
        // Example: a width of 1080 px with side margins of 30 and a middle margin of 20 gives
        // (1080 − 60 − 20) / 2 = 500. Integer division drops any odd pixel, so 1081 also gives
        // 500.
        int itemW = (windowW - leftRightMarginPx * 2 - middleMarginPx) / 2;

        adapter.setItemSize(itemW,ViewGroup.LayoutParams.WRAP_CONTENT);
        adapter.setSpacing(leftRightMarginPx ,0,middleMarginPx,0,middleMarginPx);
        return adapter;
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        // Hidden at start; onNoCache shows it after an empty first page.
        emptyView.setVisibility(View.GONE);
        recyclerView.setClickable(true);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.default_list_bg));
    }

    @Override
    protected CursorAdapter newAdapter() {
        videoAdapter = new VideoListAdapter(activity, null);
        return videoAdapter;
    }



    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(currentPage));
        // Asks for twice the base page size; for example, a pageSize of 10 requests 20 videos.
        params.put("size", String.valueOf(pageSize * 2));

        if( !TextUtils.isEmpty(AccountManager.getToken()) ){
            params.put("token", AccountManager.getToken());
        }
        ActivityApi.request(activity, "https://service.example/api/v1/video/list_video", params, requestCallback, false);
    }

    @Override
    protected void onNoCache() {

        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            // Clears any click listener, so tapping the empty view does nothing.
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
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

}
