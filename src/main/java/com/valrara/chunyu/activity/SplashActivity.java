/*
 * Launch screen that shows the splash fragment, or the login fragment when started with the
 * "login" extra. With the "kick" extra it first shows a dialog saying the account was signed in
 * elsewhere. It adds that fragment itself in onCreate, which is why createFragment returns null.
 * FragmentSwitcher is a Runnable that swaps the container's content for a fresh instance of a
 * given fragment class. A result code of 200 from a started activity finishes this one.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.DialogUtil;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.LoginFragment;
import com.valrara.chunyu.fragment.SplashFragment;

import java.lang.ref.WeakReference;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {

    private boolean loginMode;

    private void showKickedDialog() {
        DialogUtil.showDialog(this, "提示", getString(R.string.logout_by_other_alert), "确定", null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent arriving when this is not the task root means the app already has
        // a task running. Finishing here returns the user to that task instead of stacking another
        // launch screen on it.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        // Skipped on recreation so the fragment restored by the FragmentManager is not joined by a
        // second one.
        if (savedInstanceState == null) {
            loginMode = getIntent().getBooleanExtra("login", false);
            BaseFragment fragment;
            if (loginMode) {
                if (getIntent().getBooleanExtra("kick", false)) {
                    // 被踢,对话框提示用户
                    showKickedDialog();
                }
                fragment = new LoginFragment();
            } else {
                fragment = new SplashFragment();
            }
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_without_toolbar_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200)
            finish();
    }

    /**
     * Keeps the activity only weakly, so a pending run does not hold a finished activity. If the
     * activity is gone, get() returns null and the resulting exception is caught and printed.
     */
    public static final class FragmentSwitcher implements Runnable {
        private final WeakReference<FragmentActivity> activityRef;
        private final Class<?> fragmentClass;
        private final Fragment fragment;
        private final Bundle args;

        public FragmentSwitcher(FragmentActivity activity, Class<?> cls, Fragment fromF) {
            this(activity, cls, fromF, null);
        }

        FragmentSwitcher(FragmentActivity activity, Class<?> cls, Fragment f, Bundle args) {
            activityRef = new WeakReference<FragmentActivity>(activity);
            fragmentClass = cls;
            fragment = f;
            this.args = args;
        }

        @Override
        public void run() {
            Fragment nextFragment = null;
            try {
                // Needs an accessible no-argument constructor. If instantiation fails, the
                // exception is swallowed and nextFragment stays null.
                nextFragment = (Fragment) fragmentClass.newInstance();
                if (args != null)
                    nextFragment.setArguments(args);
            } catch (Exception e) {}
            try {
                FragmentManager fm = activityRef.get().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.replace(R.id.fragment_container, nextFragment);
                // The passed-in fragment is removed in the same transaction as the replace.
                if (fragment != null) {
                    ft.remove(fragment);
                }
                // Allowing state loss lets a switch that runs after state was saved commit instead
                // of throwing.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
