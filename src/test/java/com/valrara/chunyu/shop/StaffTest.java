/*
 * Runs the staff screens as 13800000002: course sign-in codes and invitation codes, each read back
 * from its QR image. staffPersonTab logs out and clears the first-run flag, so start shows the
 * login screen; LoginTest.logIn then signs the staff member in. openAsStaff taps a person-tab
 * entry by its text and follows to the screen it opens. qrText turns the shown bitmap back into
 * text with ZXing, so tests can check the encoded URL. Neither helper starts the server, so each
 * test calls AppHost.startServer first.
 */
package com.valrara.chunyu.shop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.account.LoginTest;
import com.valrara.chunyu.activity.CodeDetailActivity;
import com.valrara.chunyu.activity.InvitationActivity;
import com.valrara.chunyu.activity.InvitationHistoryActivity;
import com.valrara.chunyu.activity.SignInCodeActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff's own screens: course sign-in codes and invitation codes, each with its QR code. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /**
     * Starts the app as the launcher does and logs the staff member in on its login screen; staff
     * open on the person tab.
     */
    static Activity staffPersonTab() {
        // Logging out first makes start show the login screen instead of a signed-in main screen.
        AccountManager.logout(RuntimeEnvironment.getApplication());
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        return LoginTest.logIn(AppHost.start(), "13800000002", "123456");
    }

    /** Taps the person tab's entry or menu item with this text, as staff, and follows to its screen. */
    static Activity openAsStaff(String entry) {
        Activity main = staffPersonTab();
        // Passing 0 as the id makes the lookup go by text alone, so a menu entry and a menu item
        // can be matched the same way.
        AppHost.click(AppHost.find(main.getWindow().getDecorView(), 0, entry));
        return AppHost.follow(main);
    }

    /** The text of the QR code shown in the image view, read as a scanner would. */
    static String qrText(ImageView view) throws Exception {
        // The image view must hold a BitmapDrawable, or the cast fails.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads every pixel as ARGB, row by row, with the bitmap's width as the stride.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // A fully transparent pixel (alpha 0) would read as black, which would merge with the
            // code's dark modules. It is made opaque white instead, and every other pixel is kept.
            pixels[i] = (pixels[i] >>> 24) == 0 ? 0xffffffff : pixels[i];
        }
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The image is a generated code, not a photo: read it as a pure barcode.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void signInCodesAndACourseQrCode() throws Exception {
        // openAsStaff does not start the server, so the test does.
        AppHost.startServer();
        Activity codes = openAsStaff("签到码");
        assertTrue(codes instanceof SignInCodeActivity);
        ShopTest.row(codes, "新手化妆课").performClick();
        Activity detail = AppHost.follow(codes);
        assertTrue(detail instanceof CodeDetailActivity);
        assertEquals("新手化妆课", ((TextView) detail.findViewById(R.id.text_course_name)).getText().toString());
        // Only the end of the encoded URL is checked: the QR page path with the course's code.
        assertTrue(qrText((ImageView) detail.findViewById(R.id.img_course_code)).endsWith("/mei/static/qr/index.html?code=QD302MKP"));
    }

    @Test
    public void invitationCodeForAPhoneAndPastCodes() throws Exception {
        AppHost.startServer();
        Activity invite = openAsStaff("邀请码");
        assertTrue(invite instanceof InvitationActivity);
        // Making user 10001 a VIP is what makes the invitation to that phone fail below.
        StubServer.store().find("users", 10001).put("is_vip", 1);
        ((EditText) invite.findViewById(R.id.et_phone)).setText("1380000");
        // A 7-digit phone keeps the send button disabled.
        assertFalse(invite.findViewById(R.id.btn_send_code).isEnabled());
        ((EditText) invite.findViewById(R.id.et_phone)).setText("13800000001");
        invite.findViewById(R.id.btn_send_code).performClick();
        AppHost.settle();
        assertEquals("该手机已是专业美女会员", AppHost.toast());
        ((EditText) invite.findViewById(R.id.et_phone)).setText("13900001111");
        invite.findViewById(R.id.btn_send_code).performClick();
        AppHost.settle();
        // A new phone creates a redeem_codes row, whose code is shown both as text and as the QR's
        // query value.
        String code = StubServer.store().table("redeem_codes").get(0).getString("code");
        assertEquals(code, ((TextView) invite.findViewById(R.id.tv_invitation_code)).getText().toString());
        assertTrue(qrText((ImageView) invite.findViewById(R.id.img_invitation_code)).endsWith("?code=" + code));
        shadowOf(invite).clickMenuItem(R.id.action_right);
        Activity history = AppHost.follow(invite);
        assertTrue(history instanceof InvitationHistoryActivity);
        // The history row is found by the code itself. The reopened screen gets the code in the
        // "invitation_name" extra and draws the same QR.
        ShopTest.row(history, code).performClick();
        Activity again = AppHost.follow(history);
        assertEquals(code, again.getIntent().getStringExtra("invitation_name"));
        assertTrue(qrText((ImageView) again.findViewById(R.id.img_invitation_code)).endsWith("?code=" + code));
    }
}
