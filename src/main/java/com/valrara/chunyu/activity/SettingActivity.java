/*
 * Settings screen. setupView routes the change-password, update, agreement, logout and version
 * views to onClick, and hides logout and change password unless an account is logged in.
 * Version-label taps go to onVersionTapped, which counts rapid taps and then shows a diagnostic
 * dialog offering DiagnosisActivity. The tap-tracking fields last only as long as this activity
 * instance.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.DialogUtil;
import com.valrara.chunyu.BuildConfig;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.manager.UpdateChecker;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.CommonUtils;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {

    private RelativeLayout changePasswordLayout;
    private Button exitButton;
    private TextView versionText;
    /**
     * Time in milliseconds of the previous version tap; clickCount counts consecutive taps, each
     * within one second of the one before.
     */
    private long lastClickTime = 0; // 点击时间
    private int clickCount = 0;

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_change_password:
                Intent intent = new Intent(SettingActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_update:
                UpdateChecker.check(this, false);
                break;
            case R.id.ll_protocol:
                Intent protoolIntent = new Intent();
                protoolIntent.putExtra("name", "用户协议");
                protoolIntent.setClass(this, WebViewActivity.class);
                protoolIntent.putExtra("url", "http://api.example/mei/system/agreement.html");
                startActivity(protoolIntent);
                break;
            case R.id.setting_exit_button:
                // 帐号退出
                AccountManager.logout(this);
                PrefsUtil.logout2(ChunyuApp.instance, false);
                break;
            case R.id.version_number_text:
                // 连续快速点击后弹出调试信息对话框
                onVersionTapped();
                break;
            default:
                break;
        }

    }

    private void onVersionTapped() {
        long currentTime = System.currentTimeMillis();
        // A gap over 1000 ms resets the count to 0, and a shorter gap increments it. The first tap
        // gives 0, and four further quick taps give 1 to 4, so the dialog opens on the fifth tap.
        // A sixth quick tap makes 5 and does not reopen it until a pause resets the count.
        if ((currentTime - lastClickTime) > 1000) {
            lastClickTime = System.currentTimeMillis();
            clickCount = 0;
        } else {
            lastClickTime = System.currentTimeMillis();
            clickCount++;
        }
        if (clickCount == 4) {
            String key = "";
            try {
                // Reads a key from the application's manifest metadata. Any failure, including
                // absent metadata, is swallowed and leaves the key blank in the dialog.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                key = meta.getString("RONG_CLOUD_APP_KEY");
            } catch (Exception e){
            }
            String flow = "";
            try {
                // Looks up another installed package's uid and sums its received and sent bytes.
                // For example, 131072 bytes times 8 is 1048576, and dividing by 1024 twice gives
                // 1.0. Positive values are rounded by CommonUtils.roundToOneDecimal. TrafficStats
                // returns -1 for each count when stats are unsupported, which gives a negative
                // value printed unrounded. If the package is missing, the traffic line stays
                // blank.
                ApplicationInfo ai = getPackageManager().getApplicationInfo("com.valrara.chunyufree", PackageManager.GET_ACTIVITIES);
                long rRxbyte = TrafficStats.getUidRxBytes(ai.uid);
                long rTxbyte = TrafficStats.getUidTxBytes(ai.uid);
                float mbps = (rRxbyte + rTxbyte) * 8 / 1024.0F / 1024.0F;
                flow = String.valueOf(mbps > 0 ? CommonUtils.roundToOneDecimal(mbps) : mbps) + " MB";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Intent intent = new Intent(SettingActivity.this, DiagnosisActivity.class);
                        startActivity(intent);
                    }

                }
            };
            String msg = "渠道号：7"
                    + "\n融云key：" + key
                    + "\n服务器：正式服"
                    + "\n流量：" + flow
                    + "\n编译时间：201804231537";

            DialogUtil.showDialog(SettingActivity.this,
                    "提示",
                    msg,
                    getString(R.string.dialog_ok),
                    "进入调试",
                    onClickListener);

        }
    }

    @Override
    protected void setupView() {

        setTitleText("设置");

        versionText = (TextView) findViewById(R.id.version_number_text);
        versionText.setText("版本号 " + BuildConfig.VERSION_NAME);
        versionText.setOnClickListener(this);

        changePasswordLayout = (RelativeLayout) findViewById(R.id.ll_change_password);
        changePasswordLayout.setOnClickListener(this);
        findViewById(R.id.ll_update).setOnClickListener(this);
        findViewById(R.id.ll_protocol).setOnClickListener(this);

        exitButton = (Button) findViewById(R.id.setting_exit_button);
        exitButton.setEnabled(true);
        exitButton.setSelected(true);
        exitButton.setOnClickListener(this);
        // Visibility is decided once, when the view is set up, from the login state at that
        // moment.
        exitButton.setVisibility(AccountManager.isLoggedIn() ? View.VISIBLE : View.GONE);
        changePasswordLayout.setVisibility((AccountManager.isLoggedIn() ? View.VISIBLE : View.GONE));

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_setting_layout;
    }

}
