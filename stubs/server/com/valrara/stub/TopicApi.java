// Part of the backend stand-in (see StubServer): the topic endpoints - community posts (channel 1),
// community questions (channel 2), questions to experts (channel 3) and gripes (channel 4): list,
// detail with replies, create, reply (answers, sub-replies under an answer, quotes), likes and
// up/down votes kept per user, search, the asker's rating of an answer, and whether asking a
// question now enters the topic raffle.
//
// Topics live in the seed's "topics" table, replies in "topic_replies" (parent_id 0 for a direct
// reply to the topic, otherwise the answer a sub-reply sits under), raffle campaigns in
// "topic_raffles" ({id, start_at, end_at}). Posts and community questions wait for review
// (status 0) until a test approves or rejects them with TopicApi.review; the authors are told
// through the IM cloud's system messages, as the app's backend does.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.ImCloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 话题接口：动态、社区问答、专家提问、吐槽。
 */
public final class TopicApi implements ApiGroup {
    /** 动态 */
    static final int DYNAMIC = 1;
    /** 社区问答 */
    static final int QUESTION = 2;
    /** 向专家提问 */
    static final int EXPERT_QUESTION = 3;
    /** 吐槽 */
    static final int DISCUSS = 4;

    /** 审核中 */
    static final int IN_REVIEW = 0;
    /** 审核通过 */
    static final int APPROVED = 1;
    /** 未通过审核 */
    static final int REJECTED = 2;

    /** 找不到话题或回复 */
    static final String NOT_FOUND = "3";
    /** 没有权限 */
    static final String FORBIDDEN = "4";
    /** 重复操作（已赞、已评价...） */
    static final String REPEATED = "5";

    static final String TOPICS = "topics";
    static final String REPLIES = "topic_replies";
    static final String RAFFLES = "topic_raffles";

    @Override
    public void register(StubServer server) {
        server.route("topic/list_topic", request -> listTopic(request));
        server.route("topic/query_topic", request -> queryTopic(request));
        server.route("topic/create_topic", request -> createTopic(request));
        server.route("topic/reply_topic", request -> replyTopic(request));
        server.route("topic/like_topic", request -> likeTopic(request));
        server.route("topic/search_topic", request -> searchTopic(request));
        server.route("topic/query_reply", request -> queryReply(request));
        server.route("topic/topic_reply_rating", request -> rateReply(request));
        server.route("topic/have_topic_raffle", request -> topicRaffleOpen(request.store) ? 1 : 0);
    }

    // ---------------------------------------------------------------- 测试用

    /**
     * 测试审核一条动态或社区提问：approved 为 true 时通过（status 1），否则不通过（status 2）。
     * 作者会收到一条系统消息；提问时抽奖活动正开着的问题通过后可以抽奖（is_raffle 1）。
     */
    public static void review(long topicId, boolean approved) throws JSONException {
        Store store = StubServer.store();
        synchronized (store) {
            JSONObject topic = store.find(TOPICS, topicId);
            if (topic == null) {
                throw new IllegalArgumentException("没有这个话题: " + topicId);
            }
            int channel = topic.optInt("channel");
            if (channel != DYNAMIC && channel != QUESTION) {
                throw new IllegalArgumentException("只有动态和社区提问需要审核: " + topicId);
            }
            topic.put("status", approved ? APPROVED : REJECTED);
            String owner = topic.optString("user_id");
            if (approved && channel == QUESTION && topic.optInt("_raffle") == 1 && topic.optInt("is_raffle") == 0) {
                topic.put("is_raffle", 1);
                JSONObject about = new JSONObject();
                about.put("topicId", topicId);
                push(owner, 17, "您的提问已通过审核，快去抽奖吧", "topic", about);
            } else if (channel == DYNAMIC) {
                JSONObject about = new JSONObject();
                about.put("id", topicId);
                push(owner, 15, approved ? "您的动态已通过审核" : "您的动态未通过审核", "topic", about);
            } else {
                push(owner, 2, approved ? "您的提问已通过审核" : "您的提问未通过审核", null, null);
            }
        }
    }

    // ---------------------------------------------------------------- list / detail

    /**
     * 话题列表。type "1"：审核通过的话题，带了有效 token 时再加上自己的（任何审核状态）；
     * type "2"：只有自己的（须登录）。频道 2 的行在 data.rows，其余频道在 data.topics.rows 并附 users。
     */
    private Object listTopic(Request request) throws Exception {
        Store store = request.store;
        int channel = channelParam(request);
        JSONObject viewer = "2".equals(request.param("type", "1")) ? request.requireUser() : request.user();
        boolean mineOnly = "2".equals(request.param("type", "1"));
        String viewerId = viewer == null ? null : viewer.optString("id");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject topic : store.table(TOPICS)) {
            if (topic.optInt("channel") != channel) {
                continue;
            }
            boolean mine = viewerId != null && viewerId.equals(topic.optString("user_id"));
            if (mineOnly ? mine : (mine || topic.optInt("status", APPROVED) == APPROVED)) {
                rows.add(topic);
            }
        }
        Store.newestFirst(rows);
        JSONArray page = request.pageOf(rows);
        if (channel == QUESTION) {
            JSONObject data = new JSONObject();
            data.put("rows", questionRows(store, page));
            return data;
        }
        return topicPage(store, page, viewer);
    }

    /**
     * 话题详情：data.topic、data.users 和直接回复 data.replies.rows（分页，新的在前）。
     */
    private Object queryTopic(Request request) throws Exception {
        Store store = request.store;
        JSONObject topic = topicOf(store, request.required("id"));
        JSONObject viewer = request.user();
        Users users = new Users(store);
        users.add(topic.optString("user_id"));
        List<JSONObject> replies = answers(store, topic);
        Store.newestFirst(replies);
        JSONArray rows = new JSONArray();
        JSONArray page = request.pageOf(replies);
        for (int i = 0; i < page.length(); i++) {
            rows.put(replyJson(store, page.getJSONObject(i), users));
        }
        JSONObject json = topicJson(store, topic, viewer);
        if (topic.optInt("channel") == EXPERT_QUESTION && topic.optInt("hide_name") == 1) {
            users.remove(topic.optString("user_id"));
        }
        JSONObject repliesJson = new JSONObject();
        repliesJson.put("rows", rows);
        JSONObject data = new JSONObject();
        data.put("topic", json);
        data.put("users", users.toJson());
        data.put("replies", repliesJson);
        return data;
    }

    /**
     * 一条回答下的回复：data.reply（这条回答）、data.users 和 data.replies.rows（分页，新的在前）。
     */
    private Object queryReply(Request request) throws Exception {
        Store store = request.store;
        JSONObject parent = replyOf(store, request.required("id"));
        Users users = new Users(store);
        users.add(parent.optString("user_id"));
        List<JSONObject> children = new ArrayList<JSONObject>();
        for (JSONObject reply : store.table(REPLIES)) {
            if (reply.optLong("parent_id") == parent.optLong("id")) {
                children.add(reply);
            }
        }
        Store.newestFirst(children);
        JSONArray rows = new JSONArray();
        JSONArray page = request.pageOf(children);
        for (int i = 0; i < page.length(); i++) {
            rows.put(replyJson(store, page.getJSONObject(i), users));
        }
        JSONObject repliesJson = new JSONObject();
        repliesJson.put("rows", rows);
        JSONObject data = new JSONObject();
        data.put("reply", replyJson(store, parent, users));
        data.put("users", users.toJson());
        data.put("replies", repliesJson);
        return data;
    }

    /**
     * 搜索社区问答：审核通过的问题里文字含 keyword 的（不分大小写），放在 data.topics.rows。
     */
    private Object searchTopic(Request request) throws Exception {
        Store store = request.store;
        int channel = request.intParam("channel", QUESTION);
        String keyword = request.required("keyword").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject topic : store.table(TOPICS)) {
            if (topic.optInt("channel") == channel && topic.optInt("status", APPROVED) == APPROVED
                    && text(topic.optString("content")).toLowerCase(Locale.ROOT).contains(keyword)) {
                rows.add(topic);
            }
        }
        Store.newestFirst(rows);
        JSONObject topics = new JSONObject();
        topics.put("rows", questionRows(store, request.pageOf(rows)));
        JSONObject data = new JSONObject();
        data.put("topics", topics);
        return data;
    }

    // ---------------------------------------------------------------- write

    /**
     * 发话题。频道 1 动态（至少一张图片）和 2 社区提问要审核；3 向专家提问（expert_id 为专家的
     * user_id，hide_name "1" 匿名）和 4 吐槽直接发出。
     */
    private Object createTopic(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        int channel = channelParam(request);
        JSONObject content = contentParam(request);
        if (channel == DYNAMIC && content.optJSONArray("images") == null) {
            throw new ApiException(ApiException.BAD_PARAMS, "请上传至少一张图片");
        }
        JSONObject topic = new JSONObject();
        topic.put("id", store.nextId(TOPICS));
        topic.put("user_id", user.optLong("id"));
        topic.put("channel", channel);
        topic.put("content", content.toString());
        topic.put("like_num", 0);
        topic.put("dislike_num", 0);
        topic.put("created_at", store.now());
        if (channel == EXPERT_QUESTION) {
            JSONObject expert = ExpertApi.expertOf(store, request.required("expert_id"));
            if (expert.optString("user_id").equals(user.optString("id"))) {
                throw new ApiException(FORBIDDEN, "不能向自己提问");
            }
            topic.put("expert_id", expert.optLong("user_id"));
            topic.put("hide_name", "1".equals(request.param("hide_name", "0")) ? 1 : 0);
            topic.put("status", APPROVED);
            JSONObject about = new JSONObject();
            about.put("expertId", expert.optLong("user_id"));
            push(expert.optString("user_id"), 16, "您收到一个新的提问", "topic", about);
        } else if (channel == DISCUSS) {
            topic.put("status", APPROVED);
        } else {
            topic.put("status", IN_REVIEW);
            if (channel == QUESTION) {
                topic.put("is_raffle", 0);
                topic.put("_raffle", topicRaffleOpen(store) ? 1 : 0);
            }
        }
        store.table(TOPICS).add(topic);
        return null;
    }

    /**
     * 回复话题。parent_id 为所回复的回答（回答下的回复）；quote_id 为引用的那条回复，quote_name
     * 与它一起发来。向专家提的问题只有被提问的专家能回复；未通过审核的话题不能回复。
     */
    private Object replyTopic(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject topic = topicOf(store, request.required("topic_id"));
        JSONObject content = contentParam(request);
        if (topic.optInt("status", APPROVED) != APPROVED) {
            throw new ApiException(FORBIDDEN, "还未通过审核");
        }
        String userId = user.optString("id");
        if (topic.optInt("channel") == EXPERT_QUESTION && !userId.equals(topic.optString("expert_id"))) {
            throw new ApiException(FORBIDDEN, "只有被提问的专家可以回复");
        }
        JSONObject parent = null;
        String parentId = request.param("parent_id", null);
        if (parentId != null) {
            parent = replyOf(store, parentId);
            if (parent.optLong("topic_id") != topic.optLong("id")) {
                throw new ApiException(ApiException.BAD_PARAMS, "回复不属于这个话题");
            }
            if (parent.optLong("parent_id") != 0) {
                // 回答下的回复再被回复时，仍挂在同一条回答下
                parent = store.find(REPLIES, parent.optLong("parent_id"));
            }
        }
        JSONObject quote = null;
        String quoteId = request.param("quote_id", null);
        if (quoteId != null) {
            quote = replyOf(store, quoteId);
            if (quote.optLong("topic_id") != topic.optLong("id")) {
                throw new ApiException(ApiException.BAD_PARAMS, "引用的回复不属于这个话题");
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("id", store.nextId(REPLIES));
        reply.put("topic_id", topic.optLong("id"));
        reply.put("parent_id", parent == null ? 0 : parent.optLong("id"));
        reply.put("user_id", user.optLong("id"));
        reply.put("content", content.toString());
        if (quote != null) {
            reply.put("quote_id", quote.optLong("id"));
            reply.put("quote_user_id", quote.optLong("user_id"));
        }
        reply.put("rating", 0);
        reply.put("created_at", store.now());
        store.table(REPLIES).add(reply);
        notifyReply(store, topic, parent, quote, reply, user);
        return null;
    }

    /**
     * 点赞或顶踩，每人一票。吐槽（频道 4）：state "1" 顶、"-1" 踩，可以改票，同向重复拒绝；
     * 其余频道：state "1" 点赞、"0" 取消。计数由服务端按票数算，不用客户端发来的数。
     */
    private Object likeTopic(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject topic = topicOf(store, request.required("id"));
        String state = request.required("state");
        if (topic.optInt("status", APPROVED) != APPROVED) {
            throw new ApiException(FORBIDDEN, "还未通过审核");
        }
        JSONObject votes = topic.optJSONObject("_votes");
        if (votes == null) {
            votes = new JSONObject();
            topic.put("_votes", votes);
        }
        String uid = user.optString("id");
        int old = votes.optInt(uid);
        if (topic.optInt("channel") == DISCUSS) {
            int vote;
            if ("1".equals(state)) {
                vote = 1;
            } else if ("-1".equals(state)) {
                vote = -1;
            } else {
                throw new ApiException(ApiException.BAD_PARAMS, "state 不正确");
            }
            if (old == vote) {
                throw new ApiException(REPEATED, vote == 1 ? "您已经顶过了" : "您已经踩过了");
            }
            if (old == 1) {
                topic.put("like_num", topic.optInt("like_num") - 1);
            } else if (old == -1) {
                topic.put("dislike_num", topic.optInt("dislike_num") - 1);
            }
            if (vote == 1) {
                topic.put("like_num", topic.optInt("like_num") + 1);
            } else {
                topic.put("dislike_num", topic.optInt("dislike_num") + 1);
            }
            votes.put(uid, vote);
        } else {
            like(topic, votes, "like_num", uid, state);
        }
        return null;
    }

    /** 点赞（state "1"）或取消（"0"），每人一次：votes 里记下赞过的人，count 为赞数 */
    static void like(JSONObject row, JSONObject votes, String count, String uid, String state)
            throws ApiException, JSONException {
        boolean liked = votes.optInt(uid) == 1;
        if ("1".equals(state)) {
            if (liked) {
                throw new ApiException(REPEATED, "您已经赞过了");
            }
            votes.put(uid, 1);
            row.put(count, row.optInt(count) + 1);
        } else if ("0".equals(state)) {
            if (!liked) {
                throw new ApiException(REPEATED, "您还没有赞过");
            }
            votes.remove(uid);
            row.put(count, Math.max(0, row.optInt(count) - 1));
        } else {
            throw new ApiException(ApiException.BAD_PARAMS, "state 不正确");
        }
    }

    /**
     * 提问者给一条回答评分（1 到 5 星），每条回答只评一次。
     */
    private Object rateReply(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject topic = topicOf(store, request.required("topic_id"));
        JSONObject reply = replyOf(store, request.required("reply_id"));
        int rating = request.intParam("rating", 0);
        if (reply.optLong("topic_id") != topic.optLong("id") || reply.optLong("parent_id") != 0) {
            throw new ApiException(ApiException.BAD_PARAMS, "这条回答不属于该问题");
        }
        if (!user.optString("id").equals(topic.optString("user_id"))) {
            throw new ApiException(FORBIDDEN, "只有提问者可以评价回答");
        }
        if (user.optString("id").equals(reply.optString("user_id"))) {
            throw new ApiException(FORBIDDEN, "不能评价自己的回答");
        }
        if (rating < 1 || rating > 5) {
            throw new ApiException(ApiException.BAD_PARAMS, "请选择1到5星");
        }
        if (reply.optInt("rating") != 0) {
            throw new ApiException(REPEATED, "这条回答已经评价过了");
        }
        reply.put("rating", rating);
        return null;
    }

    // ---------------------------------------------------------------- answers

    /** 频道 1、4 的列表：data.topics.rows 和 data.users */
    private static JSONObject topicPage(Store store, JSONArray page, JSONObject viewer) throws JSONException {
        Users users = new Users(store);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject topic = page.getJSONObject(i);
            users.add(topic.optString("user_id"));
            rows.put(topicJson(store, topic, viewer));
        }
        JSONObject topics = new JSONObject();
        topics.put("rows", rows);
        JSONObject data = new JSONObject();
        data.put("topics", topics);
        data.put("users", users.toJson());
        return data;
    }

    /** 话题：动态和吐槽带 liked（本人：1 赞/顶，-1 踩，0 没有），问题带 is_raffle */
    static JSONObject topicJson(Store store, JSONObject topic, JSONObject viewer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", topic.optLong("id"));
        json.put("user_id", topic.optLong("user_id"));
        json.put("content", topic.optString("content"));
        json.put("status", topic.optInt("status", APPROVED));
        json.put("reply_num", replyCount(store, topic));
        json.put("created_at", topic.optLong("created_at"));
        int channel = topic.optInt("channel");
        if (channel == DYNAMIC || channel == DISCUSS) {
            JSONObject votes = topic.optJSONObject("_votes");
            json.put("like_num", topic.optInt("like_num"));
            json.put("dislike_num", topic.optInt("dislike_num"));
            json.put("liked", viewer == null || votes == null ? 0 : votes.optInt(viewer.optString("id")));
        } else if (channel == QUESTION) {
            json.put("is_raffle", topic.optInt("is_raffle"));
        } else if (channel == EXPERT_QUESTION) {
            json.put("hide_name", String.valueOf(topic.optInt("hide_name")));
        }
        return json;
    }

    /** 社区问答的行：问题和最新一条回答 reply{content, created_at} */
    private static JSONArray questionRows(Store store, JSONArray page) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject topic = page.getJSONObject(i);
            JSONObject json = topicJson(store, topic, null);
            JSONObject latest = null;
            for (JSONObject reply : answers(store, topic)) {
                if (latest == null || reply.optLong("created_at") >= latest.optLong("created_at")) {
                    latest = reply;
                }
            }
            if (latest != null) {
                JSONObject reply = new JSONObject();
                reply.put("content", latest.optString("content"));
                reply.put("created_at", latest.optLong("created_at"));
                json.put("reply", reply);
            }
            rows.put(json);
        }
        return rows;
    }

    /** 一条回复；作者和被引用的人加进 users */
    static JSONObject replyJson(Store store, JSONObject reply, Users users) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", reply.optLong("id"));
        json.put("user_id", reply.optLong("user_id"));
        json.put("content", reply.optString("content"));
        json.put("created_at", reply.optLong("created_at"));
        json.put("rating", reply.optInt("rating"));
        int children = 0;
        for (JSONObject other : store.table(REPLIES)) {
            if (other.optLong("parent_id") == reply.optLong("id")) {
                children++;
            }
        }
        json.put("reply_num", children);
        users.add(reply.optString("user_id"));
        if (reply.has("quote_id")) {
            json.put("quote_id", reply.optLong("quote_id"));
            json.put("quote_user_id", reply.optLong("quote_user_id"));
            users.add(reply.optString("quote_user_id"));
        }
        return json;
    }

    /** 话题的直接回复数 */
    static int replyCount(Store store, JSONObject topic) {
        return answers(store, topic).size();
    }

    /** 话题的直接回复（回答），按表中先后 */
    static List<JSONObject> answers(Store store, JSONObject topic) {
        List<JSONObject> answers = new ArrayList<JSONObject>();
        for (JSONObject reply : store.table(REPLIES)) {
            if (reply.optLong("topic_id") == topic.optLong("id") && reply.optLong("parent_id") == 0) {
                answers.add(reply);
            }
        }
        return answers;
    }

    /** 话题、回复、直播等接口共用的 users[]：按 id 去重，保持先后 */
    static final class Users {
        private final Store store;
        private final Map<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();

        Users(Store store) {
            this.store = store;
        }

        void add(String userId) throws JSONException {
            if (userId == null || byId.containsKey(userId)) {
                return;
            }
            JSONObject user = store.user(userId);
            if (user != null) {
                byId.put(userId, store.userBrief(user));
            }
        }

        void remove(String userId) {
            byId.remove(userId);
        }

        JSONArray toJson() {
            JSONArray array = new JSONArray();
            for (JSONObject user : byId.values()) {
                array.put(user);
            }
            return array;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** 有没有正在进行的提问抽奖活动 */
    static boolean topicRaffleOpen(Store store) {
        long now = store.now();
        for (JSONObject raffle : store.table(RAFFLES)) {
            if (raffle.optLong("start_at") <= now && now < raffle.optLong("end_at", Long.MAX_VALUE)) {
                return true;
            }
        }
        return false;
    }

    private static int channelParam(Request request) throws ApiException {
        int channel = request.intParam("channel", 0);
        if (channel < DYNAMIC || channel > DISCUSS) {
            throw new ApiException(ApiException.BAD_PARAMS, "频道不正确");
        }
        return channel;
    }

    /** content 参数：{"text":…,"images":[{"url":…}],"audios":[…]}，至少有文字或图片 */
    static JSONObject contentParam(Request request) throws ApiException {
        String raw = request.required("content");
        JSONObject content;
        try {
            content = new JSONObject(raw);
        } catch (JSONException e) {
            throw new ApiException(ApiException.BAD_PARAMS, "内容格式不正确");
        }
        JSONArray images = content.optJSONArray("images");
        if (content.optString("text").trim().length() == 0 && (images == null || images.length() == 0)) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入点什么吧");
        }
        if (images != null && images.length() == 0) {
            content.remove("images");
        }
        return content;
    }

    /** content JSON 字符串里的文字 */
    static String text(String content) {
        try {
            return new JSONObject(content).optString("text");
        } catch (JSONException e) {
            return content;
        }
    }

    private static JSONObject topicOf(Store store, String id) throws ApiException {
        JSONObject topic = store.find(TOPICS, Request.parseId(id));
        if (topic == null) {
            throw new ApiException(NOT_FOUND, "该话题不存在或已删除");
        }
        return topic;
    }

    private static JSONObject replyOf(Store store, String id) throws ApiException {
        JSONObject reply = store.find(REPLIES, Request.parseId(id));
        if (reply == null) {
            throw new ApiException(NOT_FOUND, "该回复不存在或已删除");
        }
        return reply;
    }

    /**
     * 有人回复后通知相关的人（不通知自己）：动态的作者（10）、问题的提问者（12）、
     * 回答的作者和被引用的人（13）、向专家提问的人（16）。
     */
    private static void notifyReply(Store store, JSONObject topic, JSONObject parent, JSONObject quote,
                                    JSONObject reply, JSONObject from) throws JSONException {
        String fromId = from.optString("id");
        String name = from.optString("nickname").length() > 0 ? from.optString("nickname") : from.optString("name");
        String owner = topic.optString("user_id");
        int channel = topic.optInt("channel");
        List<String> told = new ArrayList<String>();
        told.add(fromId);
        if (parent != null || quote != null) {
            JSONObject about = parent != null ? parent : quote;
            JSONObject parentReply = new JSONObject();
            parentReply.put("id", about.optLong("id"));
            parentReply.put("topicId", topic.optLong("id"));
            parentReply.put("userId", about.optLong("user_id"));
            if (channel == DYNAMIC) {
                JSONObject extra = new JSONObject();
                extra.put("topic_id", topic.optLong("id"));
                JSONObject head = new JSONObject();
                head.put("headImage", from.optString("head_image"));
                extra.put("user", head);
                for (String to : new String[]{about.optString("user_id"), quote == null ? null : quote.optString("user_id")}) {
                    if (to != null && !told.contains(to)) {
                        told.add(to);
                        pushExtra(to, 10, name + "回复了您的评论", extra);
                    }
                }
            } else {
                for (String to : new String[]{about.optString("user_id"), quote == null ? null : quote.optString("user_id")}) {
                    if (to != null && !told.contains(to)) {
                        told.add(to);
                        push(to, 13, name + "回复了您", "parent_reply", parentReply);
                    }
                }
            }
        }
        if (told.contains(owner)) {
            return;
        }
        if (channel == DYNAMIC) {
            JSONObject extra = new JSONObject();
            extra.put("topic_id", topic.optLong("id"));
            JSONObject head = new JSONObject();
            head.put("headImage", from.optString("head_image"));
            extra.put("user", head);
            pushExtra(owner, 10, name + "评论了您的动态", extra);
        } else if (channel == QUESTION && parent == null) {
            JSONObject about = new JSONObject();
            about.put("id", topic.optLong("id"));
            push(owner, 12, name + "回答了您的问题", "topic", about);
        } else if (channel == EXPERT_QUESTION) {
            JSONObject about = new JSONObject();
            about.put("expertId", topic.optLong("expert_id"));
            push(owner, 16, "专家" + name + "回复了您的提问", "topic", about);
        }
    }

    /** 发一条系统消息：extra 为 {message_type, title, key: value} */
    static void push(String userId, int type, String title, String key, JSONObject value) throws JSONException {
        JSONObject extra = new JSONObject();
        if (key != null) {
            extra.put(key, value);
        }
        pushExtra(userId, type, title, extra);
    }

    private static void pushExtra(String userId, int type, String title, JSONObject extra) throws JSONException {
        if (userId == null || userId.length() == 0) {
            return;
        }
        extra.put("message_type", type);
        extra.put("title", title);
        ImCloud.sendSystemMessage(userId, title, extra.toString());
    }
}
