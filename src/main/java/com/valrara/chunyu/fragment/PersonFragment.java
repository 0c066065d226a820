/*
 * Builds the personal page: after inflation it wires each entry row to onClick, shows or hides
 * rows by login state, user type and staff fields from AccountManager, and fills the avatar and
 * name. It also queries the message notify table for unread rows to light a dot. It asks
 * ActivityApi for event data, and the callback sets chargeStatus and reveals the charge image.
 * onClick opens one screen per row and hands chargeStatus to the charge detail screen.
 * updateUserInfo and showSettingDot are public so the host can refresh the page after it has been
 * built.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.activity.ChargeDetailActivity;
import com.valrara.chunyu.activity.CustomerListActivity;
import com.valrara.chunyu.activity.HistoryRecordActivity;
import com.valrara.chunyu.activity.InvitationActivity;
import com.valrara.chunyu.activity.JoinRewardActivity;
import com.valrara.chunyu.activity.LoginActivity;
import com.valrara.chunyu.activity.MyCouponActivity;
import com.valrara.chunyu.activity.MyLiveRecordActivity;
import com.valrara.chunyu.activity.MyPublicActivity;
import com.valrara.chunyu.activity.MyWalletActivity;
import com.valrara.chunyu.activity.PersonalActivity;
import com.valrara.chunyu.activity.PrizeActivity;
import com.valrara.chunyu.activity.SettingActivity;
import com.valrara.chunyu.activity.SignInCodeActivity;
import com.valrara.chunyu.activity.SystemMessageActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.preference.AppConfig;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息页面
 */
public class PersonFragment extends BaseFragment {

    private ImageView avatar;
    private Toolbar toolbar;
    private TextView nameText;
    private LinearLayout questionLayout;
    private RelativeLayout personLayout;
    private LinearLayout messageLayout;
    private LinearLayout codeLayout;
    private LinearLayout walletLayout;
    private LinearLayout pointLayout;
    private LinearLayout invitationLayout;
    private LinearLayout signInLayout;
    private LinearLayout publicLayout;
    private LinearLayout prizeLayout;
    private LinearLayout unLoginLayout;
    private LinearLayout liveRecordLayout;
    private TextView toolbarTitle;
    private TextView settingDot;
    private ImageView chargeImage;
    /**
     * Sent as the "status" extra to ChargeDetailActivity. It stays 0 until infoCallback sets it,
     * and a later response that takes none of the callback's branches keeps the old value.
     */
    private int chargeStatus;

    /**
     * Only the layout resource is stored, under "layoutResId". The Bundle capacity of 2 is just a
     * sizing hint.
     */
    public static PersonFragment newInstance() {
        PersonFragment fragment = new PersonFragment();
        Bundle args = new Bundle(2);
        args.putInt("layoutResId", R.layout.fragment_person_layout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called first from onViewInflated, so toolbarTitle is bound before the staff branch there may
     * overwrite the "我的" title set at the end of this method.
     */
    private void initViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");//设置主标题
        setHasOptionsMenu(true);//决定Fragment是否拥有自己的菜单选项
        // When the inherited isKitKat flag is set, top padding equal to the status bar height
        // pushes the toolbar content below the status bar.
        if (isKitKat) {
            int statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbar.inflateMenu(R.menu.menu_main);

        // Items are picked by position in R.menu.menu_main: index 1 is hidden and index 0 is
        // reused as the customer list entry. Reordering that menu changes which item each line
        // affects.
        MenuItem signItem = toolbar.getMenu().getItem(1);
        MenuItem customerItem = toolbar.getMenu().getItem(0);
        signItem.setVisible(false);
        String token = AccountManager.getToken();
        // The customer entry is hidden with no token or when the user type is 1; every other
        // logged-in type sees it. Returning false from the listener leaves the click unconsumed.
        if (TextUtils.isEmpty(token) || AccountManager.getCurrentUser().type == 1) {
            customerItem.setVisible(false);
        } else {
            customerItem.setTitle("顾客列表");
            customerItem.setVisible(true);
            customerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(activity, CustomerListActivity.class));
                    return false;
                }
            });
        }

        toolbarTitle.setText("我的");
    }

    /**
     * Queries the notify table for rows with is_new "1" and the current user id; any row at all
     * gives true. A thrown exception is printed and counts as no new messages, and the cursor is
     * closed on every path.
     */
    private boolean hasNewMessage() {
        boolean hasNew = false;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(ChunyuContract.MessageNotifyTable.contentUri, new String[]{"is_new"},
                    "is_new=? AND userId=?", new String[]{"1", AccountManager.getUserId()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                hasNew = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasNew;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        super.onViewInflated(inflater, view);
        initViews(view);
        unLoginLayout = (LinearLayout) view.findViewById(R.id.ll_person_un_login);

        messageLayout = (LinearLayout) view.findViewById(R.id.ll_my_message);
        messageLayout.setOnClickListener(this);
        View settingLayout = view.findViewById(R.id.ll_my_setting);
        settingLayout.setOnClickListener(this);

        questionLayout = (LinearLayout) view.findViewById(R.id.ll_my_question);
        questionLayout.setOnClickListener(this);

        personLayout = (RelativeLayout) view.findViewById(R.id.rl_person);
        personLayout.setOnClickListener(this);

        codeLayout = (LinearLayout) view.findViewById(R.id.ll_my_code);
        codeLayout.setOnClickListener(this);

        walletLayout = (LinearLayout) view.findViewById(R.id.ll_my_wallet);
        walletLayout.setOnClickListener(this);

        liveRecordLayout = (LinearLayout) view.findViewById(R.id.ll_live_record);
        liveRecordLayout.setOnClickListener(this);

        invitationLayout = (LinearLayout) view.findViewById(R.id.ll_invitation_code);
        invitationLayout.setOnClickListener(this);

        signInLayout = (LinearLayout) view.findViewById(R.id.layout_sign_in);
        signInLayout.setOnClickListener(this);

        publicLayout = (LinearLayout) view.findViewById(R.id.ll_my_public);
        publicLayout.setOnClickListener(this);

        prizeLayout = (LinearLayout) view.findViewById(R.id.ll_my_prize);
        prizeLayout.setOnClickListener(this);

        pointLayout = (LinearLayout) view.findViewById(R.id.ll_my_point);
        pointLayout.setOnClickListener(this);

        chargeImage = (ImageView) view.findViewById(R.id.main_charge_img);
        chargeImage.setOnClickListener(this);

        // Fires the event request before visibility is settled; infoCallback only touches
        // chargeImage and chargeStatus.
        loadUserInfo();

        // Type 2 is handled apart from every other type. Other types get the coupon, point, public
        // and prize rows. For type 2, staffLimit "1" adds the invitation row, and "2" also renames
        // the title and hides the question and message rows. staffSign "1" adds sign-in. Rows not
        // named keep their XML visibility.
        if (AccountManager.isLoggedIn()) {
            UserInfo user = AccountManager.getCurrentUser();
            personLayout.setVisibility(View.VISIBLE);
            unLoginLayout.setVisibility(View.GONE);
            questionLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            liveRecordLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.VISIBLE);
            if (user.type != 2) {
                codeLayout.setVisibility(View.VISIBLE);
                pointLayout.setVisibility(View.VISIBLE);
                publicLayout.setVisibility(View.VISIBLE);
                prizeLayout.setVisibility(View.VISIBLE);
            } else {
                String roleId = user.staffLimit;
                publicLayout.setVisibility(View.VISIBLE);
                if (TextUtils.equals("1", roleId)) {
                    invitationLayout.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals("2", roleId)) {
                    toolbarTitle.setText("个人中心");
                    invitationLayout.setVisibility(View.VISIBLE);
                    questionLayout.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.GONE);
                }
                if (TextUtils.equals("1", user.staffSign)) {
                    signInLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Logged out: the login prompt is shown, and the profile, question and message rows
            // are hidden; other rows keep their XML visibility.
            questionLayout.setVisibility(View.GONE);
            unLoginLayout.setVisibility(View.VISIBLE);
            personLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.GONE);
        }

        avatar = (ImageView) view.findViewById(R.id.person_icon);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        settingDot = (TextView) view.findViewById(R.id.setting_dot_new);
        // The dot is only shown here. It is cleared in onClick when the message row is opened.
        if (hasNewMessage()) {
            settingDot.setVisibility(View.VISIBLE);
        }

        View tvStartLogin = view.findViewById(R.id.tv_start_login);
        tvStartLogin.setOnClickListener(this);
        // updateUserInfo already writes the name. The block below writes it again only for a
        // non-empty nickname, adding the same id suffix when tracing is on.
        updateUserInfo();
        String nickName = AccountManager.getCurrentUser().nickName;
        String userId = AccountManager.getCurrentUser().userId;
        if (!TextUtils.isEmpty(nickName)) {
            if (AppConfig.tracingEnabled) {
                nickName = nickName + " id:" + userId;
            }
            nameText.setText(nickName);
        }
    }

    /**
     * Reads the current user afresh on each call, so calling it after login refreshes the header.
     * The literal text "null" is treated like an empty URL and falls back to the default header,
     * which Glide also shows when loading fails. avatar is used without a check, so onViewInflated
     * must have bound it; only nameText is null-checked.
     */
    public void updateUserInfo() {
        String headUrl = AccountManager.getCurrentUser().headIcon;
        String nickName = AccountManager.getCurrentUser().nickName;
        String userId = AccountManager.getCurrentUser().userId;
        if (!TextUtils.isEmpty(headUrl) && !headUrl.equals("null")) {
            Glide.with(activity)
                    .load(headUrl)
                    .dontAnimate()
                    .error(R.drawable.default_header)
                    .into(avatar);
        } else {
            avatar.setImageResource(R.drawable.default_header);
        }
        if (nameText != null) {
            // With tracing on, the id is appended: nickname "Amy" and id "42" show as "Amy id:42".
            if (AppConfig.tracingEnabled) {
                nickName = nickName + " id:" + userId;
            }
            nameText.setText(nickName);
        }
    }

    /**
     * Does nothing until onViewInflated has bound the dot, and an earlier call is not remembered.
     */
    public void showSettingDot() {
        if (settingDot != null) {
            settingDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only for users whose type is not 2 and when activity_status is 1, and optInt gives 0
     * for any missing key. An exchange_status other than 1 is copied straight into chargeStatus.
     * When it is 1, user_acquire 1 gives 4; otherwise acquire 1 gives 3 and acquire 2 gives 5, and
     * any other acquire keeps the old value. Example: exchange_status 1, user_acquire 0, acquire 2
     * gives 5.
     */
    JsonCallback infoCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, String> headers) {
            if(ActivityApi.isSuccess(jsonObject)){
                JSONObject dataObj = jsonObject.optJSONObject("data");

                int eventStatus = dataObj.optInt("activity_status");
                int isAcquire = dataObj.optInt("exchange_status");
                int acquire = dataObj.optInt("acquire");
                int userAcquire = dataObj.optInt("user_acquire");

                if(AccountManager.getCurrentUser().type != 2) {
                    if(eventStatus == 1) {
                        // The image is only ever made visible here; a later response with another
                        // status does not hide it.
                        if(chargeImage != null) {
                            chargeImage.setVisibility(View.VISIBLE);
                        }
                        if(isAcquire == 1) {
                            if(userAcquire == 1){
                                chargeStatus = 4;
                            }else if (acquire == 1) {
                                chargeStatus = 3;
                            }else if (acquire == 2) {
                                chargeStatus = 5;
                            }
                        }else {
                            chargeStatus = isAcquire;
                        }
                    }
                }
            }
        }
        // Failures are ignored, so chargeStatus and the image keep their current state.
        @Override
        public void onError(String error) {

        }
    };

    /**
     * Sends the event request through ActivityApi.getNewYearEvent, and the result arrives in
     * infoCallback, not here.
     */
    public void loadUserInfo() {
        ActivityApi.getNewYearEvent(activity, infoCallback);
    }

    /**
     * The fragment is the click listener for every row bound in onViewInflated. Rows that need a
     * result call activity.startActivityForResult, so the result goes to the host activity's
     * onActivityResult, not to this fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_person:
                activity.startActivityForResult(new Intent(activity, PersonalActivity.class), 12306);
                break;
            case R.id.ll_my_setting:
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            case R.id.ll_my_question:
                startActivity(new Intent(activity, HistoryRecordActivity.class));
                break;
            case R.id.ll_my_message:
                // Opening messages clears the dot at once, before the message screen returns
                // anything.
                if (settingDot != null && settingDot.getVisibility() == View.VISIBLE) {
                    settingDot.setVisibility(View.GONE);
                }
                activity.startActivityForResult(new Intent(activity, SystemMessageActivity.class), 100);
                break;
            case R.id.ll_my_code:
                startActivity(new Intent(activity, MyCouponActivity.class));
                break;
            case R.id.ll_my_wallet:
                startActivity(new Intent(activity, MyWalletActivity.class));
                break;
            case R.id.ll_my_prize:
                startActivity(new Intent(activity, PrizeActivity.class));
                break;
            case R.id.tv_start_login:
                // 登录后以 10086 返回，MainActivity 交给本页 updateUserInfo
                activity.startActivityForResult(new Intent(activity, LoginActivity.class).putExtra("is_from_inside", true), 101);
                break;
            case R.id.ll_invitation_code:
                startActivity(new Intent(activity, InvitationActivity.class));
                break;
            case R.id.ll_live_record:
                startActivity(new Intent(activity, MyLiveRecordActivity.class));
                break;
            case R.id.layout_sign_in:
                startActivity(new Intent(activity, SignInCodeActivity.class));
                break;
            case R.id.ll_my_public:
                startActivity(new Intent(activity, MyPublicActivity.class));
                break;
            case R.id.main_charge_img:
                // chargeStatus is read at click time, so it reflects the latest infoCallback
                // result, or 0 if none has arrived. Request code 100 is also used by the message
                // row.
                activity.startActivityForResult(new Intent(activity, ChargeDetailActivity.class).putExtra("status", chargeStatus), 100);
                break;
            case R.id.ll_my_point:
                startActivity(new Intent(activity, JoinRewardActivity.class));
                break;
        }
    }
}
