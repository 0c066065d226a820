// Part of the backend stand-in (see StubServer): the points-shop endpoints - the items, redeeming
// one for points, the stores and treatment options of a multi-item reward, confirming a pending
// redemption with the code the staff member gives, my vouchers and coupons, my redemption
// history, and the staff's side: the orders of their customers, an order's details, and the
// store manager passing or refusing an order.
//
// Items come from the seed's "items" ({id, name, points, multi_items "0" single / "1" several
// options in details[], rank, description, level_name, url, valid_days, user_type}). A single
// item becomes a coupon in "coupons" at once (activity/list_user_prize). A multi-item reward
// becomes an order in "shop_orders": status -1 until the customer types the code the chosen
// staff member reads out (shop/check_code), then 0 until a store manager passes it (1, it shows
// among my vouchers in shop/list_order) or refuses it (2, the points go back). The order's
// review has its own id (shop_order.id in shop/order_detail), given when the code is confirmed.
// Roles: customer type 1, staff type 2, store manager = staff with is_audit_shop_order 1.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 积分商城接口：商品、兑换、兑换码核对、兑换券和代金券、员工的订单审核。
 */
public final class ShopApi implements ApiGroup {
    /** 订单状态：待输入兑换码、待审核、已通过、已拒绝 */
    static final int ORDER_WAIT_CODE = -1;
    static final int ORDER_IN_REVIEW = 0;
    static final int ORDER_PASSED = 1;
    static final int ORDER_REFUSED = 2;

    /** 找不到商品、门店、员工或订单 */
    static final String NOT_FOUND = "3";
    /** 身份不符或没有权限 */
    static final String FORBIDDEN = "4";
    /** 已兑换过、订单已处理 */
    static final String REPEATED = "5";
    /** 兑换码错误 */
    static final String WRONG_CODE = "6";
    /** 积分不足 */
    static final String NOT_ENOUGH = "8";

    static final String ITEMS = "items";
    static final String COUPONS = "coupons";
    static final String ORDERS = "shop_orders";

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StubServer server) {
        server.route("shop/list_item", request -> listItems(request));
        server.route("shop/exchange_item", request -> exchange(request));
        server.route("shop/item_detail", request -> itemDetail(request));
        server.route("store/store_list", request -> storeList(request.store));
        server.route("shop/check_code", request -> checkCode(request));
        server.route("shop/list_order", request -> vouchers(request));
        server.route("activity/list_user_prize", request -> coupons(request));
        server.route("shop/list_discount_order", request -> discountOrders(request));
        server.route("shop/order_detail", request -> orderDetail(request));
        server.route("shop/edit_shop_order_status", request -> reviewOrder(request));
    }

    // ---------------------------------------------------------------- customer

    /** 商品，按 rank；change_state 为我是否兑换过 */
    private static Object listItems(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        String userType = request.param("user_type", "1");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject item : store.table(ITEMS)) {
            if (!item.has("user_type") || userType.equals(item.optString("user_type"))) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("rank"), b.optInt("rank"));
            }
        });
        JSONArray rows = request.pageOf(items);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("id", item.optLong("id"));
            json.put("name", item.optString("name"));
            json.put("created_at", item.optLong("created_at"));
            json.put("points", item.optInt("points"));
            json.put("change_state", exchanged(store, user, item.optLong("id")) ? 1 : 0);
            json.put("description", item.optString("description"));
            json.put("multi_items", item.optString("multi_items", "0"));
            json.put("rank", item.optInt("rank"));
            out.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("data", out);
        return data;
    }

    /**
     * 兑换：积分要够，同一商品只能兑换一次（被拒绝的不算）。单品立即成为代金券，不带 data；
     * 多品要选门店、项目和员工工号，生成待输入兑换码的订单，data 为订单 id。
     */
    private static Object exchange(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!Store.isCustomer(user)) {
            throw new ApiException(FORBIDDEN, "员工账号不能兑换积分商品");
        }
        JSONObject item = store.find(ITEMS, Request.parseId(request.required("item_id")));
        if (item == null) {
            throw new ApiException(NOT_FOUND, "商品不存在");
        }
        if (exchanged(store, user, item.optLong("id"))) {
            throw new ApiException(REPEATED, "您已兑换过该商品");
        }
        int points = item.optInt("points");
        boolean multi = !"0".equals(item.optString("multi_items", "0"));
        JSONObject detail = null;
        JSONObject shop = null;
        JSONObject advisor = null;
        if (multi) {
            String storeId = request.param("store_id");
            String detailId = request.param("detail_id");
            String employeeId = request.param("employee_id");
            if (storeId == null || detailId == null || employeeId == null) {
                throw new ApiException(ApiException.BAD_PARAMS, "请选择门店、项目并填写员工工号");
            }
            shop = EventApi.storeRow(store, Request.parseId(storeId));
            if (shop == null) {
                throw new ApiException(NOT_FOUND, "门店不存在");
            }
            detail = detail(item, Request.parseId(detailId));
            if (detail == null) {
                throw new ApiException(NOT_FOUND, "项目不存在");
            }
            advisor = store.userByEmployeeId(employeeId.trim());
            if (advisor == null || !Store.isStaff(advisor)) {
                throw new ApiException(NOT_FOUND, "员工工号不存在");
            }
            if (advisor.has("store_id") && advisor.optLong("store_id") != shop.optLong("store_id")) {
                throw new ApiException(NOT_FOUND, "该员工不在所选门店");
            }
        }
        if (user.optInt("acc_points") < points) {
            throw new ApiException(NOT_ENOUGH, "积分不足");
        }
        PointsApi.addPoints(store, user, -points, "兑换" + item.optString("name"), 0);
        long now = store.now();
        if (!multi) {
            JSONObject coupon = new JSONObject();
            coupon.put("id", store.nextId(COUPONS));
            coupon.put("user_id", user.optLong("id"));
            coupon.put("item_id", item.optLong("id"));
            coupon.put("code", newCode(10));
            coupon.put("created_at", now);
            coupon.put("received_at", now);
            coupon.put("expiry_date", now + item.optInt("valid_days", 30) * DAY);
            store.table(COUPONS).add(coupon);
            return null;
        }
        JSONObject order = new JSONObject();
        order.put("id", store.nextId(ORDERS));
        order.put("audit_id", 0);
        order.put("user_id", user.optLong("id"));
        order.put("item_id", item.optLong("id"));
        order.put("detail_id", detail.optLong("id"));
        order.put("store_id", shop.optLong("store_id"));
        order.put("advisor_id", advisor.optLong("id"));
        order.put("points", points);
        order.put("status", ORDER_WAIT_CODE);
        order.put("code", newCode(6));
        order.put("msg_code", "");
        order.put("created_at", now);
        store.table(ORDERS).add(order);
        return order.optLong("id");
    }

    /** 多品商品的可选项目 {id, name}；单品为空 */
    private static Object itemDetail(Request request) throws Exception {
        JSONObject item = request.store.find(ITEMS, Request.parseId(request.required("item_id")));
        if (item == null) {
            throw new ApiException(NOT_FOUND, "商品不存在");
        }
        JSONArray data = new JSONArray();
        JSONArray details = item.optJSONArray("details");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("id", detail.optLong("id"));
            json.put("name", detail.optString("name"));
            data.put(json);
        }
        return data;
    }

    /** 全部门店 {id, name} */
    private static Object storeList(Store store) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject shop : EventApi.allStores(store)) {
            JSONObject json = new JSONObject();
            json.put("id", shop.optLong("store_id"));
            json.put("name", shop.optString("name"));
            data.put(json);
        }
        return data;
    }

    /** 顾客输入员工给的兑换码，订单转入待审核 */
    private static Object checkCode(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject order = store.find(ORDERS, Request.parseId(request.required("id")));
        if (order == null || !user.optString("id").equals(order.optString("user_id"))) {
            throw new ApiException(NOT_FOUND, "订单不存在");
        }
        if (order.optInt("status") != ORDER_WAIT_CODE) {
            throw new ApiException(REPEATED, "该订单已验证过兑换码");
        }
        String code = request.required("code").toUpperCase();
        if (!code.equals(order.optString("code"))) {
            throw new ApiException(WRONG_CODE, "兑换码错误，请向门店员工确认");
        }
        order.put("status", ORDER_IN_REVIEW);
        order.put("msg_code", code);
        order.put("audit_id", store.nextId("shop_order_audits"));
        order.put("checked_at", store.now());
        return null;
    }

    /** 我的兑换券：我的订单中状态为 status 的（兑换券页只要已通过的），新的在前 */
    private static Object vouchers(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        String status = request.param("status");
        List<JSONObject> picked = new ArrayList<JSONObject>();
        for (JSONObject order : store.newestOf(ORDERS, "user_id", user)) {
            if (status == null || status.equals(String.valueOf(order.optInt("status")))) {
                picked.add(order);
            }
        }
        JSONArray rows = request.pageOf(picked);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject order = rows.getJSONObject(i);
            JSONObject item = store.find(ITEMS, order.optLong("item_id"));
            JSONObject detail = item == null ? null : detail(item, order.optLong("detail_id"));
            JSONObject shop = EventApi.storeRow(store, order.optLong("store_id"));
            JSONObject itemJson = new JSONObject();
            itemJson.put("name", item == null ? "" : item.optString("name"));
            itemJson.put("description", "项目：" + (detail == null ? "" : detail.optString("name"))
                    + "\n门店：" + (shop == null ? "" : shop.optString("name"))
                    + (item == null ? "" : "\n" + item.optString("description")));
            JSONObject json = new JSONObject();
            json.put("id", order.optLong("id"));
            json.put("item", itemJson);
            json.put("level_name", item == null ? "" : item.optString("level_name"));
            json.put("url", item == null ? "" : item.optString("url"));
            json.put("points", order.optInt("points"));
            json.put("code", order.optString("code"));
            json.put("created_at", order.optLong("created_at"));
            json.put("received_at", order.optLong("reviewed_at", order.optLong("created_at")));
            json.put("expiry_date", order.optLong("expiry_date", order.optLong("created_at")
                    + (item == null ? 30 : item.optInt("valid_days", 30)) * DAY));
            out.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("data", out);
        return data;
    }

    /**
     * 我的代金券（单品兑换所得），新的在前。error：没有会员卡号时代金券不能在门店使用，
     * 说明写在这里（客户端抄到每一行）。
     */
    private static Object coupons(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONArray rows = request.pageOf(store.newestOf(COUPONS, "user_id", user));
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject coupon = rows.getJSONObject(i);
            JSONObject item = store.find(ITEMS, coupon.optLong("item_id"));
            JSONObject json = new JSONObject();
            json.put("id", coupon.optLong("id"));
            json.put("name", item == null ? "" : item.optString("name"));
            json.put("level_name", item == null ? "" : item.optString("level_name"));
            json.put("description", item == null ? "" : item.optString("description"));
            json.put("url", item == null ? "" : item.optString("url"));
            json.put("points", item == null ? 0 : item.optInt("points"));
            json.put("code", coupon.optString("code"));
            json.put("created_at", coupon.optLong("created_at"));
            json.put("received_at", coupon.optLong("received_at"));
            json.put("expiry_date", coupon.optLong("expiry_date"));
            out.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("prizes_vo", out);
        data.put("error", user.optString("card_id").length() == 0
                ? "您还没有绑定会员卡，代金券需绑定会员卡后才能在门店使用，请联系门店工作人员办理" : "");
        return data;
    }

    // ---------------------------------------------------------------- staff

    /**
     * 兑换订单。带 advisor_id 时为员工的顾客列表：只能查自己（advisor_id 为本人），店长带
     * is_all=1 时为本门店全部订单；不带时为顾客自己的兑换历史。新的在前。
     */
    private static Object discountOrders(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        String advisorId = request.param("advisor_id");
        List<JSONObject> picked = new ArrayList<JSONObject>();
        if (advisorId != null) {
            if (!Store.isStaff(user)) {
                throw new ApiException(FORBIDDEN, "只有员工可以查看顾客列表");
            }
            if (!advisorId.trim().equals(user.optString("id"))) {
                throw new ApiException(FORBIDDEN, "只能查看自己的顾客");
            }
            boolean all = "1".equals(request.param("is_all")) && isManager(user);
            for (JSONObject order : store.newest(ORDERS)) {
                if (all ? sameStore(user, order) : user.optString("id").equals(order.optString("advisor_id"))) {
                    picked.add(order);
                }
            }
        } else {
            picked = store.newestOf(ORDERS, "user_id", user);
        }
        JSONArray rows = request.pageOf(picked);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject order = rows.getJSONObject(i);
            JSONObject customer = store.user(order.optString("user_id"));
            JSONObject item = store.find(ITEMS, order.optLong("item_id"));
            JSONObject detail = item == null ? null : detail(item, order.optLong("detail_id"));
            JSONObject customerVo = new JSONObject();
            customerVo.put("id", order.optLong("user_id"));
            customerVo.put("name", customer == null ? "" : customer.optString("name"));
            customerVo.put("nickname", customer == null ? "" : customer.optString("nickname"));
            JSONObject detailVo = new JSONObject();
            detailVo.put("id", order.optLong("detail_id"));
            detailVo.put("name", detail == null ? "" : detail.optString("name"));
            JSONObject json = new JSONObject();
            json.put("id", order.optLong("id"));
            json.put("status", order.optInt("status"));
            json.put("created_at", order.optLong("created_at"));
            json.put("store_vo", EventApi.storeVo(store, order.optLong("store_id")));
            json.put("customer_vo", customerVo);
            json.put("shop_item_deatil_vo", detailVo);
            out.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("data", out);
        return data;
    }

    /** 员工查看一个订单：经手员工本人，或本门店的店长 */
    private static Object orderDetail(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject order = store.find(ORDERS, Request.parseId(request.required("id")));
        if (order == null) {
            throw new ApiException(NOT_FOUND, "订单不存在");
        }
        if (!canSee(user, order)) {
            throw new ApiException(FORBIDDEN, "您没有查看该订单的权限");
        }
        JSONObject customer = store.user(order.optString("user_id"));
        JSONObject item = store.find(ITEMS, order.optLong("item_id"));
        JSONObject detail = item == null ? null : detail(item, order.optLong("detail_id"));
        JSONObject shop = EventApi.storeRow(store, order.optLong("store_id"));
        JSONObject level = customer == null ? null : store.level(customer);

        JSONObject userJson = new JSONObject();
        userJson.put("name", customer == null ? "" : customer.optString("name"));
        userJson.put("nickname", customer == null ? "" : customer.optString("nickname"));
        userJson.put("card_id", customer == null ? "" : customer.optString("card_id"));
        userJson.put("phone", customer == null ? "" : customer.optString("phone"));
        JSONObject detailJson = new JSONObject();
        detailJson.put("id", order.optLong("detail_id"));
        detailJson.put("name", (item == null ? "" : item.optString("name") + " - ")
                + (detail == null ? "" : detail.optString("name")));
        JSONObject storeJson = new JSONObject();
        storeJson.put("id", order.optLong("store_id"));
        storeJson.put("name", shop == null ? "" : shop.optString("name"));
        JSONObject shopJson = new JSONObject();
        shopJson.put("code", order.optString("code"));
        shopJson.put("msg_code", order.optString("msg_code"));
        shopJson.put("created_at", order.optLong("created_at"));

        JSONObject data = new JSONObject();
        data.put("user", userJson);
        data.put("level", level == null ? "" : level.optString("name"));
        data.put("deatil", detailJson);
        data.put("store", storeJson);
        if (order.optLong("audit_id") > 0) {
            JSONObject audit = new JSONObject();
            audit.put("id", order.optLong("audit_id"));
            audit.put("status", order.optInt("status"));
            data.put("shop_order", audit);
        }
        data.put("shop", shopJson);
        return data;
    }

    /** 店长审核订单：status 1 通过，2 拒绝（退还积分）；id 为 order_detail 的 shop_order.id */
    private static Object reviewOrder(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!isManager(user)) {
            throw new ApiException(FORBIDDEN, "只有店长可以审核订单");
        }
        String status = request.required("status");
        if (!"1".equals(status) && !"2".equals(status)) {
            throw new ApiException(ApiException.BAD_PARAMS, "审核状态不正确");
        }
        long auditId = Request.parseId(request.required("id"));
        JSONObject order = null;
        for (JSONObject each : store.table(ORDERS)) {
            if (auditId > 0 && each.optLong("audit_id") == auditId) {
                order = each;
            }
        }
        if (order == null || !sameStore(user, order)) {
            throw new ApiException(NOT_FOUND, "订单不存在");
        }
        if (order.optInt("status") != ORDER_IN_REVIEW) {
            throw new ApiException(REPEATED, "该订单已审核");
        }
        long now = store.now();
        order.put("status", Integer.parseInt(status));
        order.put("reviewed_at", now);
        order.put("reviewer_id", user.optLong("id"));
        JSONObject item = store.find(ITEMS, order.optLong("item_id"));
        if (ORDER_PASSED == Integer.parseInt(status)) {
            order.put("expiry_date", now + (item == null ? 30 : item.optInt("valid_days", 30)) * DAY);
        } else {
            JSONObject customer = store.user(order.optString("user_id"));
            if (customer != null) {
                PointsApi.addPoints(store, customer, order.optInt("points"),
                        "兑换未通过，退还积分" + (item == null ? "" : "：" + item.optString("name")), 0);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** 我兑换过该商品：有代金券，或有没被拒绝的订单 */
    private static boolean exchanged(Store store, JSONObject user, long itemId) {
        String uid = user.optString("id");
        for (JSONObject coupon : store.table(COUPONS)) {
            if (coupon.optLong("item_id") == itemId && uid.equals(coupon.optString("user_id"))) {
                return true;
            }
        }
        for (JSONObject order : store.table(ORDERS)) {
            if (order.optLong("item_id") == itemId && uid.equals(order.optString("user_id"))
                    && order.optInt("status") != ORDER_REFUSED) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject detail(JSONObject item, long detailId) {
        JSONArray details = item.optJSONArray("details");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject detail = details.optJSONObject(i);
            if (detail != null && detail.optLong("id") == detailId) {
                return detail;
            }
        }
        return null;
    }

    static boolean isManager(JSONObject user) {
        return Store.isStaff(user) && user.optInt("is_audit_shop_order") == 1;
    }

    /** 店长管辖该订单：店长没有门店时管全部 */
    private static boolean sameStore(JSONObject manager, JSONObject order) {
        return !manager.has("store_id") || manager.optLong("store_id") == order.optLong("store_id");
    }

    private static boolean canSee(JSONObject user, JSONObject order) {
        if (!Store.isStaff(user)) {
            return false;
        }
        return user.optString("id").equals(order.optString("advisor_id")) || (isManager(user) && sameStore(user, order));
    }

    static String newCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        }
        return code.toString();
    }
}
