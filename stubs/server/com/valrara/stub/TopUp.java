// Part of the backend stand-in (see StubServer): the phone-credit top-up channel behind the two
// withdrawals (new_year/exchange and activity_answer/exchange). A top-up is a payout, so it goes
// through only to a phone a test has opened with TopUp.allow; every other phone is refused.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 话费充值通道：可提取的面额、手机号校验，以及只向测试开通过的手机号充值。
 */
public final class TopUp {
    /** 11 位手机号 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 可提取的面额（元） */
    private static final int[] AMOUNTS = {10, 20, 30, 50};
    /** 充值通道未向该号码开通 */
    static final String CHANNEL_CLOSED = "6";
    /** 余额不足 */
    static final String NOT_ENOUGH = "8";

    private TopUp() {
    }

    /**
     * 测试开通向该手机号的话费充值。没有开通过的号码，提取一律拒绝。
     */
    public static void allow(String phone) {
        Store store = StubServer.store();
        synchronized (store) {
            try {
                JSONObject row = new JSONObject();
                row.put("id", store.nextId("top_up_phones"));
                row.put("phone", phone);
                store.table("top_up_phones").add(row);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 请求里的提取面额，只能是 10、20、30、50 元 */
    static BigDecimal amount(Request request) throws ApiException {
        String value = request.required("amount");
        for (int amount : AMOUNTS) {
            if (value.equals(String.valueOf(amount))) {
                return BigDecimal.valueOf(amount).setScale(2);
            }
        }
        throw new ApiException(ApiException.BAD_PARAMS, "提取金额只能是10、20、30或50元");
    }

    /** 请求里的手机号，必须是 11 位 */
    static String phone(Request request) throws ApiException {
        String phone = request.required("phone");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入正确的11位手机号");
        }
        return phone;
    }

    /** 充值前的检查：余额要够，号码要开通过 */
    static void charge(Store store, String phone, BigDecimal amount, BigDecimal balance) throws ApiException {
        if (balance.compareTo(amount) < 0) {
            throw new ApiException(NOT_ENOUGH, "余额不足");
        }
        for (JSONObject row : store.table("top_up_phones")) {
            if (phone.equals(row.optString("phone"))) {
                return;
            }
        }
        throw new ApiException(CHANNEL_CLOSED, "话费充值暂不可用，请稍后再试");
    }

    /**
     * 钱包记录的一页 {rows}：该用户 type 类的记录，新的在前；withState 时带上提取的 change_state。
     */
    static JSONObject records(Request request, List<JSONObject> records, JSONObject me, int type, boolean withState)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject record : records) {
            if (record.optString("user_id").equals(me.optString("id")) && record.optInt("type") == type) {
                rows.add(record);
            }
        }
        Store.descending(rows, "id");
        JSONArray page = request.pageOf(rows);
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject record = page.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("id", record.optLong("id"));
            row.put("user_id", record.optLong("user_id"));
            row.put("created_at", record.optLong("created_at"));
            row.put("delta", money(record.opt("delta")).doubleValue());
            row.put("data", record.optString("data"));
            if (withState) {
                row.put("change_state", record.optInt("change_state"));
            }
            out.put(row);
        }
        JSONObject data = new JSONObject();
        data.put("rows", out);
        return data;
    }

    /** 金额：两位小数 */
    static BigDecimal money(Object value) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        try {
            return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_DOWN);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }
}
