/*
 * Shows the point-reward list for one tag. onDataReady requests a page, parseResponse copies each
 * returned item into the provider's exchange table, and createLoader reads that table back
 * filtered by user id and tagId. Tapping exchange on a row either confirms a single-item exchange
 * in a dialog and posts it, refreshing the list on success, or opens DiscountActivity for a
 * multi-item reward. currentPage, pageSize, tagId, emptyView, requestCallback and refresh come
 * from BaseCursorListFragment. newAdapter passes pointLevel, which is set only in initViews.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.RewardAdapter;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.activity.DiscountActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointRewardFragment extends BaseCursorListFragment {

    /**
     * Holds the latest confirmation dialog; each confirmation replaces it.
     */
    private CommonDialog dialog;

    private String pointLevel;

    /**
     * loadId is used both as the loader id and, as a string, as tagId, so each instance keeps its
     * own rows in the shared table: loadId 3 stores and reads rows whose type is "3".
     */
    public static BaseCursorListFragment newInstance(String pointLevel, int loadId) {
        return createWithArgs(pointLevel, loadId, String.valueOf(loadId),
                R.layout.base_fragment_item_layout1, new PointRewardFragment());
    }

    /**
     * Stores tagId, load_id, layoutResId and point_level. A null fragment is returned as is, with
     * no arguments.
     */
    public static BaseCursorListFragment createWithArgs(String pointLevel, int load_id,
                                                        String tagId, int layoutId, BaseCursorListFragment fragment) {
        if (fragment != null) {
            Bundle args = new Bundle(4);
            args.putString("tagId", tagId);
            args.putInt("load_id", load_id);
            args.putInt("layoutResId", layoutId);
            args.putString("point_level", pointLevel);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void initViews(LayoutInflater inflater, View contentView) {
        // A missing "point_level" key gives null, which is passed on to the adapter unchanged.
        pointLevel = (String) getArguments().get("point_level");
    }

    @Override
    protected CursorAdapter newAdapter() {
        RewardAdapter adapter = new RewardAdapter(activity, pointLevel, null);
        adapter.setRewardListener(new RewardAdapter.OnRewardExchangeListener() {
            @Override
            public void onExchange(final String exchangeId, String exchange) {
                // Only the exact string "0" takes the single-item dialog path; any other value,
                // including empty or null, opens the multi-item page.
                if (TextUtils.equals("0", exchange)) {
                    // 单品：直接对话框确认兑换
                    showExchangeConfirm(exchangeId);
                } else {
                    // 多品：进入可兑换列表页
                    startActivity(new Intent(activity, DiscountActivity.class)
                            .putExtra("exchange_id", exchangeId));
                }
            }
        });
        return adapter;
    }

    /**
     * Only BUTTON_POSITIVE sends the exchange request, and any button press dismisses the dialog.
     */
    private void showExchangeConfirm(final String exchangeId) {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity)
                .setMessage("是否确认兑换？")
                .setNegativeButton("否")
                .setPositiveButton("是")
                .setCancelable(true)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            exchangeItem(exchangeId);
                        }
                        dialog.dismiss();
                    }
                });
        // The field is overwritten here, and a dialog stored earlier is not dismissed by this
        // code.
        dialog = null;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the token and item id; the reply is handled by exchangeCallback.
     */
    private void exchangeItem(String exchangeId) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        params.put("item_id", exchangeId);
        ActivityApi.request(activity, "http://api.example/mei/api/v1/shop/exchange_item", params, exchangeCallback, false);
    }

    /**
     * Reads code and message from the nested "result" object. Code 0 shows the success toast and
     * calls refresh so the list reloads; any other code toasts the server's message. A missing
     * code or message throws JSONException, which is printed, and nothing is shown. Network errors
     * are ignored.
     */
    JsonCallback exchangeCallback = new JsonCallback() {
        @Override
        public void onError(String error) {
        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> headers) {
            JSONObject json = result.optJSONObject("result");
            try {
                if (json.getInt("code") == 0) {
                    // 兑换成功
                    ToastUtils.showMessage(activity, "兑换成功，请在我的-我的代金券中查看");
                    refresh();
                } else {
                    String tip = json.getString("message");
                    ToastUtils.showMessage(activity, tip);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for one page: page comes from currentPage, size from pageSize, and user_type is fixed
     * at "1". The reply goes to the inherited requestCallback.
     */
    @Override
    protected void onDataReady() {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        params.put("page", String.valueOf(currentPage));
        params.put("user_type", "1");
        params.put("size", String.valueOf(pageSize));
        ActivityApi.request(activity, "http://api.example/mei/api/v1/shop/list_item", params, requestCallback, false);
    }

    @Override
    protected boolean parseResponse(JSONObject json) {
        boolean needManageCursor = false;
        JSONObject result = json.optJSONObject("result");
        try {
            if (result.getInt("code") == 0) {
                // The item array sits at data.data at the top level of the response, beside
                // "result" rather than inside it.
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray allData = data.optJSONArray("data");
                    if (allData != null) {
                        int count = allData.length();
                        if (count > 0) {
                            ContentResolver cr = activity.getContentResolver();
                            ContentValues[] cvs = new ContentValues[count];
                            for (int i = 0; i < count; i++) {
                                JSONObject temp = allData.optJSONObject(i);
                                ContentValues cv = new ContentValues();
                                // Every row is stamped with the current user id and tagId so the
                                // createLoader filter selects it. Fields missing from the JSON
                                // become empty strings through optString.
                                try {
                                    cv.put("reward_id", temp.optString("id"));
                                    cv.put("user_id", AccountManager.getUserId());
                                    cv.put("reward_name", temp.optString("name"));
                                    cv.put("created_at", temp.optString("created_at"));
                                    cv.put("point", temp.optString("points"));
                                    cv.put("status", temp.optString("change_state"));
                                    cv.put("describe", temp.optString("description"));
                                    cv.put("exchange", temp.optString("multi_items"));
                                    cv.put("rank", temp.optString("rank"));
                                    cv.put("type", tagId);
                                    // Only the first item of page 1 gets first_page set.
                                    if (i == 0 && currentPage == 1) {
                                        cv.put("first_page", true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                cvs[i] = cv;
                            }
                            if (cr != null && cr.bulkInsert(ChunyuContract.ExchangeTable.contentUri, cvs) > 0) {
                                needManageCursor = true;
                            }
                        } else {
                            // An empty page 1 deletes this user's rows for this tag and shows the
                            // empty view; an empty later page leaves stored rows untouched.
                            if (currentPage == 1) {
                                activity.getContentResolver().delete(ChunyuContract.ExchangeTable.contentUri,
                                        "user_id =? AND type =? ", new String[]{AccountManager.getUserId(), tagId});
                                onNoCache();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return needManageCursor;
    }

    @Override
    protected void onCursorLoaded(Cursor data) {

    }

    /**
     * Always true, so every load or refresh goes to the network whatever the change flag or update
     * time.
     */
    @Override
    protected boolean shouldRequest(boolean isRefresh, boolean changed, long updateTime) {
        return true;
    }

    /**
     * Loads all columns for the current user id and this tagId, in the provider's default order.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(activity, ChunyuContract.ExchangeTable.contentUri, null, "user_id=?" +
                " AND type=? ", new String[]{AccountManager.getUserId(), tagId}, null);
    }

    /**
     * Shows the empty view with a no-data message and icon. Clearing the click listener makes
     * tapping it do nothing.
     */
    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(null);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
        }
    }
}
