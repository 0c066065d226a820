/*
 * Shows two lists in one recycler view, a points log and a task list, each backed by its own
 * content-provider table and its own loader, and selectTab switches between them. Network replies
 * arrive in onSuccess, which writes rows into DetialTable when the request flag is "0" and into
 * TaskTable otherwise. The loaders then deliver cursors to showCursorData and onCursorLoadedById,
 * which record the row counts but hand a cursor to the adapter only when its tab is the one shown.
 * displayMode, pointPage and taskPage hold per-tab state, so currentPage can be restored on a tab
 * switch or on loadMore, and onNoCache picks the empty view from the active tab's count.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.PointTaskAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointTaskFragment extends BaseCursorListFragment implements JsonCallback{


    /**
     * 0 shows the points log and 1 the task list. It decides which cursor reaches the adapter,
     * which request onDataReady sends and which count onNoCache checks.
     */
    private int displayMode = 0;

    /**
     * Row count of the last cursor seen by showCursorData; onNoCache shows the empty message for
     * the points tab when it is 0.
     */
    private int pointCount;

    /**
     * Row count of the last cursor seen by onCursorLoadedById; onNoCache uses it for the task tab.
     */
    private int taskCount;

    /**
     * Page number of the last points request answered, taken from the request's own "page"
     * parameter in onSuccess; it is put back into currentPage on a tab switch and on loadMore.
     */
    private int pointPage;

    /**
     * Same as pointPage, but for the task request.
     */
    private int taskPage;

    /**
     * Arguments carry no cache tag, loader id 13 under "load_id" and the item layout. createLoader
     * maps only an id equal to loadId to DetialTable, so every other loader id gets TaskTable.
     */
    public static BaseCursorListFragment newInstance(){
        Bundle bundle = new Bundle(3);
        //缓存时候的tag
        bundle.putString("tagId", null);
        //加载的Loader的id
        bundle.putInt("load_id", 13);
        //显示Item的layout
        bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
        PointTaskFragment fragment = new PointTaskFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onCursorLoadedById(int loadId, Cursor cursor) {
        if (cursor != null){
            if (displayMode == 1)
                cursorAdapter.swapCursor(cursor);
            taskCount = cursor.getCount();
            if (taskCount == 0 && StoragePaths.debugEnabled)
                Log.d("Lib.Fragment", "loadFinish count is 0, mLoading:" + isLoading
                        + ",mInitialize:" + this.hasLoaded);
            updateFooter();
            try {
                // A failure during the refresh is printed and swallowed, so stopRefresh and
                // onNoCache still run.
                recyclerView.getAdapter().notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
            stopRefresh();
        }
        // Runs even for a null cursor, so the empty view always follows the current counts.
        onNoCache();
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    @Override
    public void onError(String error) {
        if (StoragePaths.debugEnabled)
            ToastUtils.showMessage(activity,error);
        isLoading = false;
        stopRefresh();
        showEmptyState(EmptyView.State.NETWORK_ERROR, false);
        emptyView.setClickable(true);
    }

    @Override
    public void onSuccess(JSONObject jo, Map<String, String> param) {
        try {

            if (ActivityApi.isSuccess(jo)){
                // With no activity there is no content resolver, so this branch only stops the
                // refresh and returns.
                if (activity == null || jo == null){
                    stopRefresh();
                    isLoading = false;
                    return;
                }
                ContentResolver contentResolver;
                JSONObject data;
                // The page comes from the request parameters, not from the response body.
                int page = DeviceUtil.parseInt(param.get("page"));
                // Flag "0" is the points-log request from onDataReady; initViews and task requests
                // send "1".
                if (param.get("flag").equals("0")){
                    pointPage = page;
                    data = jo.optJSONObject("data");
                    if (data != null) {
                        JSONArray jsonArray = data.optJSONArray("rows");
                        if (jsonArray != null) {
                            int jsonLength = jsonArray.length();
                            // An empty first page clears DetialTable so old rows disappear. An
                            // empty later page leaves the table untouched.
                            if (jsonLength == 0){
                                if (page == 1){
                                    activity.getContentResolver().delete(ChunyuContract.DetialTable.contentUri,null, null);
                                    onNoCache();
                                }
                            } else {
                                contentResolver = activity.getContentResolver();
                                // Server fields are mapped onto shared column names: created_at
                                // goes to current_times, description to name and delta to points.
                                ContentValues[] contentValueArray = new ContentValues[jsonLength];
                                for (int i = 0; i < jsonLength; i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    cv.put("id",jsonObject.optString("id"));
                                    cv.put("current_times",jsonObject.optString("created_at"));
                                    cv.put("name",jsonObject.optString("description"));
                                    cv.put("points", jsonObject.optString("delta"));
                                    // Only the first row of page 1 carries first_page, as a marker
                                    // for the provider's insert.
                                    if (i == 0 && page == 1)
                                        cv.put("first_page",true);
                                    contentValueArray[i] = cv;
                                }
                                if (contentResolver != null) {
                                    contentResolver.bulkInsert(ChunyuContract.DetialTable.contentUri, contentValueArray);
                                }
                            }
                        }
                    }
                }else {
                    taskPage = page;
                    // Only page 1 of the task list is stored; onDataReady never asks for a later
                    // task page either.
                    if (taskPage == 1) {
                        data = jo.optJSONObject("data");
                        if (data != null) {
                            JSONArray jsonArray = data.optJSONArray("tasks");
                            if (jsonArray != null) {
                                int jsonLength = jsonArray.length();
                                if (jsonLength == 0) {
                                    if (page == 1) {
                                        activity.getContentResolver().delete(ChunyuContract.TaskTable.contentUri, null, null);
                                        onNoCache();
                                    }
                                } else {
                                    contentResolver = activity.getContentResolver();
                                    // The server timestamp is saved to prefs only when the task
                                    // list is non-empty.
                                    String timestamp = data.optString("timestamp");
                                    PrefsUtil.putString2(ChunyuApp.instance, "prefs_mission_timestamp", timestamp);
                                    ContentValues[] contentValueArray = new ContentValues[jsonLength];

                                    for (int i = 0; i < jsonLength; i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        ContentValues cv = new ContentValues();
                                        cv.put("id",jsonObject.optString("id"));
                                        cv.put("current_times",jsonObject.optString("times"));
                                        cv.put("name",jsonObject.optString("name"));
                                        cv.put("points", jsonObject.optString("points"));
                                        cv.put("type",jsonObject.optString("type"));
                                        if (i == 0 && page == 1)
                                            cv.put("first_page",true);
                                        contentValueArray[i] = cv;
                                    }
                                    if (contentResolver != null) {
                                        contentResolver.bulkInsert(ChunyuContract.TaskTable.contentUri, contentValueArray);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached on every path, including exceptions and unsuccessful replies, so loading never
        // stays flagged.
        stopRefresh();
        isLoading = false;
    }

    @Override
    protected boolean parseResponse(JSONObject jo) {
        return false;
    }

    @Override
    protected boolean shouldRequest(boolean isFirst, boolean fromPageDown,
                                   long dataCount) {
        return true;
    }

    @Override
    protected Loader<Cursor> createLoader(int loaderId, Bundle args) {

        // Loader 13, the argument id, reads DetialTable; loader 2, started in onActivityCreated,
        // reads TaskTable.
        if (loaderId != loadId){
            return new CursorLoader(activity, ChunyuContract.TaskTable.contentUri,null,null,null,null);
        }else {
            return new CursorLoader(activity, ChunyuContract.DetialTable.contentUri,null,null,null,null);
        }
    }

    /**
     * Flag 0 selects points and anything else selects tasks, and choosing the tab already shown
     * does nothing. For example, on the task tab with pointPage 3, selectTab(0) sets currentPage
     * to 3 and swaps in the base cursor field, while the task tab takes cursorMap.get(2).
     */
    public void selectTab(int flag){
        if (flag == 0){
            if (displayMode != 0) {
                displayMode = 0;
                currentPage = pointPage;
                ((PointTaskAdapter)cursorAdapter).setDisplayMode(0);
                cursorAdapter.swapCursor(cursor);
                recyclerView.getAdapter().notifyDataSetChanged();
                updateFooter();
                onNoCache();
            }
        }else {
            if (displayMode != 1){
                displayMode = 1;
                currentPage = taskPage;
                ((PointTaskAdapter)cursorAdapter).setDisplayMode(1);
                cursorAdapter.swapCursor(cursorMap.get(2));
                recyclerView.getAdapter().notifyDataSetChanged();
                updateFooter();
                onNoCache();
            }
        }
    }

    @Override
    protected void initViews(LayoutInflater inflater, View v) {
        recyclerView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Both tabs start from the base class's currentPage. Page 1 of the task list is then
        // requested right away, so its table fills while the points tab is shown.
        pointPage = taskPage = currentPage;
        Map<String,String> params = new HashMap<String, String>();
        params.put("flag","1");
        params.put("page","1");

        ActivityApi.request(activity, "http://api.service.example/mei/api/v1/task/list_task",params,this,false);
    }

    @Override
    protected void showCursorData(Cursor cursor){
        if (cursor != null){
            if (displayMode == 0)
                cursorAdapter.swapCursor(cursor);
            pointCount = cursor.getCount();
            if (pointCount == 0 && StoragePaths.debugEnabled)
                Log.d("Lib.Fragment", "loadFinish count is 0, mLoading:" + isLoading
                        + ",mInitialize:" + this.hasLoaded);
            updateFooter();
            try {
                recyclerView.getAdapter().notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
            stopRefresh();
        }
        onNoCache();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Starts loader 2 next to the base class's loader; because 2 differs from loadId,
        // createLoader gives it TaskTable.
        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean usesCursorMap() {
        return true;
    }

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter starts with no cursor; the loader callbacks and selectTab supply one.
        return new PointTaskAdapter(this.activity,null);
    }

    @Override
    protected void loadMore() {
        // Restores the active tab's page before the base loadMore runs, so paging goes on from
        // that tab's own position.
        currentPage = displayMode == 0 ? pointPage : taskPage;
        super.loadMore();
    }

    @Override
    protected void onDataReady() {
        // The points request sends token, page, flag and size. The task request sends only flag
        // and page, and only for page 1, so paging the task tab beyond page 1 sends nothing.
        Map<String,String> params = null;
        if (displayMode == 0){
            params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            params.put("page",String.valueOf(currentPage));
            params.put("flag",String.valueOf(displayMode));
            params.put("size",String.valueOf(pageSize));
            ActivityApi.request(activity, "http://api.service.example/mei/api/v1/points/list_points_log",params,this,false);
        }else {
            if (currentPage != 1)
                return;
            params = new HashMap<String, String>();
            params.put("flag",String.valueOf(displayMode));
            params.put("page",String.valueOf(currentPage));
            ActivityApi.request(activity, "http://api.service.example/mei/api/v1/task/list_task",params,this,false);
        }
    }

    @Override
    protected void onNoCache(){
        recyclerView.setVisibility(View.VISIBLE);
        if (emptyView == null || getActivity() == null)
            return;
        // An empty active tab shows an empty message that cannot be clicked; otherwise the empty
        // view is hidden.
        if (displayMode == 0){
            if (pointCount == 0){
                showEmptyMessage("");
                emptyView.setClickable(false);
            }else{
                emptyView.setVisibility(View.GONE);
            }
        }else{
            if (taskCount == 0){
                showEmptyMessage("");
                emptyView.setClickable(false);
            }else{
                emptyView.setVisibility(View.GONE);
            }
        }


    }
}
