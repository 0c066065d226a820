/*
 * Shows one discount order and lets the shop pass or refuse it. setupView reads the order id from
 * the intent, sends the detail request and binds the views. detailCallback fills the views, stores
 * the shop order id and locks both buttons if the order is already decided. A button tap opens a
 * confirm dialog, and its positive button sends the new status through updateOrderStatus.
 * statusCallback then locks the buttons and sets statusChanged, so going back returns result code
 * 1 only after a status update has succeeded.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.manager.AccountManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DiscountInfoActivity extends BaseActivity {
    /**
     * Set only after a successful status update; it makes leaving the screen report result code 1.
     */
    private boolean statusChanged;
    /**
     * Order id from the intent's "id" extra, used only for the detail request.
     */
    private String orderId;
    /**
     * Shop order id taken from the detail response; while it is empty, status updates are not
     * sent.
     */
    private String shopOrderId;

    private TextView customerName;
    private TextView customerGrade;
    private TextView timeText;
    private TextView discountText;
    private TextView storeAddress;
    private TextView customerCard;
    private TextView customerTime;
    private TextView customerCode;
    private Button passButton;
    private Button refuseButton;

    /**
     * Both formats are built in setupView and render the order's created_at value as milliseconds,
     * one as a date and one with the time.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_discount_info_layout;
	}

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        // Hides the soft keyboard first; with no focused view a null token is passed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        imm.hideSoftInputFromWindow(focusView == null ? null : focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Without a successful update no result is set.
        if(statusChanged) {
            setResult(1);
        }
        super.clickLeftButton();
    }

    @Override
    public void onBackPressed() {
        // Sends the hardware back key down the same path, so the result code is set either way.
        clickLeftButton();
    }

    @Override
	protected void setupView() {
        orderId = getIntent().getStringExtra("id");
        dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");

        // The detail request is sent before the views are looked up, which is why detailCallback
        // checks each view for null before writing to it.
        loadOrderDetail();
        this.customerName = (TextView) findViewById(R.id.text_customer_name);
        this.storeAddress = (TextView) findViewById(R.id.text_store_address);
        this.discountText = (TextView) findViewById(R.id.text_discount);
        this.timeText = (TextView) findViewById(R.id.text_time);
        this.customerGrade = (TextView) findViewById(R.id.text_customer_grade);
        this.customerCard = (TextView) findViewById(R.id.text_customer_card);
        this.customerTime = (TextView) findViewById(R.id.text_customer_time);
        this.customerCode = (TextView) findViewById(R.id.text_customer_code);
        this.passButton = (Button) findViewById(R.id.btn_pass);
        this.refuseButton = (Button) findViewById(R.id.btn_refused);

        this.passButton.setOnClickListener(this);
        this.refuseButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_pass:
                showConfirmDialog("1");
                break;
            case R.id.btn_refused:
                showConfirmDialog("2");
                break;
            default:
                break;
        }
    }

    private void loadOrderDetail() {
        // Without an order id no request is made and the views keep their layout defaults.
        if(!TextUtils.isEmpty(orderId))  {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            params.put("id", orderId);
            ActivityApi.request(this, "https://api.example/mei/api/v1/shop/order_detail", params, detailCallback, false);
        }
    }

    private void updateOrderStatus(String status) {
        // shopOrderId is filled only by detailCallback, so confirming before the details arrive
        // sends nothing.
        if(!TextUtils.isEmpty(shopOrderId)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            params.put("status", status);
            // The update is keyed by the shop order id from the response, not by the intent's
            // order id.
            params.put("id", shopOrderId);
            ActivityApi.request(this, "https://api.example/mei/api/v1/shop/edit_shop_order_status", params, statusCallback, false);
        }
    }

    // status "1" passes the order, "2" refuses it
    private void showConfirmDialog(final String status) {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        // Only "1" gets the pass notice; any other status gets the refuse notice.
        CharSequence msg = TextUtils.equals("1", status) ? getString(R.string.ensure_pass_notice) : getString(R.string.ensure_refuse_notice);
        builder.setMessage(msg).setPositiveButton("确认").setNegativeButton("取消").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes for either button, and only the positive one sends the update,
                // so cancelling changes nothing.
                dialog.dismiss();
                if(DialogInterface.BUTTON_POSITIVE == which) {
                    updateOrderStatus(status);
                }
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    JsonCallback detailCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> params) {
            // Success is the string code "0" inside "result"; any other code shows the server's
            // "message" as a toast.
            JSONObject responseObj = json.optJSONObject("result");
            String ret = responseObj.optString("code");
            if ("0".equalsIgnoreCase(ret)) {
                JSONObject dataObject = json.optJSONObject("data");
                if (dataObject != null) {
                    JSONObject userObj = dataObject.optJSONObject("user");
                    // The level comes from the data object itself, not from the user object.
                    String level = dataObject.optString("level");
                    if (userObj != null && customerName != null && customerGrade != null) {
                        String userName = userObj.optString("name");
                        // Falls back to the nickname when the name is missing or empty.
                        if(TextUtils.isEmpty(userName)) {
                            userName = userObj.optString("nickname");
                        }
                        customerName.setText(userName);
                        customerGrade.setText(level);
                    }

                    // The discount name is read from the "deatil" object.
                    JSONObject detailObj = dataObject.optJSONObject("deatil");
                    if (detailObj != null && discountText != null) {
                        String discount = detailObj.optString("name");
                        discountText.setText(discount);
                    }

                    JSONObject storeObj = dataObject.optJSONObject("store");
                    if (storeObj != null && storeAddress != null) {
                        String store = storeObj.optString("name");
                        storeAddress.setText(store);
                    }

                    JSONObject shopOrderObj = dataObject.optJSONObject("shop_order");
                    if (shopOrderObj != null && passButton != null && refuseButton != null) {
                        // Status "1" or "2" means the order is already decided: both buttons are
                        // disabled and the matching one is relabelled, while any other value
                        // leaves them usable.
                        String status = shopOrderObj.optString("status");
                        // Stored for updateOrderStatus, which sends nothing until this is set.
                        shopOrderId = shopOrderObj.optString("id");
                        if(TextUtils.equals("1", status)) {
                            passButton.setEnabled(false);
                            refuseButton.setEnabled(false);
                            passButton.setText("已通过");
                        } else if(TextUtils.equals("2", status)) {
                            passButton.setEnabled(false);
                            refuseButton.setEnabled(false);
                            refuseButton.setText("已拒绝");
                        }
                    }

                    JSONObject orderObj = dataObject.optJSONObject("shop");
                    if (orderObj != null && customerCard != null && customerCode != null
                            && timeText != null && customerTime != null) {
                        String cardNumber = orderObj.optString("code");
                        String code = orderObj.optString("msg_code");
                        // optLong yields 0 when the field is missing, so both labels then show the
                        // epoch date.
                        long time = orderObj.optLong("created_at");

                        // The same instant is formatted twice in the default time zone, as
                        // "yyyy.MM.dd" for the date label and as "yyyy-MM-dd-HH:mm" for the
                        // customer time label.
                        String timeStr = dateFormat.format(time);
                        String timeStr1 = dateTimeFormat.format(time);

                        timeText.setText(timeStr);
                        customerTime.setText(timeStr1);
                        customerCard.setText(cardNumber);
                        customerCode.setText(code);
                    }

                }
            } else {
                String msg = responseObj.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, msg);
            }
        }

        // Request errors are not reported, and the views keep whatever they held.
        @Override
        public void onError(String error) {
        }
    };

    JsonCallback statusCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> params) {
            JSONObject responseObj = json.optJSONObject("result");
            String ret = responseObj.optString("code");
            if ("0".equalsIgnoreCase(ret)) {
                // Marks the change so that going back returns result code 1.
                statusChanged = true;
                // Reads the "status" entry that updateOrderStatus put in the request, so the label
                // matches the choice the user confirmed.
                String status = params.get("status");

                // Both buttons are disabled whichever status was sent, so no further change can be
                // started here.
                passButton.setEnabled(false);
                refuseButton.setEnabled(false);

                // "1" relabels the pass button; any other status relabels the refuse button.
                if(TextUtils.equals("1", status)) {
                    passButton.setText("已通过");
                } else {
                    refuseButton.setText("已拒绝");
                }
            } else {
                String msg = responseObj.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, msg);
            }
        }

        @Override
        public void onError(String error) {
        }
    };
}
