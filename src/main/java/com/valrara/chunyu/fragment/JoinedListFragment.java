/*
 * Shows the courses the current user has applied for, built straight from a status response rather
 * than from a database. loadCustomerStatus sends the request, or shows the empty state for type-2
 * users or when no activity is attached. customerStatusCallback flattens each store's course list
 * into Conversation2 items in dataList, refreshes the RecyclerView and saves the course ids as one
 * comma-separated preference. Tapping a course's status opens the scanner or JoinInfoActivity.
 * Returning from either, or a successful scan, reloads the status.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.JoinInfoActivity;
import com.valrara.chunyu.adapter.JoinCourseAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.Conversation2;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversation2 fields are reused to hold store and course data; customerStatusCallback shows
 * which field holds what.
 */
public class JoinedListFragment extends BaseDataListFragment<Conversation2> {

    /**
     * Optional host listener; while it is null, onTopReached does nothing.
     */
    private JoinedCallback callback;
    /**
     * Rebuilt on each non-empty status response; every course id is appended followed by a comma.
     */
    private StringBuilder courseIds;

    @Override
    protected RecyclerView.Adapter createAdapter() {

        JoinCourseAdapter adapter = new JoinCourseAdapter(activity, dataList);
        adapter.setStatusListener(new JoinCourseAdapter.OnStatusClickListener() {
            @Override
            public void onStatusClick(String courseId, int status) {
                // Status 0 only shows a toast; any other status leads to signing in.
                if (status == 0) {
                    ToastUtils.showMessage(activity, "课程还未开始");
                } else {
                    // With a name and head icon, the user goes to the scanner on code 101.
                    // Otherwise JoinInfoActivity opens with is_sign false on code 100, and no
                    // store_id extra is passed.
                    if (!TextUtils.isEmpty(AccountManager.getCurrentUser().name) && !TextUtils.isEmpty(AccountManager.getCurrentUser().headIcon)) {
                        startActivityForResult(new Intent(activity, CaptureActivity.class).putExtra("event", true).putExtra("course_id", courseId), 101);
                    } else {
                        startActivityForResult(new Intent(activity, JoinInfoActivity.class).putExtra("course_id", courseId).putExtra("is_sign", false), 100);
                    }
                }
            }
        });
        return adapter;
    }

    public void setCallback(JoinedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews(LayoutInflater inflater, View fragmentView) {

        ((FrameLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0,
                getResources().getDimensionPixelOffset(R.dimen.margin_header_list_empty),
                0, 0);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        setRefreshEnabled(false);
        // Loading starts here, because initData and onDataReady are empty in this class.
        loadCustomerStatus();
    }

    public void loadCustomerStatus() {
        // Users whose type is 2, and a fragment with no activity, get the empty state without a
        // request.
        if (AccountManager.getCurrentUser().type != 2 && activity != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/activity_customer_status", params, customerStatusCallback, false);
        } else {
            onNoCache();
        }
    }

    public static BaseDataListFragment newInstance(int tagId){
        return newInstance(tagId, null, R.layout.base_fragment_item_layout1, new JoinedListFragment());
    }
    /**
     * Chooses whether the empty state shows the ico_empty_message drawable.
     */
    private boolean emptyHintEnabled;


    @Override
    protected void onTopReached() {
        // Hands top-of-list events to the host through callback when one is set.
        if (callback != null)
            callback.onRefresh();
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void onDataItemClick(int position, Conversation2 dataItem) {

    }

    @Override
    protected void onNoCache() {
        // Also called before the list is rebuilt, so the empty view stays visible unless at least
        // one course is added.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            if (emptyHintEnabled) {
                emptyView.setState(EmptyView.State.NO_DATA, "没有已报名活动", R.drawable.ico_empty_message);
            } else {
                emptyView.setState(EmptyView.State.NO_DATA, "没有已报名活动");
            }
            emptyView.setOnClickListener(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (data != null) {
                String result = data.getStringExtra("result");
                String id = data.getStringExtra("course_id");

                if (result != null) {
                    // Use the part after "code=" as the code when there is one
                    if (result.contains("code=")) {
                        // Example: for result "x?code=AB", index is 2 and finalCode is "AB". A
                        // result ending in "code=" fails the length check, and nothing is sent.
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
                        scanCode(result, id);
                    }
                }

            }
        } else if (requestCode == 100) {
            // Any return from JoinInfoActivity reloads the status, whatever the result code.
            loadCustomerStatus();
        }
    }

    /**
     * Same scan request as the recent list, but the reply goes to signCallback, which reloads this
     * list.
     */
    private void scanCode(String code, String courseId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("code", code);
        params.put("course_id", courseId);
        ActivityApi.request(activity, "http://service.example/mei/api/v1/activity/activity_scan_code", params, signCallback, true);
    }

    @Override
    public void onClick(View v) {

    }

    private JsonCallback customerStatusCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject object, Map<String, String> headers) {

            // Responses that isSuccess rejects, and a missing data object, leave the list
            // unchanged.
            if (ActivityApi.isSuccess(object)) {
                JSONObject obj = object.optJSONObject("data");

                if (obj != null) {
                    JSONArray array = obj.optJSONArray("apply_course_info");
                    if (array != null && array.length() > 0) {
                        // The id buffer and the list are reset and the empty state shown first. A
                        // response whose stores carry no courses therefore ends with the empty
                        // view.
                        courseIds = new StringBuilder();
                        dataList.clear();
                        onNoCache();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject store = array.optJSONObject(i);

                            // Null or empty store objects are skipped.
                            if (store == null || store.length() <= 0)
                                continue;
                            String storeName = store.optString("name");
                            String id = store.optString("store_id");
                            String address = store.optString("address");
                            String avatar = store.optString("activity_id");
                            store.optInt("is_course");
                            JSONArray courseArray = store.optJSONArray("store_course_list");
                            if (courseArray != null && courseArray.length() > 0)
                                for (int j = 0; j < courseArray.length(); j++) {
                                    JSONObject course = courseArray.optJSONObject(j);

                                    // One item per course, each repeating its store's fields:
                                    // avatar holds activity_id, title the store_id, content the
                                    // name, createdAt the address and userName the sign status.
                                    // The author holds the course data.
                                    Conversation2 chat = new Conversation2();
                                    chat.setAvatar(avatar);
                                    chat.setCreatedAt(address);
                                    chat.setTitle(id);
                                    chat.setContent(storeName);
                                    Conversation2.Author author = new Conversation2.Author();
                                    author.setName(course.optString("course_name"));
                                    author.setId(course.optString("id"));
                                    chat.setUserName(course.optString("customer_sign_status"));
                                    courseIds.append(course.optString("id")).append(",");
                                    author.setAvatarUrl(course.optString("type"));
                                    author.setStartTime(course.optString("course_start_time"));
                                    author.setSignature(course.optString("apply_time"));
                                    author.setStatus(course.optInt("course_status"));
                                    chat.setAuthor(author);
                                    dataList.add(chat);
                                }
                        }

                        // The list is shown only when at least one course was added.
                        if (dataList.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        if (!TextUtils.isEmpty(courseIds)) {
                            // Drops the trailing comma: "12,34," has its last comma at 5, so
                            // "12,34" is saved.
                            int index = courseIds.lastIndexOf(",");
                            if (index != -1) {
                                String str = courseIds.substring(0, index);
                                PrefsUtil.putString2(ChunyuApp.instance, "join_course_id", str.toString());
                            }

                        }

                    } else {
                        // No courses at all: the list is cleared, the empty state shown, and the
                        // saved ids set to an empty string.
                        dataList.clear();
                        recyclerView.getAdapter().notifyDataSetChanged();
                        onNoCache();
                        PrefsUtil.putString2(ChunyuApp.instance, "join_course_id", "");
                    }
                }
            }
        }

        @Override
        public void onError(String msg) {

        }
    };

    /**
     * A code other than "0" shows the server's message; "0" reloads the status list. Errors are
     * ignored.
     */
    private JsonCallback signCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject object, Map<String, String> headers) {

            JSONObject result = object.optJSONObject("result");
            String code = result.optString("code");
            if (!"0".equalsIgnoreCase(code)) {
                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            } else {
                loadCustomerStatus();
            }
        }

        @Override
        public void onError(String msg) {

        }
    };

    /**
     * Stores the opposite of its argument. Passing false sets emptyHintEnabled true and also turns
     * refresh off; passing true sets it false.
     */
    public void setEmptyHintEnabled(boolean emptyHintEnabled) {
        if (emptyHintEnabled) {
            this.emptyHintEnabled = false;
        } else {
            this.emptyHintEnabled = true;
            setRefreshEnabled(false);
        }
    }

    /**
     * Implemented by the host to react when the list reaches its top.
     */
    public interface JoinedCallback {
        void onRefresh();
    }
}
