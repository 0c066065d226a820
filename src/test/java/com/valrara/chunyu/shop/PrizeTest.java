/*
 * Runs the raffle and prize screens under Robolectric against the StubServer store, with the user
 * 13800000001 signed in through ShopTest.openPerson. The first test taps the lottery dialog's
 * button, lands on the raffle web page, and draws over HTTP with the page's own query. It then
 * calls the page's JavaScript bridge by reflection, as the page script would, which opens the
 * address form. The second test draws once, adds a second won draw to the store, and submits an
 * address for the first prize. It then checks that the form for the second prize comes prefilled.
 * RaffleApi.setNextPrize has to be called before each draw, so the outcome is fixed.
 */
package com.valrara.chunyu.shop;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.GoodsAddressActivity;
import com.valrara.chunyu.activity.PrizeActivity;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.stub.RaffleApi;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lottery page with its JavaScript bridge, my prizes and a delivery address for one. */
@RunWith(RobolectricTestRunner.class)
public class PrizeTest {

    /** What the raffle page's "开始抽奖" asks the server, with the page's own query. */
    static JSONObject draw(String pageUrl) throws Exception {
        // The substring keeps the '?', so it can be appended to the draw path as it is;
        // "x?token=T&type=1" gives "?token=T&type=1". A URL without '?' makes indexOf return -1,
        // and substring then throws.
        String query = pageUrl.substring(pageUrl.indexOf('?'));
        // Both callers run openPerson first, so the server and the signed-in token exist before
        // this request.
        InputStream in = new URL("http://service.example/mei/api/v1/login_raffle/draw" + query).openStream();
        try {
            // The "\\A" delimiter makes Scanner return the whole body as one token. Only the
            // "data" object is returned, so a body without it throws JSONException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
        } finally {
            in.close();
        }
    }

    @Test
    public void drawTheLoginLotteryAndGiveAnAddress() throws Exception {
        Activity main = ShopTest.openPerson("13800000001");
        // The latest dialog is the one shown when the person tab opened, and its button leads to
        // the raffle page.
        Dialog lottery = ShadowDialog.getLatestDialog();
        lottery.findViewById(R.id.dialog_lottery_button).performClick();
        Activity raffle = AppHost.follow(main);
        assertTrue(raffle instanceof PrizeWebViewActivity);
        WebView page = (WebView) raffle.findViewById(R.id.webview);
        // This must come before the draw; the prize name asserted at the end depends on prize 1
        // being chosen.
        RaffleApi.setNextPrize(1);
        // The last loaded URL carries the token and type, which draw passes on unchanged.
        JSONObject won = draw(shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // The method is looked up by name with three String parameters: prize name, created_at and
        // prize_id, all as strings. setAccessible lets invoke work even if the bridge class is not
        // public.
        java.lang.reflect.Method prizeResult = bridge.getClass().getMethod("prizeResult", String.class, String.class, String.class);
        prizeResult.setAccessible(true);
        prizeResult.invoke(bridge,
                won.getString("prize_name"), String.valueOf(won.getLong("created_at")), String.valueOf(won.getLong("prize_id")));
        // The bridge call opens the address form and finishes the raffle page, which the next two
        // assertions check.
        Activity address = AppHost.follow(raffle);
        assertTrue(address instanceof GoodsAddressActivity);
        assertTrue(raffle.isFinishing());
        assertEquals("补水面膜一盒", ((TextView) address.findViewById(R.id.text_prize_name)).getText().toString());
    }

    @Test
    public void myPrizesAndTheAddressFilledInBefore() throws Exception {
        Activity main = ShopTest.openPerson("13800000001");
        // Only the query matters to draw, so any text before '?' works.
        String page = "x?token=" + AccountManager.getToken() + "&type=1";
        RaffleApi.setNextPrize(1);
        long first = draw(page).getLong("prize_id");
        // A second won and unclaimed draw for user 10001 (receive 0). Its id is first + 1, so it
        // differs from the drawn row.
        StubServer.store().table("raffle_draws").add(new JSONObject().put("id", first + 1).put("user_id", 10001).put("type", 1)
                .put("prize_id", 2).put("prize_name", "旅行装洁面乳").put("won", 1).put("receive", 0).put("created_at", 1764547200000L));
        main.findViewById(R.id.ll_my_prize).performClick();
        Activity prizes = AppHost.follow(main);
        assertTrue(prizes instanceof PrizeActivity);
        ShopTest.row(prizes, "补水面膜一盒").performClick();
        Activity address = AppHost.follow(prizes);
        ((EditText) address.findViewById(R.id.goods_contact_edit)).setText("张美丽");
        ((EditText) address.findViewById(R.id.goods_phone_edit)).setText("1380000");
        ((EditText) address.findViewById(R.id.goods_province_edit)).setText("上海市");
        ((EditText) address.findViewById(R.id.goods_address_edit)).setText("静安区南京西路1号");
        // A 7-digit phone is rejected with a toast, and the form stays open for a second try.
        address.findViewById(R.id.text_submit).performClick();
        AppHost.settle();
        assertEquals("手机号请输入正确的手机号", AppHost.toast());
        ((EditText) address.findViewById(R.id.goods_phone_edit)).setText("13800000001");
        address.findViewById(R.id.text_submit).performClick();
        AppHost.settle();
        assertEquals("提交成功，我们会尽快发货给您！", AppHost.toast());
        // A successful submit flips receive on the first draw from 0 to 1.
        assertEquals(1, StubServer.store().find("raffle_draws", first).getInt("receive"));
        // Robolectric does not hand results back by itself; this passes the address screen's
        // result code to the prize list, as a device would.
        shadowOf(prizes).receiveResult(address.getIntent(), shadowOf(address).getResultCode(), null);
        AppHost.settle();
        ShopTest.row(prizes, "旅行装洁面乳").performClick();
        Activity second = AppHost.follow(prizes);
        // The second form shows the contact and address typed for the first prize, so saved
        // details are reused for a different prize.
        assertEquals("静安区南京西路1号", ((EditText) second.findViewById(R.id.goods_address_edit)).getText().toString());
        assertEquals("张美丽", ((EditText) second.findViewById(R.id.goods_contact_edit)).getText().toString());
    }
}
