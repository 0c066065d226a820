/*
 * Robolectric tests of two money flows reached from the person tab. The first is the New Year red
 * packet: claiming today's packet, withdrawing it as phone credit, and refusal when stock runs out
 * or the event has ended. The second is the quiz wallet: balance, detail list, withdrawal, input
 * checks and refusal without top-up. Each test resets the stub server itself, then openFromPerson
 * signs in, starts the app, opens the tab and follows the tapped entry. confirm accepts the latest
 * dialog, and records counts server rows by type: type 1 after a claim, type 2 after a withdrawal.
 */
package com.valrara.chunyu.live;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ChargeDetailActivity;
import com.valrara.chunyu.activity.ChargeExtractActivity;
import com.valrara.chunyu.activity.MyWalletActivity;
import com.valrara.chunyu.activity.WalletDetailActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.NewYearApi;
import com.valrara.stub.QuizApi;
import com.valrara.stub.StubServer;
import com.valrara.stub.TopUp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The red-packet event (claim, history, withdraw) and the quiz wallet (balance, details, withdraw). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /** Signs 小美 in (the server stand-in started), starts the app, opens 我的 and taps the entry. */
    static Activity openFromPerson(int entry) {
        // Signs in before the launch so the app starts with a current user.
        AppHost.signIn("13800000001", "123456", false);
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        // 列表的请求时间缓存在静态的 SharedPreferences 里，会从上一个测试带过来
        PrefsHelper.getRequestTimePrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Activity main = AppHost.start();
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        main.findViewById(entry).performClick();
        // There is no settle after the tap; follow settles after each activity it opens.
        return AppHost.follow(main);
    }

    /** Answers the confirm dialog with 是. */
    static void confirm() {
        // Takes the most recently shown dialog, so the caller must have just raised the confirm
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        AppHost.settle();
    }

    static List<JSONObject> records(String table, int type) {
        List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        for (JSONObject r : StubServer.store().table(table)) {
            // optInt yields 0 for a row without a type, so such rows match neither 1 nor 2.
            if (r.optInt("type") == type) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void claimTodaysRedPacket() {
        AppHost.startServer();
        List<String> requests = AppHost.watchRequests();
        Activity charge = openFromPerson(R.id.main_charge_img);
        assertTrue(charge instanceof ChargeDetailActivity);
        charge.findViewById(R.id.charge_status_text).performClick();
        AppHost.settle();
        assertEquals(1, records("new_year_records", 1).size());
        assertTrue(AppHost.texts(charge).toString(), AppHost.texts(charge).contains("10.88元"));
        assertTrue(AppHost.texts(charge).toString().contains("新年快乐，越来越美！"));
        // 带 token 的活动详情走 https
        assertTrue(requests.toString(), requests.contains("https://api.example/mei/api/v1/new_year/get_event"));
    }

    @Test
    public void withdrawRedPacketMoneyAsPhoneCredit() {
        AppHost.startServer();
        Activity charge = openFromPerson(R.id.main_charge_img);
        charge.findViewById(R.id.charge_status_text).performClick();
        AppHost.settle();
        charge.findViewById(R.id.charge_get_btn).performClick();
        Activity extract = AppHost.follow(charge);
        assertTrue(extract instanceof ChargeExtractActivity);
        // Allowing top-up for this phone lets the withdrawal go through; the last test leaves it
        // out and is refused.
        TopUp.allow("13800000001");
        extract.findViewById(R.id.extract_1).performClick();
        extract.findViewById(R.id.extract_get_btn).performClick();
        confirm();
        List<JSONObject> done = records("new_year_records", 2);
        assertEquals(1, done.size());
        // With no phone typed, the credit goes to the signed-in number, stored in the row's data.
        assertEquals("13800000001", done.get(0).optString("data"));
        // The claim gave 10.88 and 0.88 remains, so extract_1 withdrew 10 (10.88 − 10 = 0.88).
        assertTrue(AppHost.texts(extract).contains("0.88"));
    }

    @Test
    public void withdrawQuizWinningsFromTheWallet() {
        AppHost.startServer();
        // Rewards user 10001 with 25 before the app loads, so the wallet opens with that balance.
        QuizApi.reward("10001", 25, "周末美女答题");
        List<String> requests = AppHost.watchRequests();
        Activity wallet = openFromPerson(R.id.ll_my_wallet);
        assertTrue(requests.toString(), requests.contains("https://api.example/mei/api/v1/activity_answer/user_amount"));
        assertTrue(wallet instanceof MyWalletActivity);
        assertTrue(AppHost.texts(wallet).toString(), AppHost.texts(wallet).contains("25.0"));
        shadowOf(wallet).clickMenuItem(R.id.action_right);
        Activity details = AppHost.follow(wallet);
        assertTrue(details instanceof WalletDetailActivity);
        assertTrue(AppHost.texts(details).contains("25元"));
        assertTrue(AppHost.texts(details).contains("周末美女答题"));
        TopUp.allow("13800000001");
        wallet.findViewById(R.id.extract_2).performClick();
        wallet.findViewById(R.id.extract_get_btn).performClick();
        confirm();
        assertEquals(1, records("answer_records", 2).size());
        // 25 − 20 = 5.0, so extract_2 withdrew 20.
        assertTrue(AppHost.texts(wallet).contains("5.0"));
    }

    @Test
    public void noPacketLeftAndEndedEventRefuseWithdrawal() {
        AppHost.startServer();
        Activity charge = openFromPerson(R.id.main_charge_img);
        // The stock is emptied after the screen has loaded, so only the claim tap meets it.
        NewYearApi.setDailyStock(0);
        charge.findViewById(R.id.charge_status_text).performClick();
        AppHost.settle();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("今日已领完，明日赶早哦", ((TextView) result.findViewById(R.id.dialog_charge_des)).getText().toString());
        assertEquals(0, records("new_year_records", 1).size());

        // The server is restarted for the second case, and the event status is set before the
        // screen opens so it loads the ended state.
        AppHost.startServer();
        NewYearApi.setEventStatus(1, 2);
        charge = openFromPerson(R.id.main_charge_img);
        charge.findViewById(R.id.charge_get_btn).performClick();
        assertEquals("活动已结束", EventTest.toast());
        // The refusal starts no withdrawal screen.
        assertEquals(null, shadowOf(charge).getNextStartedActivity());
    }

    @Test
    public void walletWithdrawalIsCappedCheckedAndRefusedWithoutTopUp() {
        AppHost.startServer();
        QuizApi.reward("10001", 25, "周末美女答题");
        Activity wallet = openFromPerson(R.id.ll_my_wallet);
        // With a balance of 25, submitting after extract_3 reports that no amount is chosen.
        wallet.findViewById(R.id.extract_3).performClick();
        wallet.findViewById(R.id.extract_get_btn).performClick();
        assertEquals("请选择提现金额", EventTest.toast());
        wallet.findViewById(R.id.extract_2).performClick();
        ((EditText) wallet.findViewById(R.id.extract_phone_et)).setText("1380000");
        wallet.findViewById(R.id.extract_get_btn).performClick();
        assertEquals("请输入正确的11位手机号", EventTest.toast());
        ((EditText) wallet.findViewById(R.id.extract_phone_et)).setText("13800000001");
        wallet.findViewById(R.id.extract_get_btn).performClick();
        confirm();
        assertEquals("话费充值暂不可用，请稍后再试", EventTest.toast());
        assertEquals(0, records("answer_records", 2).size());
        // Without top-up no type-2 row is stored and the balance stays 25.0.
        assertTrue(AppHost.texts(wallet).contains("25.0"));
    }
}
