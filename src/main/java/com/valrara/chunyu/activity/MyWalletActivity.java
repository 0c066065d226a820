/*
 * Shows the user's balance and lets them exchange it for one of four fixed amounts sent to an
 * 11-character phone number. setupView requests the balance asynchronously. balanceCallback stores
 * it, and refreshBalance turns it into maxAffordableIndex and greys out options the balance cannot
 * cover. selectAmount accepts only options up to that index. The send button opens a confirmation
 * dialog, and only its positive button calls submitExtract. exchangeCallback then lowers the local
 * balance and redraws.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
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
import com.valrara.chunyu.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity {
    /**
     * Taken from the server response and reduced locally after each successful exchange.
     */
    private double balance;
    private TextView balanceText;
    private EditText phoneEdit;
    private TextView[] amountViews;
    private Button extractButton;
    /**
     * Highest option index the balance covers, or -1 when it covers none. Options are assumed
     * ordered by cost.
     */
    private int maxAffordableIndex = -1;
    /**
     * -1 until the user taps an affordable option. It is not cleared after an exchange.
     */
    private int selectedIndex = -1;
    private CommonDialog confirmDialog;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_wallet_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "明细";
    }


    @Override
    protected void clickLeftButton() {
        // The caller receives result code 1 when the user leaves with the back button.
        setResult(1);
        super.clickLeftButton();
    }

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        startActivity(new Intent(this, WalletDetailActivity.class));
    }

    @Override
    protected void setupView() {
        balanceText = (TextView) findViewById(R.id.extract_number_text);
        phoneEdit = (EditText) findViewById(R.id.extract_phone_et);
        String phone = AccountManager.getCurrentUser().phone;
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
        }
        extractButton = (Button) findViewById(R.id.extract_get_btn);
        extractButton.setSelected(true);
        extractButton.setOnClickListener(this);
        TypedArray ta = getResources().obtainTypedArray(R.array.extract_number);
        amountViews = new TextView[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            amountViews[i] = (TextView) findViewById(ta.getResourceId(i, 0));
            amountViews[i].setOnClickListener(this);
        }
        ta.recycle();
        // Until this response arrives, maxAffordableIndex stays -1, so every option tap is
        // ignored.
        ActivityApi.getUserAmount(this, balanceCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.extract_get_btn:
                confirmExtract();
                break;
            case R.id.extract_1:
                selectAmount(0);
                break;
            case R.id.extract_2:
                selectAmount(1);
                break;
            case R.id.extract_3:
                selectAmount(2);
                break;
            case R.id.extract_4:
                selectAmount(3);
                break;
            default:
                break;
        }
    }

    // 选择 提取金额
    private void selectAmount(int index) {
        // For example, with a balance of 25, maxAffordableIndex is 1. Taps on index 2 or 3 are
        // then ignored, and any earlier selection is kept.
        if (index <= maxAffordableIndex) {
            selectedIndex = index;
            for (int i = 0; i < amountViews.length; i++) {
                amountViews[i].setSelected(i == selectedIndex);
            }
        }
    }

    private void confirmExtract() {
        String phone = phoneEdit.getText().toString();
        // Only the length is checked: exactly 11 characters, digits or not.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            ToastUtils.showMessage(this, getString(R.string.charge_edit_phone));
            return;
        }
        if (selectedIndex == -1) {
            ToastUtils.showMessage(this, getString(R.string.charge_select_charge));
            return;
        }
        StringBuilder message = new StringBuilder();
        // The dialog quotes the option's label text as shown on screen.
        message.append(getString(R.string.charge_will_extract)).append(amountViews[selectedIndex].getText().toString()).append(getString(R.string.charge_will_arrive)).append(phone);
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(message).setPositiveButton("是").setNegativeButton("否").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The negative button and cancelling only dismiss the dialog.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // 提取话费
                    submitExtract();
                }
            }
        });
        // Closes any earlier dialog so repeated taps do not stack dialogs.
        if (confirmDialog != null)
            confirmDialog.dismiss();
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    // 提交申请
    private void submitExtract() {
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountManager.getToken());
        // The amount sent is the option's label with the currency-unit string removed, leaving
        // just the number.
        map.put("amount", amountViews[selectedIndex].getText().toString().replaceAll(getString(R.string.charge_yuan), ""));
        map.put("phone", phoneEdit.getText().toString());
        ActivityApi.request(this, "http://api.example/mei/api/v1/activity_answer/exchange", map, exchangeCallback, false);
    }

    // 刷新余额，激活提取金额
    private void refreshBalance() {
        // Thresholds of 10, 20, 30 and 50 unlock options 0 to 3. For example, a balance of 30
        // gives index 2, and 9.99 gives -1.
        if (balance >= 50)
            maxAffordableIndex = 3;
        else if (balance >= 30)
            maxAffordableIndex = 2;
        else if (balance >= 20)
            maxAffordableIndex = 1;
        else if (balance >= 10)
            maxAffordableIndex = 0;
        else
            maxAffordableIndex = -1;
        if (amountViews != null) {
            // Walks down from index 3, greying every option above maxAffordableIndex. With index
            // 1, options 3 and 2 are greyed. Affordable options are not restyled here, and the
            // loop assumes at least four option views.
            for (int i = 3; i > maxAffordableIndex; i--) {
                amountViews[i].setBackgroundResource(R.drawable.bg_extract_wallet_default);
                amountViews[i].setTextColor(Color.parseColor("#888888"));
            }
        }

        // Prints "0" rather than the "0.0" that String.valueOf gives for a zero double.
        String tmp = "0";
        if (balance != 0) {
            tmp = String.valueOf(balance);
        }

        if (balanceText != null) {
            balanceText.setText(tmp);
        }
    }

    JsonCallback exchangeCallback = new JsonCallback() {
        @Override
        public void onError(String url) {

        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> headers) {
            JSONObject metaObj = result.optJSONObject("result");
            // Success is a code of "0" inside the "result" object. Any other code toasts the
            // server's message.
            if ("0".equalsIgnoreCase(metaObj.optString("code"))) {
                // Deducts the amount read from the callback's headers map, but only when the
                // balance covers it. refreshBalance then re-greys options and redraws the text.
                if (balance >= Double.parseDouble(headers.get("amount"))) {
                    balance = CommonUtils.subtract2(balance, Double.parseDouble(headers.get("amount")));
                }
                ToastUtils.showMessage(MyWalletActivity.this, "话费提取成功");
                refreshBalance();
            } else {
                String message = metaObj.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
        }
    };

    JsonCallback balanceCallback = new JsonCallback() {
        @Override
        public void onError(String url) {

        }

        @Override
        public void onSuccess(JSONObject response, Map<String, String> headers) {
            // A failed response leaves the balance and UI unchanged.
            if (!ActivityApi.isSuccess(response)) {
                return;
            }
            JSONObject data = response.optJSONObject("data");
            // A missing or empty "account" counts as zero. Otherwise optDouble parses it.
            if (TextUtils.isEmpty(data.optString("account")))
                balance = 0;
            else
                balance = data.optDouble("account");
            refreshBalance();
        }
    };
}
