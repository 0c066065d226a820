// Part of the backend stand-in (see StubServer): the staff's invitation codes - a staff member
// allowed to hand out codes (send_code_flag 1) asks for a code for a customer's phone and sees
// the codes handed out so far. The codes are kept in "redeem_codes" ({id, code, phone, staff_id,
// created_at}). A code's status is 1 once the phone belongs to a VIP member.
//
// The code is what the customer scans in the VIP upgrade screen; user/user_upgrade (AccountApi)
// decides on its own which upgrade codes it takes.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 员工注册邀请码接口。
 */
public final class RedeemCodeApi implements ApiGroup {
    /** 11 位手机号 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 没有发放邀请码的权限 */
    static final String FORBIDDEN = "4";

    static final String CODES = "redeem_codes";

    @Override
    public void register(StubServer server) {
        server.route("redeem_code/get_code", request -> getCode(request));
        server.route("redeem_code/list_code", request -> listCodes(request));
    }

    /**
     * 为一个手机号发邀请码：该手机已是 VIP 会员时 status 为 1、不发码；该员工给这个号码发过
     * 而对方还不是会员时仍给原来的码。
     */
    private static Object getCode(Request request) throws Exception {
        Store store = request.store;
        JSONObject staff = staff(request);
        String phone = request.required("phone");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入正确的手机号");
        }
        JSONObject data = new JSONObject();
        if (isMember(store, phone)) {
            data.put("status", 1);
            return data;
        }
        JSONObject issued = null;
        for (JSONObject code : store.table(CODES)) {
            if (phone.equals(code.optString("phone")) && staff.optString("id").equals(code.optString("staff_id"))) {
                issued = code;
            }
        }
        if (issued == null) {
            issued = new JSONObject();
            issued.put("id", store.nextId(CODES));
            issued.put("code", ShopApi.newCode(8));
            issued.put("phone", phone);
            issued.put("staff_id", staff.optLong("id"));
            issued.put("created_at", store.now());
            store.table(CODES).add(issued);
        }
        data.put("code", issued.optString("code"));
        data.put("status", 0);
        return data;
    }

    /** 该员工发过的邀请码，新的在前 */
    private static Object listCodes(Request request) throws Exception {
        Store store = request.store;
        JSONObject staff = staff(request);
        List<JSONObject> mine = store.newestOf(CODES, "staff_id", staff);
        JSONArray page = request.pageOf(mine);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject code = page.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("phone", code.optString("phone"));
            item.put("status", isMember(store, code.optString("phone")) ? 1 : 0);
            item.put("code", code.optString("code"));
            item.put("created_at", code.optLong("created_at"));
            rows.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 有发放邀请码权限的员工 */
    private static JSONObject staff(Request request) throws ApiException {
        JSONObject user = request.requireUser();
        if (!Store.isStaff(user) || user.optInt("send_code_flag") != 1) {
            throw new ApiException(FORBIDDEN, "您没有发放邀请码的权限");
        }
        return user;
    }

    /** 该手机号已是 VIP 会员 */
    private static boolean isMember(Store store, String phone) {
        JSONObject user = store.userByPhone(phone);
        return user != null && user.optInt("is_vip") == 1;
    }
}
