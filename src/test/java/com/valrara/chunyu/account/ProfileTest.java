/*
 * Covers account changes made after sign-in: password change, profile and avatar edit, and VIP
 * upgrade. Each test starts signed in and usually walks from the main screen's person tab into a
 * child screen. When a child finishes with a result, hand delivers it to the caller by hand,
 * because these tests launch each activity separately. Assertions check both the stub server's
 * stored user and what the UI and AccountManager show, so the server and the client must end up
 * agreeing.
 */
package com.valrara.chunyu.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.activity.MultiImageSelectorActivityTest;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.PersonalActivity;
import com.valrara.chunyu.activity.PictureScreenActivity;
import com.valrara.chunyu.activity.ResetPasswordActivity;
import com.valrara.chunyu.activity.SettingActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.activity.UpgradeVipActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.widget.ViewableTextView;
import com.valrara.stub.AccountApi;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, edit profile and avatar (through the image selector), VIP upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        // Every test here acts as a signed-in user, so sign-in happens before any screen is
        // launched.
        AppHost.signIn("13800000001", "123456", false);
    }

    /** The main screen's person tab. */
    static Activity personTab() {
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // indicator_four selects the person tab; the settle lets the tab switch finish before
        // callers look up its views.
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        return main;
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        Activity main = personTab();
        main.findViewById(R.id.ll_my_setting).performClick();
        Activity settings = AppHost.follow(main);
        settings.findViewById(R.id.ll_change_password).performClick();
        Activity change = AppHost.follow(settings);
        assertTrue(change instanceof ResetPasswordActivity);
        ViewableTextView oldInput = (ViewableTextView) change.findViewById(R.id.et_old_password);
        ((ViewableTextView) change.findViewById(R.id.et_password)).setText("abcdef");
        // The new password is filled in first, so only the wrong old password can cause the
        // refusal checked next.
        oldInput.setText("000000");
        change.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("原密码错误", AppHost.toast());
        oldInput.setText("123456");
        change.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        // 改好后退出，回到登录页；新密码能登录
        assertTrue(AppHost.follow(change) instanceof SplashActivity);
        assertFalse(AccountManager.isLoggedIn());
        assertTrue(LoginTest.logIn(LoginTest.loginScreen(), "13800000001", "abcdef") instanceof MainActivity);
    }

    @Test
    public void editProfileWithPickedCroppedAvatar() throws Exception {
        // Registering a provider under the MediaStore authority lets the image selector's query
        // see the row inserted below.
        Robolectric.setupContentProvider(MultiImageSelectorActivityTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.jpg");
        // A blank 300×300 JPEG written into app files gives the selector and the cropper a real
        // image to open.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", picture);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_ADDED, 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Activity main = personTab();
        main.findViewById(R.id.rl_person).performClick();
        Activity personal = AppHost.follow(main);
        ((EditText) personal.findViewById(R.id.tv_name)).setText("小美美");
        personal.findViewById(R.id.rl_person_header).performClick();
        Activity screen = AppHost.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(screen instanceof PictureScreenActivity);
        // 图片选择器（PictureScreenActivity 一打开就启动它）：选第一张图
        Activity selector = AppHost.follow(screen);
        assertTrue(selector instanceof MultiImageSelectorActivity);
        GridView grid = (GridView) selector.findViewById(com.support.libs.R.id.image_grid);
        // Images load asynchronously, so the loop settles for up to five seconds until the grid
        // has at least two items, since the click below uses position 1.
        long until = System.currentTimeMillis() + 5000;
        while (grid.getAdapter().getCount() < 2 && System.currentTimeMillis() < until) {
            AppHost.settle();
        }
        grid.performItemClick(null, 1, 1);
        AppHost.settle();
        // Results travel back one hop at a time, from selector to picture screen, then to the
        // personal page, then to main. Each hand must come after the sender has used the previous
        // result and finished.
        hand(selector, screen);
        screen.findViewById(R.id.picture_save_button).performClick();
        hand(screen, personal);
        personal.findViewById(R.id.btn_save).performClick();
        AppHost.settle();
        hand(personal, main);

        JSONObject user = StubServer.store().user("10001");
        assertEquals("小美美", user.optString("nickname"));
        // The saved head image path includes the user id, which shows the avatar went through the
        // upload step.
        assertTrue(user.optString("head_image").contains("/uploads/10001/"));
        assertEquals("小美美", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(user.optString("head_image"), AccountManager.getCurrentUser().headIcon);
    }

    /** Hands the finished activity's result to the one that asked for it, as the system does. */
    static void hand(Activity from, Activity to) {
        AppHost.settle();
        // Checking isFinishing first ensures the result code and intent being read are the final
        // ones.
        assertTrue(from.isFinishing());
        // getNextStartedActivityForResult consumes the caller's oldest pending request, and
        // reusing that intent lets the caller match the result to what it asked for.
        Intent asked = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppHost.settle();
    }

    @Test
    public void upgradeToVipOnlyWithAGrantedCode() {
        Activity vip = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), UpgradeVipActivity.class)
                .putExtra("is_upgrade", true));
        EditText code = (EditText) vip.findViewById(R.id.et_code);
        code.setText("vip2024");
        vip.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        // The lowercase code is refused while no code is granted.
        assertEquals("升级码无效或已使用", AppHost.toast());
        // The field still holds the lowercase text, so the second attempt succeeds only if the
        // granted code is matched without regard to case.
        AccountApi.allowUpgradeCode("VIP2024");
        vip.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertTrue(AppHost.dialogTexts().contains(vip.getString(R.string.upgrade_vip_notice)));
        assertEquals(1, StubServer.store().user("10001").optInt("is_vip"));
    }
}
