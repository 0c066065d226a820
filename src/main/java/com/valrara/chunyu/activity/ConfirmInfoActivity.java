/*
 * Shows the customer, item and code of one checked order, fetched from the server by the order id
 * in the id extra. setupView sends the request before looking up its views. The callback fills
 * each group of views only when its JSON object and its views are present. A result code other
 * than "0" shows the server's message as a toast instead.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 核销后的确认信息页面
 */
public class ConfirmInfoActivity extends BaseActivity {

    private TextView customerNameView, customerPhoneView, customerCardView, customerGradeView; // 用户的基本信息
    private TextView itemView; // 用户的项目名称
    private TextView codeView; // 用户的二维码
    private EditText codeEdit; // 输入码
    /**
     * Read from the id extra; when it is empty no request is sent.
     */
    private String orderId; // 对应订单id

    /**
     * 获取核查后的订单
     */
    private void requestOrderDetail() {
        // Only a non-empty order id is requested; the token is added without a check.
        if (!TextUtils.isEmpty(orderId)) {
            Map<String, String> requestMap = new HashMap<String, String>();
            String token = AccountManager.getToken();
            requestMap.put("token", token);
            requestMap.put("id", orderId);
            ActivityApi.request(ConfirmInfoActivity.this, "http://app-server.example/mei/api/v1/shop/order_detail", requestMap, orderListener, false);
        }
    }

    JsonCallback orderListener = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject response, Map<String, String> requestHeaders) {
            // Success means result.code equals "0", compared ignoring case. Any other code shows
            // result.message as a toast through the application context.
            JSONObject resultObj = response.optJSONObject("result");
            if ("0".equalsIgnoreCase(resultObj.optString("code"))) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // 用户信息
                    JSONObject userObj = data.optJSONObject("user");
                    // The grade comes from data.level, not from the user object.
                    String grade = data.optString("level");
                    if (userObj != null && customerNameView != null && customerCardView != null && customerGradeView != null && customerPhoneView != null) {
                        String name = userObj.optString("name");
                        // An empty or missing name falls back to the nickname.
                        name = TextUtils.isEmpty(name) ? userObj.optString("nickname") : name;
                        String card = userObj.optString("card_id");
                        String phone = userObj.optString("phone");
                        customerNameView.setText(name);
                        customerCardView.setText(card);
                        customerGradeView.setText(grade);
                        customerPhoneView.setText(phone);
                    }

                    // 用户项目
                    JSONObject itemObj = data.optJSONObject("deatil");
                    // The item name is read from the object under the key deatil.
                    if (itemObj != null && itemView != null) {
                        String itemName = itemObj.optString("name");
                        itemView.setText(itemName);
                    }

                    // 用户二维码
                    JSONObject codeObj = data.optJSONObject("shop");
                    // shop.code fills the code text.
                    if (codeObj != null && codeView != null) {
                        String code = codeObj.optString("code");
                        codeView.setText(code);
                    }
                }
            } else {
                String toastMsg = resultObj.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, toastMsg);
            }
        }

        @Override
        public void onError(String error) {

        }
    };

    @Override
    protected void clickLeftButton() {
        // Hides the soft keyboard before closing; with nothing focused a null token is passed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.clickLeftButton();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * The request is sent before the views below are looked up, and the callback checks each view
     * for null before writing to it.
     */
    @Override
    protected void setupView() {
        // 初始化变量
        orderId = getIntent().getStringExtra("id");
        // 初始化网络请求
        requestOrderDetail();
        // 初始化控件
        customerNameView = (TextView) findViewById(R.id.text_customer_name);
        customerPhoneView = (TextView) findViewById(R.id.text_customer_phone);
        customerCardView = (TextView) findViewById(R.id.text_customer_card);
        customerGradeView = (TextView) findViewById(R.id.text_customer_grade);
        itemView = (TextView) findViewById(R.id.text_customer_item);
        codeView = (TextView) findViewById(R.id.text_code);
        codeEdit = (EditText) findViewById(R.id.edit_customer_code);

    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_confirm_info_layout;
    }

    @Override
    public void onClick(View v) {
    }
}
