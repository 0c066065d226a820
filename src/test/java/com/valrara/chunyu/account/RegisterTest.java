/*
 * Tests registration and password reset on RegisterActivity, which serves both flows. fillPage1 is
 * the shared first step: it requests an SMS code, reads back the code the stub server recorded,
 * fills the password and submits. Registration then continues to a second page for nickname and
 * avatar. Results from the picture screen and the QR scanner are delivered by hand with
 * receiveResult rather than by running the real picker. The stub server's user and code tables are
 * checked directly to confirm what the app sent.
 */
package com.valrara.chunyu.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.RegisterActivity;
import com.valrara.chunyu.widget.ViewableTextView;
import com.valrara.chunyu.zxing.activity.CaptureActivity;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering (SMS code, invitation code, profile page) and resetting a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** Fills phone, the SMS code the server sent, and a password, then taps the page's button. */
    private static void fillPage1(Activity page, String phone, String smsType, String password) {
        ((EditText) page.findViewById(R.id.et_phone)).setText(phone);
        // Requesting a code makes the stub server record it per phone and SMS type. The tests use
        // type "1" for registering and "2" for reset.
        page.findViewById(R.id.btn_getcode).performClick();
        AppHost.settle();
        // If no code was recorded, "0000" is typed instead, and the reset test shows the server
        // refuses that value.
        String code = StubServer.store().sentSmsCode(phone, smsType);
        ((EditText) page.findViewById(R.id.et_code)).setText(code == null ? "0000" : code);
        ((ViewableTextView) page.findViewById(R.id.et_password)).setText(password);
        // login_btn is this page's submit button for both register and reset.
        page.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
    }

    @Test
    public void registerThenCompleteProfile() throws Exception {
        Activity login = LoginTest.loginScreen();
        login.findViewById(R.id.login_register_layout).performClick();
        Activity register = AppHost.follow(login);
        assertTrue(register instanceof RegisterActivity);
        fillPage1(register, "13900000009", "1", "secret9");
        JSONObject user = StubServer.store().userByPhone("13900000009");
        // Without an invitation code a new account is created as non-VIP.
        assertEquals(0, user.optInt("is_vip"));
        // 第二页：昵称和头像（PictureScreenActivity 交回裁好的图）
        ((EditText) register.findViewById(R.id.et_nick_name)).setText("新人");
        register.findViewById(R.id.iv_header).performClick();
        // The header click starts the picture screen. The test takes that intent and returns a
        // result for it directly, with a path extra pointing to a file.
        Intent picture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // The bytes are the JPEG start and end markers around two filler bytes.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        out.close();
        shadowOf(register).receiveResult(picture, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
        AppHost.settle();
        register.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
        assertTrue(AppHost.follow(register) instanceof MainActivity);
        // The user object was fetched before page two, so these checks pass only because the store
        // updated that same object when the profile was saved.
        assertEquals("新人", user.optString("nickname"));
        assertTrue(user.optString("head_image").contains("/uploads/" + user.optString("id") + "/"));
        // 注册的密码可以登录
        assertTrue(LoginTest.logIn(LoginTest.loginScreen(), "13900000009", "secret9") instanceof MainActivity);
    }

    @Test
    public void scannedInvitationCodeMakesVipAndBadOneIsRefused() throws Exception {
        // Each invitation code is tied to a phone number and a staff id in the redeem_codes table.
        JSONObject code = new JSONObject().put("code", "INV12345").put("phone", "13900000008").put("staff_id", 10002);
        StubServer.store().table("redeem_codes").add(code);
        Activity register = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        EditText key = (EditText) register.findViewById(R.id.et_key);
        key.setText("WRONG999");
        fillPage1(register, "13900000008", "1", "secret8");
        assertEquals("注册邀请码无效", AppHost.toast());
        // A refused invitation code clears the field, so the user has to enter or scan it again.
        assertEquals("", key.getText().toString());

        register.findViewById(R.id.btn_scan_code).performClick();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Camera permission is granted before CaptureActivity launches so it can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = (CaptureActivity) AppHost.launch(scan);
        // Calling surfaceCreated directly starts the camera without a real preview surface.
        capture.surfaceCreated(null);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // qrFrame renders the URL as a preview frame sized to the camera's preview. The code query
        // parameter is what should end up in the key field.
        capture.onPreviewFrame(AppHost.qrFrame("http://api.server.example/mei/static/qr/index.html?code=INV12345",
                size.width, size.height), camera);
        long until = System.currentTimeMillis() + 5000;
        // Decoding runs off the main thread, so the loop settles for up to five seconds until the
        // scanner finishes.
        while (!capture.isFinishing() && System.currentTimeMillis() < until) {
            AppHost.settle();
        }
        shadowOf(register).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("INV12345", key.getText().toString());
        // A scanned code locks the field, so the same phone can then register with the valid code.
        assertFalse(key.isEnabled());
        fillPage1(register, "13900000008", "1", "secret8");
        assertEquals(1, StubServer.store().userByPhone("13900000008").optInt("is_vip"));
    }

    @Test
    public void resetForgottenPasswordThenLogIn() {
        Activity login = LoginTest.loginScreen();
        Toolbar toolbar = (Toolbar) login.findViewById(R.id.toolbar);
        // The first toolbar menu item on the login form opens the reset page, which is another
        // RegisterActivity.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Activity reset = AppHost.follow(login);
        assertTrue(reset instanceof RegisterActivity);
        ((EditText) reset.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) reset.findViewById(R.id.et_code)).setText("0000");
        ((ViewableTextView) reset.findViewById(R.id.et_password)).setText("newpass1");
        reset.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
        // Typing a code without requesting one is refused.
        assertEquals("验证码错误或已失效", AppHost.toast());
        fillPage1(reset, "13800000001", "2", "newpass1");
        // A successful reset finishes the page instead of opening the main screen.
        assertTrue(reset.isFinishing());
        assertTrue(LoginTest.logIn(LoginTest.loginScreen(), "13800000001", "123456") instanceof com.valrara.chunyu.activity.SplashActivity);
        assertTrue(LoginTest.logIn(LoginTest.loginScreen(), "13800000001", "newpass1") instanceof MainActivity);
    }
}
