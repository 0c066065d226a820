/*
 * Runs the points shop end to end as user 13800000001, and, for orders, as staff member
 * 13800000002 through StaffTest. openPerson starts the server, signs in, clears the first-run flag
 * and opens the person tab. The other helpers build on it: row finds a list row by its text,
 * confirm answers a dialog, and pickFirst picks from a bottom sheet. redeemMultiItem chains these
 * into a full multi-item redemption, and confirmedOrder also types the order's code. Each test
 * checks both the screen and the StubServer rows in users, shop_orders and coupons. The worked
 * numbers start from 320 points.
 */
package com.valrara.chunyu.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ConfirmInfoActivity;
import com.valrara.chunyu.activity.CouponDetailActivity;
import com.valrara.chunyu.activity.CustomerListActivity;
import com.valrara.chunyu.activity.DiscountInfoActivity;
import com.valrara.chunyu.activity.ExchangeActivity;
import com.valrara.chunyu.activity.MyCouponActivity;
import com.valrara.chunyu.activity.ExchangeHistoryActivity;
import com.valrara.chunyu.activity.JoinRewardActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The points shop: my points, redeeming items, the multi-item reward and its code, the history. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Signs the user in, starts the app as the launcher does and opens the person tab. */
    static Activity openPerson(String phone) {
        // The server starts before sign-in and before any screen asks it for data.
        AppHost.startServer();
        AppHost.signIn(phone, "123456", false);
        // With the first-run preference false, start is expected to reach the main screen, whose
        // tab is tapped next.
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "pref_key_pref_first_run", false);
        Activity main = AppHost.start();
        // settle lets the person tab finish loading before its entries are tapped.
        main.findViewById(R.id.indicator_four).performClick();
        AppHost.settle();
        return main;
    }

    /** Taps a menu entry of the person tab and follows to the screen it opens. */
    static Activity openFromPerson(String phone, int entry) {
        Activity main = openPerson(phone);
        main.findViewById(entry).performClick();
        return AppHost.follow(main);
    }

    /** The row, in a list on screen, whose texts include the text. */
    static View row(Activity activity, String text) {
        // The search covers only this activity's window, so rows inside dialogs are not found
        // here.
        View found = findRow(activity.getWindow().getDecorView(), text);
        if (found == null) {
            // The message lists the texts on screen, to show what was there instead.
            throw new AssertionError("no row with " + text + " in " + AppHost.texts(activity));
        }
        return found;
    }

    private static View findRow(View view, String text) {
        // Skips hidden views. Inside a ViewPager, it also skips each page whose left edge differs
        // from the pager's scrollX, so only the visible page is searched. With 1080-wide pages and
        // scrollX 1080, only the child at left 1080 counts. && binds tighter than ||, so the
        // ViewPager test applies only to pager children.
        if (!view.isShown() || view.getParent() instanceof ViewPager
                && view.getLeft() != ((ViewPager) view.getParent()).getScrollX()) {
            return null;
        }
        // A row is a direct child of a RecyclerView. The first one in depth-first order whose
        // subtree holds the text wins.
        if (view.getParent() instanceof RecyclerView && containsText(view, text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        // This is a substring match, so a row whose text merely contains the wanted text also
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Answers the latest confirm dialog. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Answers the dialog through its positive button, then settles so the request it starts
        // completes before the caller checks results.
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        AppHost.settle();
    }

    @Test
    public void redeemASingleItemWithMyPoints() throws Exception {
        Activity shop = openFromPerson("13800000001", R.id.ll_my_point);
        assertTrue(shop instanceof JoinRewardActivity);
        // The message shows all screen texts when the points line is missing.
        assertTrue(AppHost.texts(shop).toString(), AppHost.texts(shop).contains("当前积分：320"));
        View dear = row(shop, "定制化妆包").findViewById(R.id.btn_exchange);
        // At 320 points, the bag row's exchange button is expected not to be selected.
        assertFalse(dear.isSelected());
        row(shop, "50元代金券").findViewById(R.id.btn_exchange).performClick();
        confirm();
        assertEquals("兑换成功，请在我的-我的代金券中查看", AppHost.toast());
        JSONObject user = StubServer.store().find("users", 10001);
        // Redeeming the coupon takes 320 down to 220, a cost of 100, which matches the price shown
        // in the coupon detail test.
        assertEquals(220, user.getInt("acc_points"));
        // The row is looked up again after the update instead of reusing the earlier view.
        assertEquals("已兑换", ((TextView) row(shop, "50元代金券").findViewById(R.id.btn_exchange)).getText().toString());
    }

    /** Taps the first row of the bottom-sheet list the view opens. */
    static void pickFirst(Activity activity, int opener) {
        activity.findViewById(opener).performClick();
        AppHost.settle();
        // The store sheet and the treatment sheet both use this list id.
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_store_right_recycle);
        // getChildAt(0) is the first laid-out row, so the sheet must show at least one entry.
        list.getChildAt(0).performClick();
        AppHost.settle();
    }

    /** Redeems the multi-item reward through the store and treatment sheets; returns the code screen. */
    static Activity redeemMultiItem() {
        Activity shop = openFromPerson("13800000001", R.id.ll_my_point);
        row(shop, "补水护理体验").findViewById(R.id.btn_exchange).performClick();
        Activity discount = AppHost.follow(shop);
        pickFirst(discount, R.id.text_store_choose);
        pickFirst(discount, R.id.text_item_choose);
        ((EditText) discount.findViewById(R.id.text_staff_code)).setText("A1001");
        discount.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        return AppHost.follow(discount);
    }

    @Test
    public void redeemAMultiItemRewardAtAStore() throws Exception {
        Activity exchange = redeemMultiItem();
        assertTrue(exchange instanceof ExchangeActivity);
        // The order id travels as a String extra "id", so it is parsed before the store lookup.
        JSONObject order = StubServer.store().find("shop_orders", Long.parseLong(exchange.getIntent().getStringExtra("id")));
        // A new order has status -1, its store is 201 (the first entry of the sheet), and 320 -
        // 300 leaves 20 points.
        assertEquals(-1, order.getInt("status"));
        assertEquals(201, order.getInt("store_id"));
        assertEquals(20, StubServer.store().find("users", 10001).getInt("acc_points"));
    }

    @Test
    public void confirmARedemptionWithTheStaffCode() throws Exception {
        Activity exchange = redeemMultiItem();
        JSONObject order = StubServer.store().find("shop_orders", Long.parseLong(exchange.getIntent().getStringExtra("id")));
        EditText code = (EditText) exchange.findViewById(R.id.et_code);
        code.setText("ZZ");
        exchange.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertFalse(exchange.isFinishing());
        // A wrong code keeps the screen open with a toast. The lower-cased real code is then
        // accepted, so the check ignores case, and the status moves from -1 to 0.
        assertEquals("兑换码错误，请向门店员工确认", AppHost.toast());
        code.setText(order.getString("code").toLowerCase());
        exchange.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertTrue(exchange.isFinishing());
        assertEquals(0, order.getInt("status"));
    }

    @Test
    public void historyListsMyRedemptionsAndReopensAPendingOne() throws Exception {
        Activity exchange = redeemMultiItem();
        // The up action leads to a discount screen again, whose right menu item opens the history.
        shadowOf(exchange).clickMenuItem(android.R.id.home);
        Activity discount = AppHost.follow(exchange);
        shadowOf(discount).clickMenuItem(R.id.action_right);
        Activity history = AppHost.follow(discount);
        assertTrue(history instanceof ExchangeHistoryActivity);
        View row = row(history, "深层补水护理");
        // The history shows the store's address next to the redeemed treatment.
        assertTrue(AppHost.texts(history).toString(), AppHost.texts(history).contains("上海市静安区南京西路1000号"));
        row.performClick();
        // Tapping a pending row reopens the code screen.
        assertTrue(AppHost.follow(history) instanceof ExchangeActivity);
    }

    /** A multi-item order whose code the customer has typed; returns its id. */
    static long confirmedOrder() throws Exception {
        Activity exchange = redeemMultiItem();
        long id = Long.parseLong(exchange.getIntent().getStringExtra("id"));
        ((EditText) exchange.findViewById(R.id.et_code)).setText(StubServer.store().find("shop_orders", id).getString("code"));
        exchange.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        return id;
    }

    /** Logs the staff member in, opens the customers' orders from the person tab, then the first order. */
    static Activity openFirstCustomerOrder() {
        // Staff open the customers' list by the entry's text. The first row is the newest order
        // only if no earlier order exists in the store.
        Activity list = StaffTest.openAsStaff("顾客列表");
        assertTrue(list instanceof CustomerListActivity);
        ((RecyclerView) list.findViewById(R.id.my_list)).getChildAt(0).performClick();
        return AppHost.follow(list);
    }

    @Test
    public void myCouponsAndTheCouponDetail() throws Exception {
        Activity shop = openFromPerson("13800000001", R.id.ll_my_point);
        row(shop, "50元代金券").findViewById(R.id.btn_exchange).performClick();
        confirm();
        // The shop is finished, so follow returns the main screen again, where the coupons entry
        // is found by id alone.
        shop.finish();
        Activity main = AppHost.follow(shop);
        AppHost.click(AppHost.find(main.getWindow().getDecorView(), R.id.ll_my_code, null));
        Activity coupons = AppHost.follow(main);
        assertTrue(coupons instanceof MyCouponActivity);
        ((RecyclerView) coupons.findViewById(R.id.my_list)).getChildAt(0).performClick();
        Activity detail = AppHost.follow(coupons);
        assertTrue(detail instanceof CouponDetailActivity);
        // The redeemed coupon is the first row of the coupons table, and its code must appear on
        // the detail.
        String code = StubServer.store().table("coupons").get(0).getString("code");
        assertEquals(code, ((TextView) detail.findViewById(R.id.tv_code)).getText().toString());
        assertTrue(AppHost.texts(detail).contains("50元代金券"));
        assertEquals("100", ((TextView) detail.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void staffSeesTheOrderAndItsCode() throws Exception {
        // The order just created is read back as the first shop_orders row.
        long id = redeemMultiItem() == null ? 0 : StubServer.store().table("shop_orders").get(0).getLong("id");
        // With is_audit_shop_order 0, staff member 10002 opens the order on ConfirmInfoActivity.
        // In the next test, without this change, the same tap opens DiscountInfoActivity with pass
        // and refuse buttons.
        StubServer.store().find("users", 10002).put("is_audit_shop_order", 0);
        Activity info = openFirstCustomerOrder();
        assertTrue(info instanceof ConfirmInfoActivity);
        assertTrue(AppHost.texts(info).toString(), AppHost.texts(info).contains("张美丽"));
        assertEquals(StubServer.store().find("shop_orders", id).getString("code"),
                ((TextView) info.findViewById(R.id.text_code)).getText().toString());
    }

    @Test
    public void managerPassesAnOrderAndItBecomesATicket() throws Exception {
        long id = confirmedOrder();
        Activity info = openFirstCustomerOrder();
        assertTrue(info instanceof DiscountInfoActivity);
        info.findViewById(R.id.btn_pass).performClick();
        confirm();
        // Passing relabels the pass button, disables refuse and sets status 1. The customer then
        // sees the order as a ticket on the right tab of the coupons screen.
        assertEquals("已通过", ((TextView) info.findViewById(R.id.btn_pass)).getText().toString());
        assertFalse(info.findViewById(R.id.btn_refused).isEnabled());
        assertEquals(1, StubServer.store().find("shop_orders", id).getInt("status"));
        // Signs the customer back in before launching the coupons screen directly.
        AppHost.signIn("13800000001", "123456", false);
        Activity coupons = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MyCouponActivity.class));
        coupons.findViewById(R.id.radio_right).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(coupons).toString(), AppHost.texts(coupons).contains("补水护理体验"));
    }

    @Test
    public void aMultiItemRewardNeedsStoreTreatmentAndAKnownStaffNumber() throws Exception {
        Activity shop = openFromPerson("13800000001", R.id.ll_my_point);
        row(shop, "补水护理体验").findViewById(R.id.btn_exchange).performClick();
        Activity discount = AppHost.follow(shop);
        // Each missing input gets its own toast, checked in order: store, treatment, staff number,
        // then a staff number that does not exist.
        discount.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("请选择您要前往的门店", AppHost.toast());
        pickFirst(discount, R.id.text_store_choose);
        discount.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("请选择您需要做的项目", AppHost.toast());
        pickFirst(discount, R.id.text_item_choose);
        discount.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("请输入员工工号", AppHost.toast());
        ((EditText) discount.findViewById(R.id.text_staff_code)).setText("B9999");
        discount.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("员工工号不存在", AppHost.toast());
        // A rejected form leaves no order and the points untouched.
        assertTrue(StubServer.store().table("shop_orders").isEmpty());
        assertEquals(320, StubServer.store().find("users", 10001).getInt("acc_points"));
    }

    @Test
    public void managerRefusesAnOrderAndThePointsComeBack() throws Exception {
        long id = confirmedOrder();
        Activity info = openFirstCustomerOrder();
        info.findViewById(R.id.btn_refused).performClick();
        confirm();
        assertEquals("已拒绝", ((TextView) info.findViewById(R.id.btn_refused)).getText().toString());
        // Refusing sets status 2 and gives the 300 points back, restoring 320.
        assertEquals(2, StubServer.store().find("shop_orders", id).getInt("status"));
        assertEquals(320, StubServer.store().find("users", 10001).getInt("acc_points"));
    }
}
