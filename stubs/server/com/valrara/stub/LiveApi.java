// Part of the backend stand-in (see StubServer): the live-room endpoints - the public list of
// live sessions and my watch history, likes, entering and leaving a room (listener count and
// history), the room's info (speaker, emcee, notice, pinned question, latest discussion), the
// messages of a room (type 1 the live stream of speaker and emcee, type 3 the discussion), sending
// a message, pinning a discussion question and the emcee's notice. What the real backend pushes
// through the IM cloud (every new message, the notice, the pinned question, the listener count) is
// handed to the IM stand-in (io.rong.imlib.ImCloud) as a chat-room message of room "<live id>".
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.ImCloud;

/**
 * 直播接口。直播间来自种子的 lives，消息存在 live_details（种子里可有初始消息），
 * 观看记录存在 live_views。
 */
public final class LiveApi implements ApiGroup {
    /** 直播已结束 */
    static final int LIVE_ENDED = 2;
    /** 发送者类型：1 主讲，2 主持，3 听众（讨论区） */
    static final int SENDER_SPEAKER = 1;
    static final int SENDER_EMCEE = 2;
    static final int SENDER_DISCUSS = 3;
    /** 没有权限 */
    static final String NOT_ALLOWED = "3";
    /** 重复操作（已点过赞） */
    static final String REPEATED = "4";
    /** 直播已结束 */
    static final String ENDED = "5";

    @Override
    public void register(StubServer server) {
        server.route("live/list_live_item", request -> listLive(request));
        server.route("live/my_view_live_stream", request -> myViewed(request));
        server.route("live/like_live_stream", request -> like(request));
        server.route("live/live_item_info", request -> liveInfo(request));
        server.route("live/join_chatroom", request -> joinRoom(request));
        server.route("live/list_detail", request -> listDetail(request));
        server.route("live/add_detail", request -> addDetail(request));
        server.route("live/top_detail", request -> topDetail(request));
        server.route("live/edit_item_detail_notice", request -> editNotice(request));
    }

    // ---------------------------------------------------------------- lists

    /** 直播列表：按开播时间从新到旧，登录时带上本人的点赞和身份 */
    private Object listLive(Request request) throws JSONException {
        Store store = request.store;
        JSONObject me = request.user();
        List<JSONObject> lives = new ArrayList<JSONObject>(store.table("lives"));
        Store.descending(lives, "start_time");
        JSONArray rows = new JSONArray();
        JSONArray page = request.pageOf(lives);
        for (int i = 0; i < page.length(); i++) {
            rows.put(liveRow(store, page.getJSONObject(i), me));
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 我的观看记录：最近进入的在前 */
    private Object myViewed(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        List<JSONObject> views = new ArrayList<JSONObject>();
        for (JSONObject view : store.table("live_views")) {
            if (view.optString("user_id").equals(me.optString("id"))) {
                views.add(view);
            }
        }
        Store.descending(views, "viewed_at");
        JSONArray rows = new JSONArray();
        JSONArray page = request.pageOf(views);
        for (int i = 0; i < page.length(); i++) {
            JSONObject live = store.find("lives", page.getJSONObject(i).optLong("live_stream_id"));
            if (live != null) {
                rows.put(liveRow(store, live, me));
            }
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 列表里的一行 */
    private static JSONObject liveRow(Store store, JSONObject live, JSONObject me) throws JSONException {
        String myId = me == null ? null : me.optString("id");
        JSONObject row = new JSONObject();
        row.put("id", live.optLong("id"));
        row.put("name", live.optString("name"));
        row.put("description", live.optString("description"));
        row.put("viewer_num", live.optInt("viewer_num"));
        row.put("audio_num", audioCount(store, live.optLong("id")));
        row.put("like_num", live.optInt("like_num"));
        row.put("is_liked", myId != null && contains(live.optJSONArray("liked_by"), myId) ? 1 : 0);
        row.put("url", live.optString("url"));
        row.put("live_status", live.optInt("live_status"));
        row.put("live_user_id", live.optLong("live_user_id"));
        row.put("emcee_user_id", live.optLong("emcee_user_id"));
        row.put("start_time", live.optLong("start_time"));
        row.put("is_live_user", myId != null && myId.equals(live.optString("live_user_id")) ? 1 : 0);
        row.put("is_emcee_user", myId != null && myId.equals(live.optString("emcee_user_id")) ? 1 : 0);
        return row;
    }

    /** 直播流里的语音条数 */
    private static int audioCount(Store store, long liveId) {
        int count = 0;
        for (JSONObject detail : store.table("live_details")) {
            if (detail.optLong("live_stream_id") == liveId && detail.optInt("type") != SENDER_DISCUSS
                    && detail.optInt("message_type") == 3) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- likes

    /** 点赞（state 1）或取消（state 0），每人每场一次 */
    private Object like(Request request) throws ApiException, JSONException {
        JSONObject me = request.requireUser();
        JSONObject live = live(request);
        setLiked(live, "like_num", me.optString("id"), !"0".equals(request.param("state", "1")));
        return null;
    }

    /** 直播和视频共用：本人点赞（like）或取消，liked_by 里记下赞过的人，count 为赞数 */
    static void setLiked(JSONObject row, String count, String uid, boolean like) throws ApiException, JSONException {
        JSONArray likers = row.optJSONArray("liked_by");
        if (likers == null) {
            likers = new JSONArray();
            row.put("liked_by", likers);
        }
        boolean liked = contains(likers, uid);
        if (!like) {
            if (!liked) {
                throw new ApiException(REPEATED, "还没有点过赞");
            }
            remove(likers, uid);
            row.put(count, Math.max(0, row.optInt(count) - 1));
        } else {
            if (liked) {
                throw new ApiException(REPEATED, "已经点过赞了");
            }
            likers.put(uid);
            row.put(count, row.optInt(count) + 1);
        }
    }

    // ---------------------------------------------------------------- room

    /** 进入（state 1）或离开（state -1）直播间：更新收听人数和观看记录，并推送人数 */
    private Object joinRoom(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject live = live(request);
        String state = request.required("state");
        String myId = me.optString("id");
        JSONArray viewers = live.optJSONArray("viewers");
        if (viewers == null) {
            viewers = new JSONArray();
            live.put("viewers", viewers);
        }
        boolean changed;
        if ("1".equals(state)) {
            changed = !contains(viewers, myId);
            if (changed) {
                viewers.put(myId);
                live.put("viewer_num", live.optInt("viewer_num") + 1);
            }
            recordView(store, myId, live.optLong("id"));
        } else if ("-1".equals(state)) {
            changed = contains(viewers, myId);
            if (changed) {
                remove(viewers, myId);
                live.put("viewer_num", Math.max(0, live.optInt("viewer_num") - 1));
            }
        } else {
            throw new ApiException(ApiException.BAD_PARAMS, "state 不正确");
        }
        if (changed) {
            JSONObject extra = new JSONObject();
            extra.put("live_stream_id", live.optLong("id"));
            extra.put("viewer_num", live.optInt("viewer_num"));
            ImCloud.sendChatRoomMessage(live.optString("id"), "viewer_num", extra.toString());
        }
        return null;
    }

    private static void recordView(Store store, String userId, long liveId) throws JSONException {
        for (JSONObject view : store.table("live_views")) {
            if (view.optString("user_id").equals(userId) && view.optLong("live_stream_id") == liveId) {
                view.put("viewed_at", store.now());
                return;
            }
        }
        JSONObject view = new JSONObject();
        view.put("id", store.nextId("live_views"));
        view.put("user_id", Long.parseLong(userId));
        view.put("live_stream_id", liveId);
        view.put("viewed_at", store.now());
        store.table("live_views").add(view);
    }

    /** 直播间信息：主讲、主持、公告、收听人数、置顶问题和最新的两条讨论 */
    private Object liveInfo(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject live = live(request);
        long liveId = live.optLong("id");
        TopicApi.Users users = new TopicApi.Users(store);
        JSONObject data = new JSONObject();
        JSONObject speaker = store.user(live.optString("live_user_id"));
        JSONObject emcee = store.user(live.optString("emcee_user_id"));
        if (speaker != null) {
            data.put("live_user", store.userBrief(speaker));
            users.add(speaker.optString("id"));
        }
        if (emcee != null) {
            data.put("emcee_user", store.userBrief(emcee));
            users.add(emcee.optString("id"));
        }
        data.put("notice", live.optString("notice"));
        data.put("viewer_num", live.optInt("viewer_num"));
        JSONObject top = null;
        JSONArray latest = new JSONArray();
        List<JSONObject> discussion = details(store, liveId, SENDER_DISCUSS);
        for (JSONObject detail : discussion) {
            if (detail.optInt("is_top") == 1) {
                top = detail;
            }
        }
        if (top != null) {
            data.put("top_detail", detailRow(top));
            users.add(top.optString("user_id"));
        }
        for (JSONObject detail : discussion) {
            if (detail != top && latest.length() < 2) {
                latest.put(detailRow(detail));
                users.add(detail.optString("user_id"));
            }
        }
        data.put("new_detail", latest);
        data.put("users", users.toJson());
        return data;
    }

    // ---------------------------------------------------------------- messages

    /** 消息列表：type 1 为直播流（主讲和主持），type 3 为讨论区（置顶的在前）；新的在前 */
    private Object listDetail(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject live = live(request);
        int type = request.intParam("type", SENDER_SPEAKER);
        List<JSONObject> rows = details(store, live.optLong("id"), type == SENDER_DISCUSS ? SENDER_DISCUSS : SENDER_SPEAKER);
        if (type == SENDER_DISCUSS) {
            List<JSONObject> ordered = new ArrayList<JSONObject>();
            for (JSONObject row : rows) {
                if (row.optInt("is_top") == 1) {
                    ordered.add(row);
                }
            }
            for (JSONObject row : rows) {
                if (row.optInt("is_top") != 1) {
                    ordered.add(row);
                }
            }
            rows = ordered;
        }
        JSONArray page = request.pageOf(rows);
        TopicApi.Users users = new TopicApi.Users(store);
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject detail = page.getJSONObject(i);
            out.put(detailRow(detail));
            users.add(detail.optString("user_id"));
        }
        JSONObject replies = new JSONObject();
        replies.put("rows", out);
        JSONObject data = new JSONObject();
        data.put("replies", replies);
        data.put("users", users.toJson());
        return data;
    }

    /**
     * 发一条消息：type 1 只有主讲能发，2 只有主持能发，3（讨论区，只能是文字）人人能发。
     * 存下后推送给聊天室（发送者本人也会收到）。
     */
    private Object addDetail(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject live = live(request);
        if (live.optInt("live_status") == LIVE_ENDED) {
            throw new ApiException(ENDED, "直播已结束");
        }
        String myId = me.optString("id");
        int type = request.intParam("type", SENDER_DISCUSS);
        int messageType = request.intParam("message_type", 1);
        if (type == SENDER_SPEAKER && !myId.equals(live.optString("live_user_id"))
                || type == SENDER_EMCEE && !myId.equals(live.optString("emcee_user_id"))) {
            throw new ApiException(NOT_ALLOWED, "您不是本场直播的主讲或主持");
        }
        if (type != SENDER_SPEAKER && type != SENDER_EMCEE && type != SENDER_DISCUSS) {
            throw new ApiException(ApiException.BAD_PARAMS, "type 不正确");
        }
        if (messageType < 1 || messageType > 3) {
            throw new ApiException(ApiException.BAD_PARAMS, "message_type 不正确");
        }
        if (type == SENDER_DISCUSS && messageType != 1) {
            throw new ApiException(NOT_ALLOWED, "讨论区只能发文字");
        }
        String content = checkedContent(request.required("content"), messageType);
        JSONObject detail = new JSONObject();
        detail.put("id", store.nextId("live_details"));
        detail.put("live_stream_id", live.optLong("id"));
        detail.put("user_id", Long.parseLong(myId));
        detail.put("type", type);
        detail.put("message_type", messageType);
        detail.put("content", content);
        detail.put("created_at", store.now());
        detail.put("is_top", 0);
        store.table("live_details").add(detail);

        JSONObject vo = new JSONObject();
        vo.put("id", detail.optLong("id"));
        vo.put("liveStreamId", detail.optLong("live_stream_id"));
        vo.put("userId", detail.optLong("user_id"));
        vo.put("messageType", messageType);
        vo.put("createdAt", detail.optLong("created_at"));
        vo.put("content", content);
        JSONObject extra = new JSONObject();
        extra.put("type", type);
        extra.put("live_stream_id", live.optLong("id"));
        extra.put("stream_detail_vo", vo);
        extra.put("user", imUser(me));
        ImCloud.sendChatRoomMessage(live.optString("id"), content, extra.toString());
        return null;
    }

    /** content 为 JSON 字符串：{"text"}、{"images":[{"url"}]} 或 {"audios":[{"url","length"}]} */
    private static String checkedContent(String content, int messageType) throws ApiException {
        JSONObject object;
        try {
            object = new JSONObject(content);
        } catch (JSONException e) {
            throw new ApiException(ApiException.BAD_PARAMS, "content 不是 JSON");
        }
        if (messageType == 1) {
            String text = object.optString("text").trim();
            if (text.length() == 0) {
                throw new ApiException(ApiException.BAD_PARAMS, "内容不能为空");
            }
            if (text.length() > 500) {
                throw new ApiException(ApiException.BAD_PARAMS, "内容不能超过500字");
            }
        } else {
            JSONArray list = object.optJSONArray(messageType == 2 ? "images" : "audios");
            JSONObject first = list == null ? null : list.optJSONObject(0);
            if (first == null || first.optString("url").length() == 0) {
                throw new ApiException(ApiException.BAD_PARAMS, messageType == 2 ? "缺少图片地址" : "缺少语音地址");
            }
            if (messageType == 3 && (first.optInt("length") <= 0 || first.optInt("length") > 60)) {
                throw new ApiException(ApiException.BAD_PARAMS, "语音长度不正确");
            }
        }
        return object.toString();
    }

    /** 主持置顶一条讨论（同一场只置顶一条），并推送给聊天室 */
    private Object topDetail(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject live = live(request);
        if (!me.optString("id").equals(live.optString("emcee_user_id"))) {
            throw new ApiException(NOT_ALLOWED, "只有主持人可以置顶");
        }
        long detailId = Long.parseLong(number(request.required("detail_id")));
        JSONObject detail = store.find("live_details", detailId);
        if (detail == null || detail.optLong("live_stream_id") != live.optLong("id")
                || detail.optInt("type") != SENDER_DISCUSS) {
            throw new ApiException(ApiException.BAD_PARAMS, "该问题不存在");
        }
        for (JSONObject other : store.table("live_details")) {
            if (other.optLong("live_stream_id") == live.optLong("id") && other.optInt("is_top") == 1) {
                other.put("is_top", 0);
            }
        }
        detail.put("is_top", 1);
        JSONObject vo = new JSONObject();
        vo.put("id", detail.optLong("id"));
        vo.put("content", detail.optString("content"));
        vo.put("createdAt", detail.optLong("created_at"));
        JSONObject extra = new JSONObject();
        extra.put("live_stream_id", live.optLong("id"));
        extra.put("stream_detail_vo", vo);
        JSONObject asker = store.user(detail.optString("user_id"));
        if (asker != null) {
            extra.put("user", imUser(asker));
        }
        ImCloud.sendChatRoomMessage(live.optString("id"), "top_detail", extra.toString());
        return null;
    }

    /** 主持发布公告，之后 live_item_info 读回；推送给聊天室 */
    private Object editNotice(Request request) throws ApiException, JSONException {
        JSONObject me = request.requireUser();
        JSONObject live = live(request);
        if (!me.optString("id").equals(live.optString("emcee_user_id"))) {
            throw new ApiException(NOT_ALLOWED, "只有主持人可以发布公告");
        }
        String notice = request.required("notice");
        if (notice.length() > 200) {
            throw new ApiException(ApiException.BAD_PARAMS, "公告不能超过200字");
        }
        live.put("notice", notice);
        JSONObject extra = new JSONObject();
        extra.put("live_stream_id", live.optLong("id"));
        extra.put("notice", notice);
        extra.put("user", imUser(me));
        ImCloud.sendChatRoomMessage(live.optString("id"), "notice", extra.toString());
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** 请求里 live_stream_id 指的直播；不存在时拒绝 */
    private static JSONObject live(Request request) throws ApiException {
        String id = number(request.required("live_stream_id"));
        JSONObject live = request.store.find("lives", Long.parseLong(id));
        if (live == null) {
            throw new ApiException(ApiException.BAD_PARAMS, "直播不存在");
        }
        return live;
    }

    private static String number(String value) throws ApiException {
        if (!value.matches("\\d{1,18}")) {
            throw new ApiException(ApiException.BAD_PARAMS, "编号不正确");
        }
        return value;
    }

    /** 某场直播的消息，新的在前；streamType 1 取主讲和主持的，3 取讨论区的 */
    private static List<JSONObject> details(Store store, long liveId, int streamType) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject detail : store.table("live_details")) {
            if (detail.optLong("live_stream_id") != liveId) {
                continue;
            }
            boolean discussion = detail.optInt("type") == SENDER_DISCUSS;
            if (discussion == (streamType == SENDER_DISCUSS)) {
                rows.add(detail);
            }
        }
        Store.newestFirst(rows);
        return rows;
    }

    private static JSONObject detailRow(JSONObject detail) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("id", detail.optLong("id"));
        row.put("user_id", detail.optLong("user_id"));
        row.put("live_stream_id", detail.optLong("live_stream_id"));
        row.put("message_type", detail.optInt("message_type", 1));
        row.put("created_at", detail.optLong("created_at"));
        row.put("content", detail.optString("content"));
        row.put("is_top", detail.optInt("is_top"));
        return row;
    }

    /** IM 推送里的用户（驼峰字段） */
    private static JSONObject imUser(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.optLong("id"));
        json.put("nickname", user.optString("nickname"));
        json.put("name", user.optString("name"));
        json.put("headImage", user.optString("head_image"));
        return json;
    }

    static boolean contains(JSONArray array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (value.equals(array.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void remove(JSONArray array, String value) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (value.equals(array.optString(i))) {
                array.remove(i);
            }
        }
    }
}
