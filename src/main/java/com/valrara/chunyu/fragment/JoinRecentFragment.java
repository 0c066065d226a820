/*
 * Shows a cached list of events for the current user, filtered by store. The network response is
 * parsed into rows in the EventTable content provider, and a CursorLoader reads those rows back
 * into the JoinCourseAdapter2 list. onDataReady and reloadEvents fetch the event list.
 * parseResponse bulk-inserts each course with its store fields; on an empty first page it clears
 * the user's cached rows and shows the empty state instead. Taps on a course open the scanner
 * (request 101) or JoinInfoActivity (request 100), or call applyActivity directly, and successful
 * scan or apply replies fetch the list again. storeId feeds both the loader selection and the
 * empty-state text, so setStoreId restarts the loader.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.JoinInfoActivity;
import com.valrara.chunyu.adapter.JoinCourseAdapter2;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses activity, tagId, currentPage, loadId, emptyView and requestCallback from the base class.
 */
public class JoinRecentFragment extends BaseCursorListFragment {

    /**
     * Optional host listener; while it is null, onTopReached does nothing.
     */
    private RecentCallback callback;
    /**
     * Store filter for the loader. While it is empty, the loader queries type "-1" instead of
     * tagId, and the empty view asks the user to choose a store.
     */
    private String storeId;

    @Override
    protected boolean parseResponse(JSONObject json) {

        JSONObject resultObj = json.optJSONObject("result");

        try {
            // A non-zero result code leaves the cached rows untouched.
            if (resultObj.getInt("code") == 0) {
                // data is read from the top-level object, not from result.
                JSONArray items = json.optJSONArray("data");
                int len = items.length();
                if (len > 0) {
                    ContentResolver resolver = activity.getContentResolver();
                    // One ContentValues per item, so the whole page is written with a single
                    // bulkInsert.
                    ContentValues[] values = new ContentValues[len];
                    for (int i = 0; i < len; i++) {
                        JSONObject item = items.optJSONObject(i);
                        ContentValues value = new ContentValues();
                        // This try covers one item only: an exception stops filling that row, but
                        // the partly filled row is still stored at values[i].
                        try {
                            JSONObject dataObj = item.optJSONObject("store_vo");
                            // Items without store_vo get no store columns, so the store_id=?
                            // selection in createLoader never matches them.
                            if (dataObj!=null) {
                                value.put("store_id", dataObj.optString("id"));
                                value.put("store_name", dataObj.optString("name"));
                                value.put("store_address", dataObj.optString("address"));
                                value.put("store_phone", dataObj.optString("phone"));
                            }

                            value.put("user_id", AccountManager.getUserId());
                            // type holds tagId, which is the key the delete below and the loader
                            // selection both filter on.
                            value.put("type", tagId);
                            value.put("course_id", item.optString("id"));
                            value.put("course_type", item.optString("type"));
                            value.put("course_name", item.optString("course_name"));
                            value.put("course_status", item.optString("course_status"));
                            value.put("course_time", item.optString("course_start_time"));


                            // Only the first row of page 1 gets first_page=true; every other row
                            // leaves that column unset.
                            if (i == 0 && currentPage == 1) {
                                value.put("first_page", true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        values[i] = value;
                    }
                    if (resolver != null) {
                        int count = resolver.bulkInsert(ChunyuContract.EventTable.contentUri, values);
                        if (count > 0) {

                        }
                    }
                } else {
                    // An empty page 1 deletes this user's cached rows for tagId and shows the
                    // empty state. An empty later page changes nothing.
                    if (currentPage == 1) {
                        activity.getContentResolver().delete(ChunyuContract.EventTable.contentUri, "user_id=? AND type=? ", new String[]{AccountManager.getUserId(), tagId});
                        onNoCache();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always returns false, whatever the response held.
        return false;
    }

    @Override
    protected Loader<Cursor> createLoader(int loadId, Bundle args) {
        // Without a store, the selection uses type "-1" rather than tagId, so rows inserted under
        // tagId are not returned by this query.
        if (TextUtils.isEmpty(storeId))
            return new CursorLoader(activity, ChunyuContract.EventTable.contentUri, null, "user_id=? AND type=? ", new String[]{AccountManager.getUserId(), "-1"}, null);

        // With a store, rows must match the user, tagId and storeId. For example, user "7", tag
        // "3" and store "12" select only rows written for tag 3 at store 12.
        return new CursorLoader(activity, ChunyuContract.EventTable.contentUri, null, "user_id=? AND type=? AND store_id=? ", new String[]{AccountManager.getUserId(), tagId, storeId}, null);
    }

    @Override
    protected void onCursorLoaded(Cursor data) {

    }

    @Override
    protected void initViews(LayoutInflater inflater, View fragmentView) {
        ((FrameLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0,
                getResources().getDimensionPixelOffset(R.dimen.margin_header_list_empty),
                0, 0);
        // The empty view is pushed down by margin_header_list_empty and centred horizontally, and
        // pull-to-refresh is turned off.
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);

        setRefreshEnabled(false);
    }

    /**
     * Chooses whether the no-events empty state shows the ico_empty_message drawable.
     */
    private boolean recentMode;

    /**
     * Stores the opposite of its argument. Passing false sets recentMode true and also turns
     * refresh off; passing true sets it false and leaves refresh as it was.
     */
    public void setRecentMode(boolean recentMode) {
        if (recentMode) {
            this.recentMode = false;
        } else {
            this.recentMode = true;
            setRefreshEnabled(false);
        }
    }
    /**
     * Restarting the loader makes createLoader rebuild its selection with the new storeId. It does
     * not fetch anything from the network.
     */
    public void setStoreId(String storeId){
        this.storeId=storeId;
        restartLoader(loadId);
    }

    public void setCallback(RecentCallback callback) {
        this.callback = callback;
    }

    @Override
    protected CursorAdapter newAdapter() {
        JoinCourseAdapter2 adapter = new JoinCourseAdapter2(activity, null);
        // The join listener decides by user type, then course status, then whether the profile has
        // both a name and a head icon.
        adapter.setListener(new JoinCourseAdapter2.JoinClickListener() {

            @Override
            public void onJoinClick(String courseId, int courseStatus, String storeId, int replyStatus, int replyId) {
                // Users whose type is 2 only get a toast and cannot join.
                if (AccountManager.getCurrentUser().type != 2) {
                    // Status 1 leads to signing in by scan; any other status leads to applying.
                    if (courseStatus == 1) {
                        // A user with both a name and a head icon opens the scanner on request
                        // code 101. Otherwise JoinInfoActivity collects them first, with is_sign
                        // false, on request code 100.
                        if (!TextUtils.isEmpty(AccountManager.getCurrentUser().name) && !TextUtils.isEmpty(AccountManager.getCurrentUser().headIcon)) {
                            startActivityForResult(new Intent(activity, CaptureActivity.class).putExtra("event", true).putExtra("course_id", courseId), 101);
                        } else {
                            startActivityForResult(new Intent(activity, JoinInfoActivity.class).putExtra("store_id", storeId).putExtra("course_id", courseId).putExtra("is_sign", false), 100);
                        }
                    } else {
                        // Applying needs both ids; if either is empty, a toast is shown and
                        // nothing is sent.
                        if (TextUtils.isEmpty(storeId) || TextUtils.isEmpty(courseId)) {
                            ToastUtils.showMessage(activity, "门店和课程信息获取失败");
                        } else {
                            if (!TextUtils.isEmpty(AccountManager.getCurrentUser().name) && !TextUtils.isEmpty(AccountManager.getCurrentUser().headIcon)) {
                                // A complete profile applies straight away; an incomplete one
                                // opens JoinInfoActivity with is_sign true.
                                applyActivity(courseId, storeId);
                            } else {
                                startActivityForResult(new Intent(activity, JoinInfoActivity.class).putExtra("store_id", storeId).putExtra("course_id", courseId).putExtra("is_sign", true), 100);
                            }
                        }

                    }
                } else {
                    ToastUtils.showMessage(activity, "星河员工无法报名");
                }
            }
        });
        return adapter;
    }

    public static BaseCursorListFragment newInstance(int type) {
        JoinRecentFragment fragment = new JoinRecentFragment();

        // Passes the type both as the int id and as its string form, with the shared item layout.
        return newInstance(type, String.valueOf(type), R.layout.base_fragment_item_layout1, fragment);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onTopReached() {
        // Hands top-of-list events to the host through callback when one is set.
        if (callback != null)
            callback.onRefresh();

    }

    @Override
    protected void onDataReady() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        // Fetches the event list with the user token. The reply goes to the base class's
        // requestCallback, using the same request as reloadEvents.
        ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/event_list", params, requestCallback, false);

    }
    @Override
    protected void onNoCache() {
        // The text depends on storeId first, then on recentMode. The click listener is cleared, so
        // tapping the empty view does nothing.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(storeId)) {
                emptyView.setState(EmptyView.State.NO_DATA, "请先选择您要报名的门店");
            } else {
                if (recentMode) {
                    emptyView.setState(EmptyView.State.NO_DATA, "近期没有活动", R.drawable.ico_empty_message);
                } else {
                    emptyView.setState(EmptyView.State.NO_DATA, "近期没有活动");
                }
            }
            emptyView.setOnClickListener(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the scanner launched from onJoinClick, and the scanner result carries the
        // course_id back.
        if (requestCode == 101) {
            if (data != null) {
                String result = data.getStringExtra("result");
                String id = data.getStringExtra("course_id");

                if (result != null) {
                    // Use the part after "code=" as the code when there is one
                    if (result.contains("code=")) {
                        // Example: for result "x?code=AB", index is 2, so 7 < 9 passes the length
                        // check and finalCode is "AB". A result ending in "code=" fails the length
                        // check, and nothing is sent.
                        int index = result.indexOf("code=");
                        if (result.length() > index + 5) {
                            String finalCode = result.substring(index + 5, result.length());
                            if (!TextUtils.isEmpty(finalCode)) {
                                scanCode(finalCode, id);
                            } else {
                                scanCode(result, id);
                            }
                        }
                    } else {
                        // A result without code= is sent whole as the code.
                        scanCode(result, id);
                    }
                }

            }
        } else if (requestCode == 100) {

            // After JoinInfoActivity, result codes 1 and 2 fetch the event list again; any other
            // code does nothing.
            if (resultCode == 1 || resultCode == 2)
                onDataReady();
        }
    }

    /**
     * Sends the scanned code with its course id; scanCallback handles the reply.
     */
    private void scanCode(String code, String courseId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("code", code);
        params.put("course_id", courseId);
        ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/activity_scan_code", params, scanCallback, true);
    }

    /**
     * Applies with the profile's name and head icon, which onJoinClick has checked are non-empty
     * before calling this.
     */
    private void applyActivity(String courseId, String storeId) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        UserInfo userInfo = AccountManager.getCurrentUser();
        params.put("name", userInfo.name);
        params.put("store_id", storeId);
        params.put("head_img", userInfo.headIcon);
        params.put("course_id", courseId);
        ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/activity_apply", params, applyCallback, true);
    }

    /**
     * A result code other than "0" shows the server's message; "0" fetches the event list again.
     * Errors are ignored.
     */
    private JsonCallback scanCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject object, Map<String, String> headers) {

            JSONObject result = object.optJSONObject("result");
            String code = result.optString("code");
            if (!"0".equalsIgnoreCase(code)) {
                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            } else {
                onDataReady();
            }
        }

        @Override
        public void onError(String msg) {

        }
    };
    /**
     * Same code check as scanCallback, but it shows a success toast before fetching again. Any
     * exception, such as one from a missing result object, is swallowed.
     */
    private JsonCallback applyCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject object, Map<String, String> headers) {
            try {
                JSONObject result = object.optJSONObject("result");
                String code = result.optString("code");
                if ("0".equalsIgnoreCase(code)) {
                    ToastUtils.showMessage(ChunyuApp.instance, "报名成功");
                    onDataReady();
                } else {
                    String message = result.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(String msg) {

        }
    };

    /**
     * Same request as onDataReady, but skipped while activity is null.
     */
    public void reloadEvents() {
        if (activity != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/event_list", params, requestCallback, false);
        }
    }

    /**
     * Implemented by the host to react when the list reaches its top.
     */
    public interface RecentCallback {
        void onRefresh();
    }
}
