// Part of the backend stand-in (see StubServer): the raffles - whether today's login raffle is
// offered, the draw itself (called by the raffle pages this server serves, static/turntable and
// static/topic_raffle, which hand a won prize to the app through its JS bridge), the prizes I have
// won, and the delivery address for a prize (login and course-review prizes under login_raffle/,
// question prizes under topic/).
//
// Login raffle campaigns come from the seed's "login_raffles" ({id, name, start_at, end_at}), the
// prizes from "raffle_prizes" ({id, raffle_type 1 login / 2 course review / 3 question, name,
// weight, stock; empty 1 marks "谢谢参与"}). Every draw is kept in "raffle_draws" ({id, user_id,
// type, prize_id, prize_name, won, receive, address, contact, city, phone, created_at}); the days a
// user opened the app during a campaign in "login_days". A course review may be drawn for once it
// is approved (EventApi), a question once it has is_raffle 1 (TopicApi); the draw marks it drawn.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 抽奖接口：登录抽奖、点评抽奖、提问抽奖，中奖记录和收货地址。
 */
public final class RaffleApi implements ApiGroup {
    /** 抽奖类型：登录抽奖、课程点评抽奖、提问抽奖 */
    static final int LOGIN = 1;
    static final int COURSE_REVIEW = 2;
    static final int QUESTION = 3;

    /** 找不到中奖记录、点评或问题 */
    static final String NOT_FOUND = "3";
    /** 没有抽奖资格 */
    static final String FORBIDDEN = "4";
    /** 已经抽过、已填过地址 */
    static final String REPEATED = "5";
    /** 活动未开始或已结束 */
    static final String CLOSED = "7";

    static final String CAMPAIGNS = "login_raffles";
    static final String PRIZES = "raffle_prizes";
    static final String DRAWS = "raffle_draws";
    static final String LOGIN_DAYS = "login_days";

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StubServer server) {
        server.route("login_raffle/query_login_raffle", request -> queryLoginRaffle(request));
        server.route("login_raffle/draw", request -> draw(request));
        server.route("login_raffle/list_raffle_log", request -> listWins(request));
        server.route("login_raffle/my_order_info", request -> lastAddress(request));
        server.route("login_raffle/update_order_info", request -> updateAddress(request, false));
        server.route("topic/update_order_info", request -> updateAddress(request, true));
    }

    // ---------------------------------------------------------------- 测试用

    /**
     * 测试指定下一次抽奖的结果（该类型奖池里的一项，须有库存）；抽过一次即失效。
     */
    public static void setNextPrize(long prizeId) {
        Store store = StubServer.store();
        synchronized (store) {
            JSONObject prize = store.find(PRIZES, prizeId);
            if (prize == null) {
                throw new IllegalArgumentException("没有这个奖品: " + prizeId);
            }
            try {
                for (JSONObject each : store.table(PRIZES)) {
                    each.remove("next");
                }
                prize.put("next", 1);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * switch：登录抽奖活动正开着为 1；raffle：今天抽过为 1；login_count：本次活动期间打开过
     * 应用的天数（本接口在登录后的主页调用，今天也记上）。
     */
    private static Object queryLoginRaffle(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject campaign = openCampaign(store);
        long today = PointsApi.dayStart(store.now());
        int days = 0;
        if (campaign != null) {
            boolean seenToday = false;
            for (JSONObject day : store.table(LOGIN_DAYS)) {
                if (user.optString("id").equals(day.optString("user_id"))
                        && day.optLong("day") >= PointsApi.dayStart(campaign.optLong("start_at"))) {
                    days++;
                    seenToday |= day.optLong("day") == today;
                }
            }
            if (!seenToday) {
                JSONObject day = new JSONObject();
                day.put("id", store.nextId(LOGIN_DAYS));
                day.put("user_id", user.optLong("id"));
                day.put("day", today);
                store.table(LOGIN_DAYS).add(day);
                days++;
            }
        }
        JSONObject data = new JSONObject();
        data.put("switch", campaign == null ? 0 : 1);
        data.put("raffle", drewToday(store, user) ? 1 : 0);
        data.put("login_count", days);
        return data;
    }

    /**
     * 抽一次：type 1 每天一次（活动期间）；type 2 带 reply_id，审核通过的课程点评一次；type 3 带
     * topic_id，可抽奖的提问一次。回答 {won, prize_name, prize_id（中奖记录 id）, created_at}。
     */
    private static Object draw(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        int type = request.intParam("type", 0);
        if (type == LOGIN) {
            if (openCampaign(store) == null) {
                throw new ApiException(CLOSED, "登录抽奖活动未开始或已结束");
            }
            if (drewToday(store, user)) {
                throw new ApiException(REPEATED, "今天已经抽过奖了，明天再来吧");
            }
        } else if (type == COURSE_REVIEW) {
            JSONObject reply = store.find(EventApi.REPLIES, Request.parseId(request.required("reply_id")));
            if (reply == null || !user.optString("id").equals(reply.optString("user_id"))) {
                throw new ApiException(NOT_FOUND, "点评不存在");
            }
            if (reply.optInt("status") != EventApi.REPLY_APPROVED) {
                throw new ApiException(FORBIDDEN, "点评审核通过后才能抽奖");
            }
            if (reply.optInt("drawn") == 1) {
                throw new ApiException(REPEATED, "您已经抽过奖了");
            }
            reply.put("drawn", 1);
        } else if (type == QUESTION) {
            JSONObject topic = store.find(TopicApi.TOPICS, Request.parseId(request.required("topic_id")));
            if (topic == null || !user.optString("id").equals(topic.optString("user_id"))) {
                throw new ApiException(NOT_FOUND, "问题不存在");
            }
            if (topic.optInt("is_raffle") == 2) {
                throw new ApiException(REPEATED, "您已经抽过奖了");
            }
            if (topic.optInt("is_raffle") != 1) {
                throw new ApiException(FORBIDDEN, "该问题没有抽奖资格");
            }
            topic.put("is_raffle", 2);
        } else {
            throw new ApiException(ApiException.BAD_PARAMS, "抽奖类型不正确");
        }
        JSONObject prize = pick(store, type);
        boolean won = prize != null && prize.optInt("empty") != 1;
        if (won && prize.has("stock")) {
            prize.put("stock", prize.optInt("stock") - 1);
        }
        JSONObject draw = new JSONObject();
        draw.put("id", store.nextId(DRAWS));
        draw.put("user_id", user.optLong("id"));
        draw.put("type", type);
        draw.put("prize_id", prize == null ? 0 : prize.optLong("id"));
        draw.put("prize_name", won ? prize.optString("name") : "谢谢参与");
        draw.put("won", won ? 1 : 0);
        draw.put("receive", 0);
        draw.put("created_at", store.now());
        store.table(DRAWS).add(draw);
        JSONObject data = new JSONObject();
        data.put("won", won ? 1 : 0);
        data.put("prize_name", draw.optString("prize_name"));
        data.put("prize_id", won ? draw.optLong("id") : 0);
        data.put("created_at", draw.optLong("created_at"));
        return data;
    }

    /** 我的中奖记录，新的在前；receive "0" 为还没填收货地址 */
    private static Object listWins(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        List<JSONObject> wins = new ArrayList<JSONObject>();
        for (JSONObject draw : store.table(DRAWS)) {
            if (draw.optInt("won") == 1 && user.optString("id").equals(draw.optString("user_id"))) {
                wins.add(draw);
            }
        }
        Store.newestFirst(wins);
        JSONArray page = request.pageOf(wins);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject draw = page.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("id", draw.optLong("id"));
            item.put("prize_name", draw.optString("prize_name"));
            item.put("type", String.valueOf(draw.optInt("type")));
            item.put("receive", String.valueOf(draw.optInt("receive")));
            item.put("created_at", draw.optLong("created_at"));
            rows.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 上一次填过的收货信息，用来预填；没有时各项为空 */
    private static Object lastAddress(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject last = null;
        for (JSONObject draw : store.table(DRAWS)) {
            if (draw.optInt("receive") == 1 && user.optString("id").equals(draw.optString("user_id"))
                    && (last == null || draw.optLong("received_at") >= last.optLong("received_at"))) {
                last = draw;
            }
        }
        JSONObject data = new JSONObject();
        data.put("receive_address", last == null ? "" : last.optString("address"));
        data.put("contact_person", last == null ? "" : last.optString("contact"));
        data.put("contact_method", last == null ? "" : last.optString("phone"));
        return data;
    }

    /** 填写奖品的收货地址：topic/ 路径只收提问抽奖的奖品，login_raffle/ 收其余的 */
    private static Object updateAddress(Request request, boolean question) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject draw = store.find(DRAWS, Request.parseId(request.required("raffle_id")));
        if (draw == null || draw.optInt("won") != 1 || !user.optString("id").equals(draw.optString("user_id"))
                || (draw.optInt("type") == QUESTION) != question) {
            throw new ApiException(NOT_FOUND, "中奖记录不存在");
        }
        if (draw.optInt("receive") == 1) {
            throw new ApiException(REPEATED, "您已填写过收货地址");
        }
        String name = request.required("name");
        String phone = request.required("phone");
        String city = request.required("city");
        String address = request.required("address");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入正确的手机号");
        }
        draw.put("contact", name);
        draw.put("phone", phone);
        draw.put("city", city);
        draw.put("address", address);
        draw.put("receive", 1);
        draw.put("received_at", store.now());
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject openCampaign(Store store) {
        long now = store.now();
        for (JSONObject campaign : store.table(CAMPAIGNS)) {
            if (campaign.optLong("start_at") <= now && now < campaign.optLong("end_at", Long.MAX_VALUE)) {
                return campaign;
            }
        }
        return null;
    }

    private static boolean drewToday(Store store, JSONObject user) {
        long today = PointsApi.dayStart(store.now());
        for (JSONObject draw : store.table(DRAWS)) {
            if (draw.optInt("type") == LOGIN && user.optString("id").equals(draw.optString("user_id"))
                    && draw.optLong("created_at") >= today) {
                return true;
            }
        }
        return false;
    }

    /** 按权重从该类型有库存的奖品里抽一个；测试指定过的优先。奖池为空时为 null */
    private static JSONObject pick(Store store, int type) {
        List<JSONObject> pool = new ArrayList<JSONObject>();
        int total = 0;
        for (JSONObject prize : store.table(PRIZES)) {
            if (prize.optInt("raffle_type") != type || (prize.has("stock") && prize.optInt("stock") <= 0)) {
                continue;
            }
            if (prize.optInt("next") == 1) {
                prize.remove("next");
                return prize;
            }
            pool.add(prize);
            total += Math.max(0, prize.optInt("weight", 1));
        }
        if (total <= 0) {
            return null;
        }
        int roll = RANDOM.nextInt(total);
        for (JSONObject prize : pool) {
            roll -= Math.max(0, prize.optInt("weight", 1));
            if (roll < 0) {
                return prize;
            }
        }
        return null;
    }
}
