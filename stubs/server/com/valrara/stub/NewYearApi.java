// Part of the backend stand-in (see StubServer): the New-Year phone-credit event - the event's
// state with my balance, claiming today's red packet (one per user per day, a daily stock and a
// total budget; "3" and "7" mean none left), my claims and withdrawals, and withdrawing the
// balance as phone credit (capped by the balance, through the TopUp channel).
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 新年领话费接口。活动来自种子的 new_year_events（第一项为当前活动），领取和提取记录存在
 * new_year_records（type 1 领取，2 提取）。
 */
public final class NewYearApi implements ApiGroup {
    /** 记录类型：1 领取红包，2 提取话费 */
    static final int RECORD_ACQUIRE = 1;
    static final int RECORD_EXCHANGE = 2;
    /** 今日红包已领完 */
    static final String NONE_TODAY = "3";
    /** 今天已经领过 */
    static final String ALREADY_TODAY = "4";
    /** 活动已结束 */
    static final String ENDED = "5";
    /** 活动红包总额已领完 */
    static final String BUDGET_USED_UP = "7";

    @Override
    public void register(StubServer server) {
        server.route("new_year/get_event", request -> getEvent(request));
        server.route("new_year/list", request -> list(request));
        server.route("new_year/acquire", request -> acquire(request));
        server.route("new_year/exchange", request -> exchange(request));
    }

    /**
     * 测试设置活动状态：activity_status 1 进行中（个人页显示入口），exchange_status 1 可领取和提取，
     * 0 或 2 为已结束。
     */
    public static void setEventStatus(int activityStatus, int exchangeStatus) {
        Store store = StubServer.store();
        synchronized (store) {
            try {
                JSONObject event = event(store);
                event.put("activity_status", activityStatus);
                event.put("exchange_status", exchangeStatus);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 测试设置每天可领的红包个数 */
    public static void setDailyStock(int stock) {
        Store store = StubServer.store();
        synchronized (store) {
            try {
                event(store).put("daily_stock", stock);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 活动状态：未登录时 user_acquire 为 0，acc_amount 为 0 */
    private Object getEvent(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject event = event(store);
        JSONObject me = request.user();
        JSONObject data = new JSONObject();
        data.put("activity_status", event.optInt("activity_status"));
        data.put("exchange_status", event.optInt("exchange_status"));
        data.put("dead_line", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(event.optLong("dead_line"))));
        data.put("acquire", todayCount(store, event, null) < event.optInt("daily_stock") ? 1 : 2);
        data.put("user_acquire", me != null && todayCount(store, event, me.optString("id")) > 0 ? 1 : 0);
        data.put("acc_amount", (me == null ? BigDecimal.ZERO : balance(store, event, me.optString("id"))).doubleValue());
        return data;
    }

    /** 我的领取（type 1）或提取（type 2）记录，新的在前 */
    private Object list(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject event = event(store);
        int type = request.intParam("type", RECORD_ACQUIRE);
        return TopUp.records(request, records(store, event), me, type, type == RECORD_EXCHANGE);
    }

    /** 领今天的红包：每人每天一个；今日份或总额领完时以 "3"、"7" 拒绝 */
    private Object acquire(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject event = event(store);
        if (event.optInt("activity_status") != 1 || event.optInt("exchange_status") != 1) {
            throw new ApiException(ENDED, "活动已结束");
        }
        String myId = me.optString("id");
        if (todayCount(store, event, myId) > 0) {
            throw new ApiException(ALREADY_TODAY, "今天已经领过了，明天再来吧");
        }
        if (todayCount(store, event, null) >= event.optInt("daily_stock")) {
            throw new ApiException(NONE_TODAY, "今日红包已领完");
        }
        JSONArray packets = event.optJSONArray("packets");
        if (packets == null || packets.length() == 0) {
            throw new ApiException(BUDGET_USED_UP, "红包已领完");
        }
        BigDecimal given = BigDecimal.ZERO;
        int claims = 0;
        for (JSONObject record : records(store, event)) {
            if (record.optInt("type") == RECORD_ACQUIRE) {
                given = given.add(TopUp.money(record.opt("delta")));
                claims++;
            }
        }
        JSONObject packet = packets.getJSONObject(claims % packets.length());
        BigDecimal delta = TopUp.money(packet.opt("delta"));
        if (given.add(delta).compareTo(TopUp.money(event.opt("total_amount"))) > 0) {
            throw new ApiException(BUDGET_USED_UP, "红包已领完");
        }
        JSONObject record = addRecord(store, event, me, RECORD_ACQUIRE, delta, packet.optString("data"));
        JSONObject data = new JSONObject();
        data.put("acc_amount", balance(store, event, myId).doubleValue());
        data.put("delta", delta.doubleValue());
        data.put("data", record.optString("data"));
        return data;
    }

    /** 提取话费：活动进行中、面额不超过余额、号码开通过充值 */
    private Object exchange(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject event = event(store);
        if (event.optInt("exchange_status") != 1) {
            throw new ApiException(ENDED, "活动已结束");
        }
        BigDecimal amount = TopUp.amount(request);
        String phone = TopUp.phone(request);
        TopUp.charge(store, phone, amount, balance(store, event, me.optString("id")));
        JSONObject record = addRecord(store, event, me, RECORD_EXCHANGE, amount, phone);
        record.put("change_state", 1);
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** 当前活动：种子 new_year_events 的第一项 */
    private static JSONObject event(Store store) throws ApiException {
        List<JSONObject> events = store.table("new_year_events");
        if (events.isEmpty()) {
            throw new ApiException(ENDED, "活动已结束");
        }
        return events.get(0);
    }

    private static List<JSONObject> records(Store store, JSONObject event) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject record : store.table("new_year_records")) {
            if (record.optLong("event_id") == event.optLong("id")) {
                rows.add(record);
            }
        }
        return rows;
    }

    /** 今天的领取次数；userId 为 null 时数所有人的 */
    private static int todayCount(Store store, JSONObject event, String userId) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(store.now());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        int count = 0;
        for (JSONObject record : records(store, event)) {
            if (record.optInt("type") == RECORD_ACQUIRE && record.optLong("created_at") >= start
                    && (userId == null || userId.equals(record.optString("user_id")))) {
                count++;
            }
        }
        return count;
    }

    /** 余额：领到的减去提取的 */
    private static BigDecimal balance(Store store, JSONObject event, String userId) {
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        for (JSONObject record : records(store, event)) {
            if (userId.equals(record.optString("user_id"))) {
                BigDecimal delta = TopUp.money(record.opt("delta"));
                balance = record.optInt("type") == RECORD_ACQUIRE ? balance.add(delta) : balance.subtract(delta);
            }
        }
        return balance;
    }

    private static JSONObject addRecord(Store store, JSONObject event, JSONObject user, int type, BigDecimal delta,
                                        String data) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("id", store.nextId("new_year_records"));
        record.put("event_id", event.optLong("id"));
        record.put("user_id", user.optLong("id"));
        record.put("type", type);
        record.put("delta", delta.toPlainString());
        record.put("data", data);
        record.put("created_at", store.now());
        store.table("new_year_records").add(record);
        return record;
    }
}
