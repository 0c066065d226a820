// Part of the backend stand-in (see StubServer): the beauty quiz (美女答题) - applying for a quiz
// event, answering its chain of questions, the wallet balance the prizes go to, its records, and
// withdrawing the balance as phone credit (through the TopUp channel).
//
// The quiz host is played by a test: pushNextQuestion sends the next question as an IM system
// message (message_type 4, the question as a JSON string), the way the real backend pushes it
// through the IM cloud - the first question to every user (applying beforehand only gives the
// countdown), later ones to the players still in the game; the app takes the first one as the
// start and gets the following questions from answer_question. settle splits the prize pool between the
// players who answered every question, credits their wallets and pushes each of them
// {amount, number}. The wallet only ever holds what settle or reward put there.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.ImCloud;

/**
 * 美女答题接口。活动和题目来自种子的 answer_events，报名者存在 answer_players，
 * 钱包记录存在 answer_records（type 1 奖金，2 提取话费）。
 */
public final class QuizApi implements ApiGroup {
    /** 答题推送的系统消息类型 */
    static final int MESSAGE_TYPE_QUIZ = 4;
    /** 报名者状态：0 已报名，1 答题中，2 全部答对，3 出局 */
    static final int APPLIED = 0;
    static final int PLAYING = 1;
    static final int PASSED = 2;
    static final int OUT = 3;
    /** 钱包记录：1 奖金，2 提取话费 */
    static final int RECORD_REWARD = 1;
    static final int RECORD_EXCHANGE = 2;
    /** 不能再答（已出局或已答完） */
    static final String NOT_PLAYING = "3";
    /** 本期已结束 */
    static final String ENDED = "5";
    /** 本期已开始，不能再报名 */
    static final String STARTED = "6";
    /** 没有报名 */
    static final String NOT_APPLIED = "7";

    @Override
    public void register(StubServer server) {
        server.route("activity_answer/apply", request -> apply(request));
        server.route("activity_answer/answer_question", request -> answerQuestion(request));
        server.route("activity_answer/user_amount", request -> userAmount(request));
        server.route("activity_answer/exchange", request -> exchange(request));
        server.route("activity_answer/activity_record", request -> records(request));
    }

    /** 我的答题奖金余额，和本期答题活动的 event_id 与剩下的免答权 answer_free */
    private Object userAmount(Request request) throws Exception {
        JSONObject me = request.requireUser();
        JSONObject data = new JSONObject();
        data.put("account", balance(request.store, me.optString("id")).doubleValue());
        // 本期（还没结算的最早一期）答题活动和我剩下的免答权，答题入口带进答题页
        JSONObject current = null;
        for (JSONObject event : request.store.table("answer_events")) {
            if (event.optInt("settled") != 1 && (current == null || event.optLong("event_time") < current.optLong("event_time"))) {
                current = event;
            }
        }
        if (current != null) {
            JSONObject player = player(request.store, current.optLong("id"), me.optString("id"));
            data.put("event_id", current.optString("id"));
            data.put("answer_free", Math.max(0, (me.optInt("is_vip") == 1 ? 1 : 0) - (player == null ? 0 : player.optInt("skips_used"))));
        }
        return data;
    }

    // ---------------------------------------------------------------- the quiz host (tests)

    /**
     * 主持人推送下一题：发一条 IM 系统消息 {"message_type":4,"event_id":…,"question":"<题目 JSON 字符串>"}。
     * 第一次推送第 1 题，推给所有用户（没报名的也可以从这题开始答），答题由此开始；之后的题只推给已答到这一题的人，
     * 还没答到的（上一题没有按时答对）出局。
     * 返回推送的题号，没有下一题时为 0。
     */
    public static int pushNextQuestion(long eventId) {
        Store store = StubServer.store();
        List<String[]> sends = new ArrayList<String[]>();
        int seq;
        synchronized (store) {
            try {
                JSONObject event = store.find("answer_events", eventId);
                if (event == null) {
                    throw new IllegalArgumentException("答题活动不存在: " + eventId);
                }
                seq = event.optInt("pushed_seq") + 1;
                JSONObject question = question(event, seq);
                if (question == null || event.optInt("settled") == 1) {
                    return 0;
                }
                event.put("pushed_seq", seq);
                JSONObject extra = new JSONObject();
                extra.put("message_type", MESSAGE_TYPE_QUIZ);
                extra.put("event_id", eventId);
                extra.put("question", questionJson(event, question));
                if (seq == 1) {
                    // 第 1 题推给所有用户（没报名的也可以从这题开始答），之后只推给仍在答题的人
                    for (JSONObject user : store.users) {
                        if (user.optInt("disabled") != 1 && player(store, eventId, user.optString("id")) == null) {
                            addPlayer(store, eventId, user.optLong("id"), APPLIED);
                        }
                    }
                }
                for (JSONObject player : players(store, eventId)) {
                    int state = player.optInt("state");
                    if (state == APPLIED && seq == 1) {
                        player.put("state", PLAYING);
                        player.put("current_seq", 1);
                    } else if (state == PLAYING && player.optInt("current_seq") < seq) {
                        // 上一题没有按时答对，出局
                        player.put("state", OUT);
                        continue;
                    } else if (state != PLAYING) {
                        continue;
                    }
                    sends.add(new String[]{player.optString("user_id"), extra.toString()});
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String[] send : sends) {
            ImCloud.sendSystemMessage(send[0], "美女答题第" + seq + "题", send[1]);
        }
        return seq;
    }

    /**
     * 主持人结束本期：全部答对的人平分奖池（向下取到分），奖金记入各自钱包，并给每人推送
     * {"message_type":4,"event_id":…,"amount":每人奖金,"number":通关人数}。返回通关人数。
     */
    public static int settle(long eventId) {
        Store store = StubServer.store();
        List<String[]> sends = new ArrayList<String[]>();
        int number;
        synchronized (store) {
            try {
                JSONObject event = store.find("answer_events", eventId);
                if (event == null) {
                    throw new IllegalArgumentException("答题活动不存在: " + eventId);
                }
                if (event.optInt("settled") == 1) {
                    throw new IllegalStateException("本期已结算");
                }
                event.put("settled", 1);
                List<JSONObject> winners = new ArrayList<JSONObject>();
                for (JSONObject player : players(store, eventId)) {
                    if (player.optInt("state") == PASSED) {
                        winners.add(player);
                    }
                }
                number = winners.size();
                if (number == 0) {
                    return 0;
                }
                BigDecimal share = TopUp.money(event.opt("amount"))
                        .divide(BigDecimal.valueOf(number), 2, BigDecimal.ROUND_DOWN);
                for (JSONObject winner : winners) {
                    addRecord(store, winner.optString("user_id"), RECORD_REWARD, share, event.optString("event_name"));
                    JSONObject extra = new JSONObject();
                    extra.put("message_type", MESSAGE_TYPE_QUIZ);
                    extra.put("event_id", eventId);
                    extra.put("amount", share.doubleValue());
                    extra.put("number", number);
                    sends.add(new String[]{winner.optString("user_id"), extra.toString()});
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String[] send : sends) {
            ImCloud.sendSystemMessage(send[0], "美女答题奖金已发放", send[1]);
        }
        return number;
    }

    /** 测试直接给某用户的钱包记一笔奖金 */
    public static void reward(String userId, double amount, String note) {
        Store store = StubServer.store();
        synchronized (store) {
            try {
                addRecord(store, userId, RECORD_REWARD, TopUp.money(amount), note);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** 报名：回答距开始的秒数（已开始为 0）；已开始时没收到第 1 题的人和已结束的一期不能再报名 */
    private Object apply(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject event = event(request);
        JSONObject player = player(store, event.optLong("id"), me.optString("id"));
        if (event.optInt("settled") == 1) {
            throw new ApiException(ENDED, "本期答题已结束，敬请期待下一期");
        }
        if (player == null) {
            if (event.optInt("pushed_seq") > 0) {
                throw new ApiException(STARTED, "本期答题已开始，下期早点来哦");
            }
            addPlayer(store, event.optLong("id"), me.optLong("id"), APPLIED);
        }
        long left = event.optLong("event_time") - store.now();
        JSONObject data = new JSONObject();
        data.put("second", left <= 0 || event.optInt("pushed_seq") > 0 ? 0 : (left + 999) / 1000);
        return data;
    }

    /**
     * 回答当前题（answer_id），或用免答权跳过（is_skip=1，VIP 有一次）。答对时回答下一题，
     * 最后一题答对时 question 为空、answer_status 为 0；答错或没有免答权时出局，answer_status 为 1。
     */
    private Object answerQuestion(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject event = event(request);
        JSONObject player = player(store, event.optLong("id"), me.optString("id"));
        if (player == null) {
            throw new ApiException(NOT_APPLIED, "您没有报名本期答题");
        }
        if (player.optInt("state") == APPLIED) {
            throw new ApiException(NOT_PLAYING, "答题还没有开始");
        }
        if (player.optInt("state") != PLAYING) {
            throw new ApiException(NOT_PLAYING, player.optInt("state") == PASSED ? "您已答完全部题目" : "您已出局，下期再来");
        }
        JSONObject current = question(event, player.optInt("current_seq"));
        if (current == null || !current.optString("id").equals(request.required("question_id"))) {
            throw new ApiException(ApiException.BAD_PARAMS, "该题已过期");
        }
        boolean right;
        if ("1".equals(request.param("is_skip"))) {
            int free = me.optInt("is_vip") == 1 ? 1 : 0;
            right = player.optInt("skips_used") < free;
            if (right) {
                player.put("skips_used", player.optInt("skips_used") + 1);
            }
        } else {
            right = current.optString("correct_answers").equals(request.required("answer_id"));
        }
        JSONObject data = new JSONObject();
        if (!right) {
            player.put("state", OUT);
            data.put("answer_status", 1);
            data.put("question", "");
            return data;
        }
        JSONObject next = question(event, player.optInt("current_seq") + 1);
        data.put("answer_status", 0);
        if (next == null) {
            player.put("state", PASSED);
            data.put("question", "");
        } else {
            player.put("current_seq", next.optInt("seq"));
            data.put("question", questionJson(event, next));
        }
        return data;
    }

    /** 提取话费：面额不超过余额，号码开通过充值 */
    private Object exchange(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        BigDecimal amount = TopUp.amount(request);
        String phone = TopUp.phone(request);
        TopUp.charge(store, phone, amount, balance(store, me.optString("id")));
        addRecord(store, me.optString("id"), RECORD_EXCHANGE, amount, phone);
        return null;
    }

    /** 钱包记录：type 1 奖金，2 提取话费；新的在前 */
    private Object records(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        int type = request.intParam("type", RECORD_REWARD);
        return TopUp.records(request, store.table("answer_records"), me, type, false);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject event(Request request) throws ApiException {
        String id = request.required("event_id");
        JSONObject event = id.matches("\\d{1,18}") ? request.store.find("answer_events", Long.parseLong(id)) : null;
        if (event == null) {
            throw new ApiException(ApiException.BAD_PARAMS, "答题活动不存在");
        }
        return event;
    }

    private static List<JSONObject> players(Store store, long eventId) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject player : store.table("answer_players")) {
            if (player.optLong("event_id") == eventId) {
                rows.add(player);
            }
        }
        return rows;
    }

    private static JSONObject player(Store store, long eventId, String userId) {
        for (JSONObject player : players(store, eventId)) {
            if (player.optString("user_id").equals(userId)) {
                return player;
            }
        }
        return null;
    }

    private static JSONObject addPlayer(Store store, long eventId, long userId, int state) throws JSONException {
        JSONObject player = new JSONObject();
        player.put("id", store.nextId("answer_players"));
        player.put("event_id", eventId);
        player.put("user_id", userId);
        player.put("state", state);
        player.put("current_seq", 0);
        player.put("skips_used", 0);
        player.put("applied_at", store.now());
        store.table("answer_players").add(player);
        return player;
    }

    /** 第 seq 题，没有时为 null */
    private static JSONObject question(JSONObject event, int seq) {
        JSONArray questions = event.optJSONArray("questions");
        if (questions != null) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                if (question != null && question.optInt("seq") == seq) {
                    return question;
                }
            }
        }
        return null;
    }

    /** 推送和 answer_question 里的题目：JSON 字符串 */
    private static String questionJson(JSONObject event, JSONObject question) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", question.optLong("id"));
        json.put("event_id", event.optLong("id"));
        json.put("seq", question.optInt("seq"));
        json.put("title", question.optString("title"));
        json.put("correct_answers", question.optString("correct_answers"));
        JSONArray answers = new JSONArray();
        JSONArray list = question.optJSONArray("answer_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject option = new JSONObject();
            option.put("id", list.getJSONObject(i).optLong("id"));
            option.put("answer", list.getJSONObject(i).optString("answer"));
            answers.put(option);
        }
        json.put("answer_list", answers);
        return json.toString();
    }

    /** 钱包余额：奖金减去提取的 */
    private static BigDecimal balance(Store store, String userId) {
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        for (JSONObject record : store.table("answer_records")) {
            if (userId.equals(record.optString("user_id"))) {
                BigDecimal delta = TopUp.money(record.opt("delta"));
                balance = record.optInt("type") == RECORD_REWARD ? balance.add(delta) : balance.subtract(delta);
            }
        }
        return balance;
    }

    private static void addRecord(Store store, String userId, int type, BigDecimal delta, String data)
            throws JSONException {
        JSONObject record = new JSONObject();
        record.put("id", store.nextId("answer_records"));
        record.put("user_id", Long.parseLong(userId));
        record.put("type", type);
        record.put("delta", delta.toPlainString());
        record.put("data", data);
        record.put("created_at", store.now());
        store.table("answer_records").add(record);
    }
}
