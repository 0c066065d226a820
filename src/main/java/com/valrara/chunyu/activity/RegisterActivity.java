/*
 * Runs a two-step flow, either registration or password recovery, picked by the intent extras
 * "type" (0 register, 1 recovery) and "step". createFragment builds the opening fragment from
 * those extras. When a fragment reports state 1 through onResult, the activity hides the current
 * fragment, puts the second-step fragment in the container and records that transaction on the
 * back stack. While step is 1, the system back key and the toolbar back button both undo that
 * transaction; otherwise they finish. Because of this, step must always match what the container
 * shows.
 */
package com.valrara.chunyu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.valrara.chunyu.R;
import com.valrara.chunyu.callback.ResultCallback;
import com.valrara.chunyu.fragment.ForgetPasswordFragment;
import com.valrara.chunyu.fragment.RegisterPageFragment1;
import com.valrara.chunyu.fragment.RegisterPageFragment2;

import java.util.Map;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements ResultCallback {

    /**
     * Read from the "staff" extra and only passed to the first registration page.
     */
    private boolean isStaff = false;
    private int step; // 0看第一页 1 看第二页
    private int type; // 0:注册 1:找回密码
    private RegisterPageFragment1 pageFragment1;
    private RegisterPageFragment2 pageFragment2;
    private ForgetPasswordFragment forgetPasswordFragment;
    private boolean isLoginFlow;
    private Map<String, String> params;

    @Override
    public void onBackPressed() {
        // Step 1 means the second page sits on a back-stack entry pushed by onResult, so back
        // returns to page one instead of leaving the screen.
        if (step == 1) {
            step = 0;
            gotoRegisterPage();
            return;
        }
        finish();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        if (step == 1) {
            step = 0;
            gotoRegisterPage();
            return;
        }
        finish();
    }

    /**
     * Pops the single entry that onResult pushed, which brings back the hidden first fragment. It
     * then restores the first-page title for the current type and dismisses the keyboard. Any
     * exception is printed, so a failed pop cannot crash back navigation.
     */
    private void gotoRegisterPage() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            setTitleText(type == 0 ? "注册" : "忘记密码");

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null, in which case a null window token is passed.
            imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS); // 仅仅隐藏键盘
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected Fragment createFragment() {
        // Every extra defaults to 0 or false, so an intent carrying none of them opens page one of
        // registration.
        isStaff = getIntent().getBooleanExtra("staff", false);
        step = getIntent().getIntExtra("step", 0);
        type = getIntent().getIntExtra("type", 0);

        BaseFragment baseFragment = null;
        if (step == 0) { // 设置前半部分注册
            pageFragment1 = RegisterPageFragment1.newInstance(type, isStaff);
            pageFragment1.setCallback(this);
            baseFragment = pageFragment1;
        } else {
            // When launched directly at a nonzero step, the second-step fragment is the initial
            // fragment and no back-stack entry exists.
            if (type == 0) {
                pageFragment2 = RegisterPageFragment2.newInstance();
                pageFragment2.setCallback(this);
                pageFragment2.setLoginFlow(isLoginFlow);
                baseFragment = pageFragment2;
            } else {
                forgetPasswordFragment = new ForgetPasswordFragment();
                forgetPasswordFragment.setCallback(this);
                baseFragment = forgetPasswordFragment;
            }
        }
        return baseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type and step are assigned only in createFragment. This title therefore relies on that
        // method having run inside super.onCreate; otherwise both are still 0 and the registration
        // title shows.
        if (type == 1) {
            setTitleText(step == 0 ? "忘记密码" : "新密码设置");
        } else {
            setTitleText(step == 0 ? "注册" : "填写个人资料");
        }
    }

    @Override
    public void onResult(int state, Map<String, String> params) {
        // Only state 1 moves the flow forward; any other state returns with nothing changed.
        if (state != 1)
            return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS); // 仅仅隐藏键盘

        // step is set before the swap so that the back handlers already treat the second page as
        // showing.
        this.params = params;
        step = 1;
        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentById(R.id.fragment_container);
        FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment != null)
            ft.hide(oldFragment);
        if (type == 0) {
            // An existing second-step fragment is reused rather than recreated, so its callback
            // and state survive going back and forward.
            if (pageFragment2 == null) {
                pageFragment2 = new RegisterPageFragment2();
                pageFragment2.setCallback(this);
                pageFragment2.setLoginFlow(isLoginFlow);
            }
            setTitleText("填写个人信息");
            ft.replace(R.id.fragment_container, pageFragment2);
        } else {
            if (forgetPasswordFragment == null) {
                forgetPasswordFragment = new ForgetPasswordFragment();
                forgetPasswordFragment.setCallback(this);
            }
            setTitleText("新密码设置");
            ft.replace(R.id.fragment_container, forgetPasswordFragment);
        }
        // The back-stack entry is what lets gotoRegisterPage's popBackStack restore page one.
        // Committing while allowing state loss means the swap still happens after state has been
        // saved.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }
}
