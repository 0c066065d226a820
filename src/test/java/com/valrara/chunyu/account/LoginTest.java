/*
 * Exercises the login flow through real activities under Robolectric. Each test types into fields
 * and clicks. It then calls AppHost.settle so queued work and server replies complete, and
 * AppHost.follow to pick up whatever activity the click started. State the tests share lives in
 * the stub server's user store, AccountManager and preferences, so tests seed those before
 * launching the app. The loginScreen and logIn helpers are also the other account tests' standard
 * way to reach and pass the login form.
 */
package com.valrara.chunyu.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.LoginActivity;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, guide, stay signed in, log in (both screens), guest. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Every screen below talks to the server, so it has to be running before any activity
        // launches.
        AppHost.startServer();
    }


    static Activity loginScreen() {
        // The "login" extra makes SplashActivity open on its login form instead of the guide
        // pages; tests detect that form as a SplashActivity containing the login text.
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("login", true));
    }

    public static Activity logIn(Activity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        // settle must run between the click and follow so the login request and its callback
        // finish. On success follow yields MainActivity, and on any refusal the tests below get a
        // SplashActivity back.
        screen.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
        return AppHost.follow(screen);
    }

    @Test
    public void firstRunShowsGuideThenLogin() {
        Activity splash = AppHost.start();
        android.view.ViewGroup pages = (android.view.ViewGroup) splash.findViewById(R.id.logo_paper);
        // The guide has exactly three pages, and the start button is looked up only on the last
        // one (index 2).
        assertEquals(3, pages.getChildCount());
        View start = pages.getChildAt(2).findViewById(R.id.tv_start);
        assertTrue(start.isShown());
        start.performClick();
        Activity login = AppHost.follow(splash);
        assertTrue(login instanceof SplashActivity);
        assertTrue(AppHost.texts(login).contains("登录"));
        // Passing true as the default means a missing key would fail here too, so the guide must
        // have written false.
        assertFalse(PrefsUtil.getBoolean2(login, "pref_key_pref_first_run", true));
        // 配置的启动图已记下，下次启动显示它
        String image = "http://api.example/mei/static/img/splash_bg.png";
        assertEquals(image, PrefsUtil.getString2(login, "prefs_splash_image", ""));
        // The configured splash image is also cached under a file key derived from its URL;
        // requiring a non-zero length proves the bytes arrived, not just that a file was created.
        assertTrue(new java.io.File(com.valrara.chunyu.preference.Config.picDir2
                + com.valrara.chunyu.util.CommonUtils.toFileKey(image)).length() > 0);
    }

    @Test
    public void logInWithPhoneAndPassword() {
        Activity main = logIn(loginScreen(), "13800000001", "123456");
        assertTrue(main instanceof MainActivity);
        assertEquals("10001", AccountManager.getUserId());
        assertEquals("小美", AccountManager.getCurrentUser().nickName);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        // One screen is reused for three attempts; logIn refills both fields each time, so earlier
        // text never leaks into the next attempt.
        Activity screen = loginScreen();
        assertTrue(logIn(screen, "13800000001", "654321") instanceof SplashActivity);
        assertEquals("密码错误", AppHost.toast());
        logIn(screen, "", "");
        assertEquals("用户名或密码为空", AppHost.toast());
        logIn(screen, "13800000005", "123456");
        // A disabled account is reported in a dialog rather than a toast, and none of the three
        // attempts may leave anyone logged in.
        assertTrue(AppHost.dialogTexts().contains("该账号已被停用，请联系客服"));
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void savedLoginGoesStraightToMainAndRefreshesUser() throws Exception {
        AppHost.signIn("13800000001", "123456", false);
        // Clearing the first-run flag makes start skip the guide and take the saved-login path.
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // The nickname changes on the server only after sign-in, so the next assertion passes only
        // if startup fetched the user again.
        StubServer.store().user("10001").put("nickname", "新昵称");
        assertTrue(AppHost.start() instanceof MainActivity);
        assertEquals("新昵称", AccountManager.getCurrentUser().nickName);
    }

    @Test
    public void loginOlderThanSevenDaysIsNotRefreshed() throws Exception {
        AppHost.signIn("13800000001", "123456", false);
        com.support.libs.config.PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit()
                .putLong("prefs_user_last_login_time", System.currentTimeMillis() - 8 * 86400000L).commit();
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        StubServer.store().user("10001").put("nickname", "新昵称");
        assertTrue(AppHost.start() instanceof MainActivity);
        assertEquals("小美", AccountManager.getCurrentUser().nickName);
    }

    @Test
    public void olderLoginScreenFromPersonTabReturnsSignedIn() {
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        main.findViewById(R.id.tv_start_login).performClick();
        Activity screen = AppHost.follow(main);
        assertTrue(screen instanceof LoginActivity);
        logIn(screen, "13800000001", "123456");
        // The older LoginActivity reports success through its result code, and hand passes that
        // result back to MainActivity so the person tab shows the name.
        assertEquals(10086, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        ProfileTest.hand(screen, main);
        assertEquals("小美", ((android.widget.TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void skipBrowsesAsGuest() {
        AppHost.signIn("13800000001", "123456", false);
        Activity screen = loginScreen();
        // Skipping still leaves the account logged out, even though a sign-in was saved before the
        // screen opened.
        screen.findViewById(R.id.text_left).performClick();
        assertTrue(AppHost.follow(screen) instanceof MainActivity);
        assertFalse(AccountManager.isLoggedIn());
    }
}
