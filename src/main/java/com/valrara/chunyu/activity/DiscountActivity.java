/*
 * Lets a user redeem an exchange item. The item id comes from the launching Intent, and the screen
 * requests both the store list and that item's detail options. The user picks one store and one
 * option through dialogs and types a staff number. submitExchange checks the picks and posts all
 * five values. On a "0" result code it opens ExchangeActivity for a result, and this screen closes
 * itself when that returns result code 1. Back and the left button share one path, which asks
 * before leaving once anything has been chosen or typed.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.Badge;
import com.valrara.chunyu.model.Tag;
import com.valrara.chunyu.widget.OpenStoreDialog;
import com.valrara.chunyu.widget.StoreDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountActivity extends BaseActivity {
    /**
     * Read once from the Intent in setupView and sent unchanged as item_id by both the detail
     * request and the exchange request.
     */
    private String exchangeId;
    /**
     * Stays null until a store is picked in the dialog; submitExchange refuses to post while it is
     * empty.
     */
    private String storeId;
    /**
     * Set only by the item dialog, which opens only after the detail request has filled items, so
     * a non-empty value implies exchangeId was present.
     */
    private String detailId;
    /**
     * Captured from the edit text at submit time, not as the user types.
     */
    private String employeeId;

    private EditText staffCodeEdit;
    private TextView storeChooseView;
    private TextView itemChooseView;
    private TextView helpNoticeView;
    private Button nextButton;

    /**
     * Written by the network callbacks and read when a chooser opens. Each callback clears and
     * refills its list, so a repeated response replaces entries instead of appending.
     * Copy-on-write iterators work on a snapshot, so a refill during iteration does not disturb
     * it.
     */
    private CopyOnWriteArrayList<Badge> stores;
    private CopyOnWriteArrayList<Tag> items;

    @Override
    protected CharSequence getRightButtonText() {
        return "兑换历史";
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_discount_layout;
    }

    @Override
    protected void setupView() {
        // The lists must exist before the load requests go out, because the callbacks call clear
        // and add on them.
        exchangeId = getIntent().getStringExtra("exchange_id");
        items = new CopyOnWriteArrayList<Tag>();
        stores = new CopyOnWriteArrayList<Badge>();
        loadStoreList();
        loadItemDetail();
        storeChooseView = (TextView) findViewById(R.id.text_store_choose);
        itemChooseView = (TextView) findViewById(R.id.text_item_choose);
        helpNoticeView = (TextView) findViewById(R.id.text_help_notice);
        staffCodeEdit = (EditText) findViewById(R.id.text_staff_code);
        nextButton = (Button) findViewById(R.id.btn_next);
        storeChooseView.setOnClickListener(this);
        itemChooseView.setOnClickListener(this);
        helpNoticeView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_store_choose:
                // While the list is empty (request pending, failed or returned no rows), the tap
                // does nothing and shows no message.
                if (stores.size() > 0) {
                    OpenStoreDialog dialog = new OpenStoreDialog(DiscountActivity.this, stores, new OpenStoreDialog.OpenStoreSelectListener() {

                        @Override
                        public void onStoreSelected(String text, String id) {
                            // Keeps the visible text and the submitted id in step; the colour
                            // change marks the field as chosen.
                            if (storeChooseView != null) {
                                storeChooseView.setText(text);
                                storeId = id;
                                storeChooseView.setTextColor(getResources().getColor(R.color.default_text_color));
                            }

                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.text_item_choose:
                if (items.size() > 0) {
                    StoreDialog itemDialog = new StoreDialog(DiscountActivity.this, items, new StoreDialog.StoreSelectListener() {

                        @Override
                        public void onStoreSelected(String text, String id) {
                            if (itemChooseView != null) {
                                itemChooseView.setText(text);
                                detailId = id;
                                itemChooseView.setTextColor(getResources().getColor(
                                        R.color.default_text_color));
                            }

                        }
                    });
                    itemDialog.show();
                }
                break;
            case R.id.text_help_notice:
                showHelpDialog();
                break;
            case R.id.btn_next:
                submitExchange();                
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is dismissed on any button, but only the positive one finishes the activity.
     * Negative or cancel keeps the entered data.
     */
    private void showExitDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(getString(R.string.exchange_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Uses a custom dialog layout with a single acknowledge button that just closes it.
     */
    private void showHelpDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(getString(R.string.exchange_help_notice)).setTitle(getString(R.string.exchange_get_code)).setPositiveButton("我知道了").setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    dialog.dismiss();
                }
            }
        });
        builder.create(R.layout.dialog_customer_special_layout).show();
    }

    /**
     * With no exchange_id, no request is made. items stays empty, so the item chooser never opens
     * and submit stops at the item check.
     */
    private void loadItemDetail() {
        if (TextUtils.isEmpty(exchangeId)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("item_id", exchangeId);
        ActivityApi.request(this, "http://api.shop.example/mei/api/v1/shop/item_detail", params, itemListCallback, true);
    }

    private void loadStoreList() {
        Map<String, String> params = new HashMap<String, String>();
        ActivityApi.request(this, "http://api.shop.example/mei/api/v1/store/store_list", params, storeListCallback, true);
    }

    /**
     * Only a response that ActivityApi.isSuccess accepts touches the list. If "data" is absent,
     * array.length() throws before clear runs, so the old list survives. onError leaves the list
     * unchanged and shows nothing.
     */
    JsonCallback storeListCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> headers) {
            try {
                if (ActivityApi.isSuccess(json)) {
                    JSONArray array = json.optJSONArray("data");
                    int count = array.length();
                    stores.clear();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = array.optJSONObject(i);
                        // For example, a data row {"id":"7","name":"A"} becomes a Badge with id
                        // "7" and name "A". A missing key gives an empty string from optString.
                        Badge badge = new Badge();
                        String id = item.optString("id");
                        String name = item.optString("name");
                        badge.id = id;
                        badge.name = name;
                        stores.add(badge);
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

    /**
     * Same parsing as the store callback, but it builds Tag objects into items for the item
     * chooser.
     */
    JsonCallback itemListCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> headers) {
            try {
                if (ActivityApi.isSuccess(json)) {
                    JSONArray array = json.optJSONArray("data");
                    int count = array.length();
                    items.clear();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = array.optJSONObject(i);
                        Tag tag = new Tag();
                        String id = item.optString("id");
                        String name = item.optString("name");
                        tag.id = id;
                        tag.name = name;
                        items.add(tag);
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

    /**
     * Success here is judged by result.code alone, compared case-insensitively to "0", not by
     * ActivityApi.isSuccess. Any other code toasts result.message on the application context. A
     * missing "result" object throws and is caught, so the user sees nothing.
     */
    JsonCallback exchangeCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> headers) {
            try {
                JSONObject result = json.optJSONObject("result");
                if ("0".equalsIgnoreCase(result.optString("code"))) {
                    String id = json.optString("data");
                    // The data string is passed on as the "id" extra. Request code 100 is not
                    // checked when the result comes back.
                    startActivityForResult(new Intent(DiscountActivity.this, ExchangeActivity.class).putExtra("id", id), 100);
                } else {
                    String message = result.optString("message");
                    ToastUtils.showMessage(ChunyuApp.instance, message);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result code of 1 closes this screen regardless of request code. Other codes
        // keep it open with its fields intact, so the user can submit again.
        if (resultCode == 1) {
            finish();
        }
    }

    /**
     * Checks run in order store, item, staff number. The first empty one shows its toast and
     * stops, so only one message appears per tap. exchangeId is not checked here; it is guaranteed
     * only indirectly through detailId.
     */
    private void submitExchange() {
        employeeId = staffCodeEdit.getText().toString();
        if (TextUtils.isEmpty(storeId)) {
            ToastUtils.showMessage(DiscountActivity.this, "请选择您要前往的门店");
            return;
        }
        if (TextUtils.isEmpty(detailId)) {
            ToastUtils.showMessage(DiscountActivity.this, "请选择您需要做的项目");
            return;
        }
        if (TextUtils.isEmpty(employeeId)) {
            ToastUtils.showMessage(DiscountActivity.this, "请输入员工工号");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The token is fetched at submit time, so it reflects the current login rather than the
        // one when the screen opened.
        params.put("token", AccountManager.getToken());
        params.put("item_id", exchangeId);
        params.put("store_id", storeId);
        params.put("detail_id", detailId);
        params.put("employee_id", employeeId);
        ActivityApi.request(this, "http://api.shop.example/mei/api/v1/shop/exchange_item", params, exchangeCallback, true);
    }

    /**
     * The check reads the chooser views' text, so it relies on those views starting empty until a
     * selection sets them.
     */
    @Override
    protected void clickLeftButton() {
        // ask before leaving when anything has been entered
        if (TextUtils.isEmpty(staffCodeEdit.getText().toString())
                && TextUtils.isEmpty(storeChooseView.getText().toString())
                && TextUtils.isEmpty(itemChooseView.getText().toString())) {
            // The keyboard is hidden before the base class handles the left button, so it is not
            // left showing when the screen goes away.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view, a null token is passed instead of calling getWindowToken on
            // null.
            inputMethodManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            super.clickLeftButton();
        }else{
            showExitDialog();
        }
    }

    /**
     * Routing back through clickLeftButton gives the hardware key the same confirm-before-leaving
     * rule.
     */
    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    @Override
    protected void clickRightButton() {
        // Plain startActivity, so returning from history does not trigger onActivityResult here.
        startActivity(new Intent(this,ExchangeHistoryActivity.class));
    }
}
