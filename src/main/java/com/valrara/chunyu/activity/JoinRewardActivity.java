/*
 * Shows PointRewardFragment beneath a header that displays the user's accumulated points.
 * setupView finds the point label and requests the user level, and the callback fills the label
 * and caches the value in preferences. The right button opens UpgradeVipActivity with is_upgrade
 * set to true.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.PointRewardFragment;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoinRewardActivity extends BaseActivity {

    private TextView pointText;
    private int points;

    @Override
    protected Fragment createFragment() {
        return PointRewardFragment.newInstance("1",17);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_reward_header_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "升级VIP";
    }

    @Override
    protected void clickRightButton() {
        startActivity(new Intent(this,UpgradeVipActivity.class).putExtra("is_upgrade",true));
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * pointText must be found before the request is sent, because the callback writes into it.
     */
    @Override
    protected void setupView() {
        pointText = (TextView) findViewById(R.id.tv_point);
        loadUserLevel();
    }

    /**
     * Without a token no request is sent, and the label keeps whatever text the layout gives it.
     */
    private void loadUserLevel(){
        if (!TextUtils.isEmpty(AccountManager.getToken())){
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountManager.getToken());
            ActivityApi.request(this, "https://api.example/mei/api/v1/user/user_level",params, accountCallback, false);
        }
    }

    /**
     * Declared as a field initializer, so it exists before setupView; it only touches pointText
     * when the response arrives.
     */
    JsonCallback accountCallback = new JsonCallback() {
        @Override
        public void onError(String error) {
        }

        @Override
        public void onSuccess(JSONObject data, Map<String, String> headers) {
            if (ActivityApi.isSuccess(data)){
                JSONObject object = data.optJSONObject("data");
                if (object != null){
                    if (pointText != null){
                        // optInt yields 0 when acc_points is missing. The value fills the
                        // current_all_point format string.
                        points = object.optInt("acc_points");
                        pointText.setText(getResources().getString(R.string.current_all_point,points));
                        // The cache key is the user id with my_point appended. For example, user
                        // id 42 and 150 points store the string "150" under 42my_point.
                        if (!TextUtils.isEmpty(AccountManager.getUserId())){
                            PrefsUtil.putString2(JoinRewardActivity.this,AccountManager.getUserId() + "my_point",String.valueOf(points));
                        }
                    }
                }
            }
        }
    };
}
