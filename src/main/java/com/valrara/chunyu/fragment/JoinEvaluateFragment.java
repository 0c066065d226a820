/*
 * Lists the user's course review entries and caches each page in the event table, keyed by user id
 * and tagId, which a CursorLoader then reads back. Taps on adapter rows go to joinListener, which
 * picks a screen by the row's flag. Screens started with request code 100 trigger a reload when
 * they return result 1 or 2. Request code 101 handles scanned text: a code is extracted and posted
 * to the scan endpoint, and a successful scan also reloads the list. An optional collapse listener
 * is told when the list reports reaching its top.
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
import com.valrara.chunyu.activity.JoinProcessActivity;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.adapter.JoinCourseAdapter2;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 心得点评
 */
public class JoinEvaluateFragment extends BaseCursorListFragment {

    /**
     * Optional listener. While it is null, onTopReached does nothing.
     */
    private OnRequestCollapseListener listener;
    /**
     * Decides whether the empty view shows an icon. It is set only through setHasFilter, which
     * stores the opposite of its argument.
     */
    private boolean hasFilter;

    public static BaseCursorListFragment newInstance(int tagId){
        return newInstance(tagId, String.valueOf(tagId), R.layout.base_fragment_item_layout1, new JoinEvaluateFragment());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {

    }

    public void setListener(OnRequestCollapseListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false on every path, whatever the insert count. The data reaches the list only
     * through the rows written to the content resolver.
     */
    @Override
    protected boolean parseResponse(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        try {
            // Only a result code of 0 is processed. Any other code leaves the cache as it is, and
            // a non-integer code is caught as a JSONException.
            int code = result.getInt("code");
            if (code == 0) {
                JSONObject data = response.optJSONObject("data");
                JSONArray rows = data.optJSONArray("rows");
                int length = rows.length();
                // An empty first page clears this user's cached rows for this tag and shows the
                // empty view. An empty later page changes nothing.
                if (length <= 0){
                    if(currentPage == 1){
                        activity.getContentResolver().delete(ChunyuContract.EventTable.contentUri,"user_id=? AND type=? ", new String[]{AccountManager.getUserId(),tagId});
                        onNoCache();
                    }

                }else{
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues[] values = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        JSONObject info = rows.optJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // Each row has its own try block, so a failing row still leaves its partly
                        // filled ContentValues in the array. This keeps one entry per index for
                        // bulkInsert.
                        try {
                            JSONObject storeVo  = info.optJSONObject("store_vo");
                            // Store columns are written only when the row has a store_vo object.
                            // Otherwise those columns are not set.
                            if (storeVo != null) {
                                cv.put("store_id", storeVo.optString("id"));
                                cv.put("store_name", storeVo.optString("name"));
                                cv.put("store_address", storeVo.optString("address"));
                                cv.put("store_phone", storeVo.optString("phone"));
                            }
                            cv.put("user_id", AccountManager.getUserId());
                            cv.put("type", tagId);
                            cv.put("course_id", info.optString("id"));
                            cv.put("course_type", info.optString("type"));
                            cv.put("reply_status",info.optString("reply_status"));
                            cv.put("reply_id",info.optString("reply_id"));
                            // The server's record_id is kept as sign_in_id, and course_start_time
                            // is kept as course_time.
                            cv.put("sign_in_id",info.optString("record_id"));

                            cv.put("course_name", info.optString("course_name"));
                            cv.put("course_status",info.optString("course_status"));
                            cv.put("course_time",info.optString("course_start_time"));

                            if(i == 0 && currentPage == 1){
                                cv.put("first_page", true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        values[i] = cv;
                    }
                    if (contentResolver != null) {
                        int row = contentResolver.bulkInsert(ChunyuContract.EventTable.contentUri, values);
                        if(row > 0){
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
        // Uses the same user_id and type filter as the insert and the empty-page delete, so all
        // three act on the same set of rows.
        return new CursorLoader(
                activity,
                ChunyuContract.EventTable.contentUri,
                null,
                "user_id=? AND type=? ",new String[]{AccountManager.getUserId(),tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater mInflater, View layout) {
        // Pushes the empty view down by the margin_header_list_empty offset. The cast requires the
        // empty view's layout params to be FrameLayout.LayoutParams.
        int dp = getResources().getDimensionPixelOffset(R.dimen.margin_header_list_empty);
        ((FrameLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0, dp, 0, 0);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        loadData(false, false);
    }
    /**
     * The meaning is inverted: true stores false, while false stores true and turns
     * pull-to-refresh off. Nothing in this class turns refresh back on.
     */
    public void setHasFilter(boolean hasFilter){
        if(hasFilter){
            this.hasFilter = false;
        }else{
            this.hasFilter = true;
            setRefreshEnabled(false);
        }
    }

    private JoinCourseAdapter2.JoinClickListener joinListener = new JoinCourseAdapter2.JoinClickListener() {
        @Override
        public void onJoinClick(String questionId, int type, String signInId, int flag, int replyId) {
            // Users whose type is 2 only get a toast and cannot open any review screen.
            if(AccountManager.getCurrentUser().type == 2){
                ToastUtils.showMessage(activity, "示例员工无法点评");
            }
            else{
                // Both the question id and the sign-in id must be non-empty. Otherwise a toast
                // reports that store and course info could not be loaded.
                if (!TextUtils.isEmpty(questionId) && !TextUtils.isEmpty(signInId )){
                    // Flag 4 opens the web review screen, with type given as the string "2". Flag
                    // 0 opens the question screen, with type given as the int 2. Both use request
                    // code 100, so onActivityResult can reload.
                    if( flag == 4){
                        startActivityForResult(new Intent(activity, PrizeWebViewActivity.class)
                                .putExtra("type","2").
                                        putExtra("reply_id",replyId), 100);
                    }
                    else {
                        if(flag == 0){
                            startActivityForResult(new Intent(activity, PublicQuestionActivity.class)
                                    .putExtra("type",2)
                                    .putExtra("question_id",questionId)
                                    .putExtra("signIn_id",signInId), 100);
                        }
                        else {
                            // Flag 2 opens the process screen with plain startActivity, so
                            // returning from it never reloads. Any other flag does nothing.
                            if(flag == 2){
                                startActivity(new Intent(activity,JoinProcessActivity.class).putExtra("is_notice",false)
                                        .putExtra("reply_id",replyId));
                            }
                        }
                    }
                }
                else{
                    ToastUtils.showMessage(activity, "门店和课程信息获取失败");
                }
            }

        }
    };

    @Override
    protected CursorAdapter newAdapter() {
        // The adapter starts with no cursor. Row clicks are routed to joinListener.
        JoinCourseAdapter2 adapter = new JoinCourseAdapter2(activity, null, true);
        adapter.setListener(joinListener);
        return adapter;
    }

    @Override
    protected void onTopReached() {
        // The base class hook for reaching the top is forwarded to the collapse listener, if one
        // is set.
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountManager.getToken());
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        // Sends the same token, page and size as refreshData, with the response going to the
        // inherited requestCallback.
        ActivityApi.request(activity, "http://api.example/mei/api/v1/activity/comment_list",
                params, requestCallback, false);
    }
    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            // The icon is shown only when hasFilter is true, which happens after
            // setHasFilter(false). Otherwise only the text is set.
            if(hasFilter){
                emptyView.setState(EmptyView.State.NO_DATA, "暂时没有点评", R.drawable.ico_empty_message);
            }else{
                emptyView.setState(EmptyView.State.NO_DATA, "暂时没有点评");
            }

            emptyView.setOnClickListener(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (data != null) {
                String codeResult = data.getStringExtra("result");
                String courseId = data.getStringExtra("course_id");
                if (codeResult != null) {
                    // The scanned text may be a link carrying "code=..."
                    if (codeResult.contains("code=")) {
                        int index = codeResult.indexOf("code=");
                        // Takes everything after the first "code=". For "id=7&code=AB12", index is
                        // 5, the length 14 is greater than 10, and "AB12" is sent. Text that ends
                        // with "code=" submits nothing.
                        if (codeResult.length() > index + 5) {
                            codeResult = codeResult.substring(index + 5, codeResult.length());
                            if (!TextUtils.isEmpty(codeResult)) {
                                submitScanCode(codeResult, courseId);
                            }else{
                                submitScanCode(data.getStringExtra("result"),courseId);
                            }
                        }
                    } else {
                        // Scanned text without "code=" is sent whole, as the code.
                        submitScanCode(data.getStringExtra("result"),courseId);
                    }

                }
            }
        }
        else if(requestCode == 100){
            // Only custom results 1 or 2 reload the list. RESULT_OK (-1) and RESULT_CANCELED (0)
            // are ignored.
            if(resultCode == 1 ||resultCode == 2){
                onDataReady();
            }
        }
    }
    /**
     * courseId is taken from the result extra as it is, and may be null if that extra is missing.
     */
    private void submitScanCode(String code, String courseId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", AccountManager.getToken());
        map.put("code", code);
        map.put("course_id", courseId);
        ActivityApi.request(activity, "http://api.example/mei/api/v1/activity/activity_scan_code", map, scanCallback, true);
    }

    private JsonCallback scanCallback = new JsonCallback() {

        @Override
        public void onError(String errorMsg) {

        }
        @Override
        public void onSuccess(JSONObject response, Map<String, String> headers) {
            JSONObject result = response.optJSONObject("result");
            // The code is compared as the string "0". Any other value shows the server's message,
            // while "0" reloads the list.
            if (!"0".equalsIgnoreCase(result.optString("code"))) {
                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
            else{
                onDataReady();
            }
        }
    };

    /**
     * Acts like scanCallback with the branches in the opposite order, and inside a try that
     * swallows any exception, including a missing result object.
     */
    private JsonCallback reloadCallback = new JsonCallback() {

        @Override
        public void onError(String errorMsg) {

        }
        @Override
        public void onSuccess(JSONObject response, Map<String, String> headers) {
            try {
                JSONObject result = response.optJSONObject("result");
                if ("0".equalsIgnoreCase(result.optString("code"))) {
                    onDataReady();
                }
                else{
                    String message = result.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
                }
            } catch (Exception e) {

            }
        }
    };


    /**
     * Implemented by the host to react when the list reaches its top.
     */
    public interface OnRequestCollapseListener {
        void onDone();
    }

    /**
     * No view clicks are handled by this fragment.
     */
    @Override
    public void onClick(View v) {

    }

    public void refreshData() {
        // Makes the same request as onDataReady, but only while the fragment still has an
        // activity.
        if (activity != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            params.put("page", String.valueOf(currentPage));
            params.put("size", String.valueOf(pageSize));
            ActivityApi.request(activity, "http://api.example/mei/api/v1/activity/comment_list",
                    params, requestCallback, false);
        }
    }
}
