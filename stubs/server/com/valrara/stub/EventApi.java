// Part of the backend stand-in (see StubServer): the store-event endpoints - the store picker
// (cities with their stores), the upcoming courses, signing up for a course, signing in at a
// course with the store's sign-in code, my sign-ups, the staff's sign-in codes, the home page's
// event card, course reviews (write, list, read a rejected one) and the salon groups with their
// reviews.
//
// Cities and stores come from the seed's "stores" ({id, name, store_list[] {store_id, name,
// address, phone}}), courses from "events" ({id, type, course_name, course_status 0 not started /
// 1 signing in / 2 ended, course_start_time, store_id, group_id, sign_code}), salon groups from
// "groups". Sign-ups live in "event_applies" (the sign-up's id is the record_id of the review),
// reviews in "course_replies" (status 0 in review, 1 rejected, 2 approved; a test reviews them
// with EventApi.reviewCourseReply).
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 门店活动接口：门店、课程、报名、签到、点评和沙龙。
 */
public final class EventApi implements ApiGroup {
    /** 课程状态：未开始、签到中、已结束 */
    static final int COURSE_NOT_STARTED = 0;
    static final int COURSE_SIGNING = 1;
    static final int COURSE_ENDED = 2;

    /** 点评状态：审核中、未通过、已通过 */
    static final int REPLY_IN_REVIEW = 0;
    static final int REPLY_REJECTED = 1;
    static final int REPLY_APPROVED = 2;

    /** 找不到课程、门店、点评或沙龙 */
    static final String NOT_FOUND = "3";
    /** 身份不符（员工报名、顾客查看签到码...） */
    static final String FORBIDDEN = "4";
    /** 重复操作（已报名、已签到、已点评） */
    static final String REPEATED = "5";
    /** 签到码错误 */
    static final String WRONG_CODE = "6";
    /** 课程未开始或已结束 */
    static final String NOT_OPEN = "7";

    static final String CITIES = "stores";
    static final String COURSES = "events";
    static final String GROUPS = "groups";
    static final String APPLIES = "event_applies";
    static final String REPLIES = "course_replies";

    /** 参加门店活动的积分任务 */
    static final long TASK_JOIN_EVENT = 4;

    @Override
    public void register(StubServer server) {
        server.route("activity/activity_store", request -> cities(request.store));
        server.route("activity/event_list", request -> eventList(request));
        server.route("activity/activity_apply", request -> apply(request));
        server.route("activity/activity_scan_code", request -> signIn(request));
        server.route("activity/activity_customer_status", request -> customerStatus(request));
        server.route("activity/query_sign_code", request -> signCodes(request));
        server.route("activity/get_event", request -> nextEvent(request));
        server.route("activity/comment_list", request -> commentList(request));
        server.route("activity/reply_course", request -> replyCourse(request));
        server.route("activity/query_reply_by_id", request -> replyById(request));
        server.route("activity/my_course_reply_list", request -> myReplies(request));
        server.route("activity/group_list", request -> groups(request.store));
        server.route("activity/query_reply", request -> salonReplies(request));
    }

    // ---------------------------------------------------------------- 测试用

    /**
     * 测试审核一条课程点评：approved 为 true 时通过（之后可以抽奖），否则不通过，reason 为原因。
     */
    public static void reviewCourseReply(long replyId, boolean approved, String reason) {
        Store store = StubServer.store();
        synchronized (store) {
            JSONObject reply = store.find(REPLIES, replyId);
            if (reply == null) {
                throw new IllegalArgumentException("没有这条点评: " + replyId);
            }
            try {
                reply.put("status", approved ? REPLY_APPROVED : REPLY_REJECTED);
                reply.put("reply", approved ? "" : (reason == null ? "" : reason));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- stores and courses

    /** 城市和门店；有未结束课程的门店 is_course 为 1 */
    private static Object cities(Store store) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject city : store.table(CITIES)) {
            JSONArray stores = new JSONArray();
            JSONArray list = city.optJSONArray("store_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject each = list.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("store_id", each.optLong("store_id"));
                item.put("name", each.optString("name"));
                item.put("is_course", hasOpenCourse(store, each.optLong("store_id")) ? 1 : 0);
                stores.put(item);
            }
            JSONObject item = new JSONObject();
            item.put("id", city.optLong("id"));
            item.put("name", city.optString("name"));
            item.put("store_list", stores);
            data.put(item);
        }
        return data;
    }

    /** 近期课程：未结束的，按开课时间；登录用户已报名的不再列出 */
    private static Object eventList(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONArray data = new JSONArray();
        for (JSONObject course : openCourses(store)) {
            if (applyOf(store, user, course.optLong("id")) != null) {
                continue;
            }
            JSONObject item = courseJson(store, course);
            data.put(item);
        }
        return data;
    }

    /** 报名：只限顾客，课程未结束且属于所选门店，同一课程只能报一次 */
    private static Object apply(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!Store.isCustomer(user)) {
            throw new ApiException(FORBIDDEN, "员工无法报名");
        }
        JSONObject course = course(store, request.required("course_id"));
        if (course.optLong("store_id") != Request.parseId(request.required("store_id"))) {
            throw new ApiException(NOT_FOUND, "门店和课程信息不符");
        }
        if (course.optInt("course_status") == COURSE_ENDED) {
            throw new ApiException(NOT_OPEN, "课程已结束");
        }
        String name = request.required("name");
        String headImg = request.required("head_img");
        if (applyOf(store, user, course.optLong("id")) != null) {
            throw new ApiException(REPEATED, "您已报名该课程");
        }
        fillProfile(user, name, headImg);
        addApply(store, user, course, name, headImg);
        return null;
    }

    /**
     * 扫码签到：code 为该课程的签到码。课程签到中时没报名也可以直接签到（一并报名）。
     * 签到后记入“参加门店活动”积分任务。
     */
    private static Object signIn(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!Store.isCustomer(user)) {
            throw new ApiException(FORBIDDEN, "员工无法签到");
        }
        String code = request.required("code");
        JSONObject course = course(store, request.required("course_id"));
        if (!code.equalsIgnoreCase(course.optString("sign_code"))) {
            throw new ApiException(WRONG_CODE, "签到码与课程不符，请扫描本课程的签到二维码");
        }
        int status = course.optInt("course_status");
        if (status == COURSE_NOT_STARTED) {
            throw new ApiException(NOT_OPEN, "课程还未开始");
        }
        if (status == COURSE_ENDED) {
            throw new ApiException(NOT_OPEN, "课程已结束");
        }
        String name = request.param("name", "");
        String headImg = request.param("head_img", "");
        fillProfile(user, name, headImg);
        JSONObject apply = applyOf(store, user, course.optLong("id"));
        if (apply == null) {
            apply = addApply(store, user, course, name.length() > 0 ? name : displayName(user),
                    headImg.length() > 0 ? headImg : user.optString("head_image"));
        } else if (apply.optInt("sign_status") == 1) {
            throw new ApiException(REPEATED, "您已签到");
        }
        apply.put("sign_status", 1);
        apply.put("sign_time", store.now());
        PointsApi.completeTask(store, user, TASK_JOIN_EVENT);
        return null;
    }

    /** 我报名的课程，按门店分组 */
    private static Object customerStatus(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        Map<Long, JSONArray> byStore = new LinkedHashMap<Long, JSONArray>();
        for (JSONObject apply : applies(store, user)) {
            JSONObject course = store.find(COURSES, apply.optLong("course_id"));
            if (course == null) {
                continue;
            }
            long storeId = course.optLong("store_id");
            JSONArray list = byStore.get(storeId);
            if (list == null) {
                list = new JSONArray();
                byStore.put(storeId, list);
            }
            JSONObject item = new JSONObject();
            item.put("id", course.optLong("id"));
            item.put("course_name", course.optString("course_name"));
            item.put("type", course.optInt("type"));
            item.put("course_start_time", String.valueOf(course.optLong("course_start_time")));
            item.put("apply_time", apply.optLong("apply_time"));
            item.put("customer_sign_status", String.valueOf(apply.optInt("sign_status")));
            item.put("course_status", course.optInt("course_status"));
            list.put(item);
        }
        JSONArray info = new JSONArray();
        for (Map.Entry<Long, JSONArray> entry : byStore.entrySet()) {
            JSONObject shop = storeRow(store, entry.getKey());
            JSONObject item = new JSONObject();
            item.put("name", shop == null ? "" : shop.optString("name"));
            item.put("store_id", entry.getKey());
            item.put("address", shop == null ? "" : shop.optString("address"));
            item.put("activity_id", cityOf(store, entry.getKey()));
            item.put("is_course", hasOpenCourse(store, entry.getKey()) ? 1 : 0);
            item.put("store_course_list", entry.getValue());
            info.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("apply_course_info", info);
        return data;
    }

    /** 员工：本门店未结束课程的签到码（需有发签到码的权限） */
    private static Object signCodes(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!Store.isStaff(user) || user.optInt("sign_code_flag") != 1) {
            throw new ApiException(FORBIDDEN, "您没有查看签到码的权限");
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject course : openCourses(store)) {
            if (!user.has("store_id") || user.optLong("store_id") == course.optLong("store_id")) {
                JSONObject item = courseJson(store, course);
                item.remove("course_status");
                item.put("code_info", course.optString("sign_code"));
                rows.add(item);
            }
        }
        JSONObject data = new JSONObject();
        data.put("rows", request.pageOf(rows));
        return data;
    }

    /**
     * 首页的活动卡片：登录用户已报名的最近一门未结束课程，否则最近一门未结束课程；
     * 都没有时为空对象（卡片隐藏）。
     */
    private static Object nextEvent(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.user();
        JSONObject next = null;
        if (user != null) {
            for (JSONObject course : openCourses(store)) {
                if (applyOf(store, user, course.optLong("id")) != null) {
                    next = course;
                    break;
                }
            }
        }
        if (next == null) {
            List<JSONObject> open = openCourses(store);
            next = open.isEmpty() ? null : open.get(0);
        }
        JSONObject data = new JSONObject();
        if (next != null) {
            JSONObject shop = storeRow(store, next.optLong("store_id"));
            data.put("event_name", (shop == null ? "" : shop.optString("name") + " · ") + next.optString("course_name"));
            data.put("event_time", next.optLong("course_start_time"));
        }
        return data;
    }

    // ---------------------------------------------------------------- reviews and salons

    /** 我已签到的课程和点评进度：0 去点评，1 审核中，2 未通过，4 可抽奖，5 已抽奖 */
    private static Object commentList(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        List<JSONObject> signed = new ArrayList<JSONObject>();
        for (JSONObject apply : applies(store, user)) {
            if (apply.optInt("sign_status") == 1 && store.find(COURSES, apply.optLong("course_id")) != null) {
                signed.add(apply);
            }
        }
        Store.descending(signed, "sign_time");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject apply : signed) {
            JSONObject course = store.find(COURSES, apply.optLong("course_id"));
            JSONObject reply = replyOfRecord(store, apply.optLong("id"));
            JSONObject item = courseJson(store, course);
            item.put("record_id", apply.optLong("id"));
            item.put("reply_id", reply == null ? 0 : reply.optLong("id"));
            item.put("reply_status", reviewStatus(reply));
            rows.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("rows", request.pageOf(rows));
        return data;
    }

    /** 点评一门已签到的课程：content 为 {"text"}，10 到 200 字，每次签到只能点评一次 */
    private static Object replyCourse(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (!Store.isCustomer(user)) {
            throw new ApiException(FORBIDDEN, "员工无法点评");
        }
        JSONObject apply = store.find(APPLIES, Request.parseId(request.required("record_id")));
        if (apply == null || !user.optString("id").equals(apply.optString("user_id"))
                || apply.optLong("course_id") != Request.parseId(request.required("course_id"))) {
            throw new ApiException(NOT_FOUND, "没有找到您的签到记录");
        }
        if (apply.optInt("sign_status") != 1) {
            throw new ApiException(NOT_OPEN, "签到后才能点评");
        }
        if (replyOfRecord(store, apply.optLong("id")) != null) {
            throw new ApiException(REPEATED, "您已点评过该课程");
        }
        String text = text(request.required("content"));
        if (text.length() < 10 || text.length() > 200) {
            throw new ApiException(ApiException.BAD_PARAMS, "点评内容需在10到200字之间");
        }
        JSONObject course = store.find(COURSES, apply.optLong("course_id"));
        JSONObject content = new JSONObject();
        content.put("text", text);
        JSONObject reply = new JSONObject();
        reply.put("id", store.nextId(REPLIES));
        reply.put("user_id", user.optLong("id"));
        reply.put("record_id", apply.optLong("id"));
        reply.put("course_id", apply.optLong("course_id"));
        reply.put("group_id", course == null ? 0 : course.optLong("group_id"));
        reply.put("content", content.toString());
        reply.put("status", REPLY_IN_REVIEW);
        reply.put("reply", "");
        reply.put("drawn", 0);
        reply.put("created_at", store.now());
        store.table(REPLIES).add(reply);
        return null;
    }

    /** 一条点评和审核意见（不需要登录） */
    private static Object replyById(Request request) throws Exception {
        JSONObject reply = request.store.find(REPLIES, Request.parseId(request.required("reply_id")));
        if (reply == null) {
            throw new ApiException(NOT_FOUND, "点评不存在");
        }
        JSONObject item = new JSONObject();
        item.put("id", reply.optLong("id"));
        item.put("reply", reply.optString("reply"));
        item.put("content", reply.optString("content"));
        item.put("status", reply.optInt("status"));
        JSONObject data = new JSONObject();
        data.put("reply", item);
        return data;
    }

    /** 我的课程点评，新的在前 */
    private static Object myReplies(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject reply : store.newestOf(REPLIES, "user_id", user)) {
            rows.add(replyJson(reply));
        }
        JSONObject data = new JSONObject();
        data.put("rows", request.pageOf(rows));
        return data;
    }

    private static Object groups(Store store) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject group : store.table(GROUPS)) {
            JSONObject item = new JSONObject();
            item.put("id", group.optLong("id"));
            item.put("group_name", group.optString("group_name"));
            item.put("image", group.optString("image"));
            item.put("description", group.optString("description"));
            data.put(item);
        }
        return data;
    }

    /** 沙龙的点评：审核通过的，加上我自己的（带审核状态），新的在前 */
    private static Object salonReplies(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        long groupId = Request.parseId(request.required("group_id"));
        if (store.find(GROUPS, groupId) == null) {
            throw new ApiException(NOT_FOUND, "沙龙不存在");
        }
        List<JSONObject> picked = new ArrayList<JSONObject>();
        for (JSONObject reply : store.newest(REPLIES)) {
            if (reply.optLong("group_id") == groupId && (reply.optInt("status") == REPLY_APPROVED
                    || user.optString("id").equals(reply.optString("user_id")))) {
                picked.add(reply);
            }
        }
        JSONArray rows = request.pageOf(picked);
        TopicApi.Users users = new TopicApi.Users(store);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject reply = rows.getJSONObject(i);
            rows.put(i, replyJson(reply));
            rows.getJSONObject(i).put("user_id", reply.optLong("user_id"));
            users.add(reply.optString("user_id"));
        }
        JSONObject page = new JSONObject();
        page.put("rows", rows);
        JSONObject data = new JSONObject();
        data.put("course_reply", page);
        data.put("users", users.toJson());
        return data;
    }

    // ---------------------------------------------------------------- helpers

    /** 课程列表里的一项：{id, type, course_name, course_status, course_start_time, store_vo} */
    private static JSONObject courseJson(Store store, JSONObject course) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", course.optLong("id"));
        item.put("type", course.optInt("type"));
        item.put("course_name", course.optString("course_name"));
        item.put("course_status", course.optInt("course_status"));
        item.put("course_start_time", course.optLong("course_start_time"));
        item.put("store_vo", storeVo(store, course.optLong("store_id")));
        return item;
    }

    /** {id, name, address, phone} */
    static JSONObject storeVo(Store store, long storeId) throws JSONException {
        JSONObject shop = storeRow(store, storeId);
        JSONObject vo = new JSONObject();
        vo.put("id", storeId);
        vo.put("name", shop == null ? "" : shop.optString("name"));
        vo.put("address", shop == null ? "" : shop.optString("address"));
        vo.put("phone", shop == null ? "" : shop.optString("phone"));
        return vo;
    }

    /** 门店（种子 stores 里各城市的 store_list 中的一项）；没有时为 null */
    static JSONObject storeRow(Store store, long storeId) {
        for (JSONObject city : store.table(CITIES)) {
            JSONArray list = city.optJSONArray("store_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject shop = list.optJSONObject(i);
                if (shop != null && shop.optLong("store_id") == storeId) {
                    return shop;
                }
            }
        }
        return null;
    }

    /** 全部门店 */
    static List<JSONObject> allStores(Store store) {
        List<JSONObject> stores = new ArrayList<JSONObject>();
        for (JSONObject city : store.table(CITIES)) {
            JSONArray list = city.optJSONArray("store_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject shop = list.optJSONObject(i);
                if (shop != null) {
                    stores.add(shop);
                }
            }
        }
        return stores;
    }

    private static long cityOf(Store store, long storeId) {
        for (JSONObject city : store.table(CITIES)) {
            JSONArray list = city.optJSONArray("store_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject shop = list.optJSONObject(i);
                if (shop != null && shop.optLong("store_id") == storeId) {
                    return city.optLong("id");
                }
            }
        }
        return 0;
    }

    /** 未结束的课程，按开课时间 */
    private static List<JSONObject> openCourses(Store store) {
        List<JSONObject> open = new ArrayList<JSONObject>();
        for (JSONObject course : store.table(COURSES)) {
            if (course.optInt("course_status") != COURSE_ENDED) {
                open.add(course);
            }
        }
        Collections.sort(open, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("course_start_time"), b.optLong("course_start_time"));
            }
        });
        return open;
    }

    private static boolean hasOpenCourse(Store store, long storeId) {
        for (JSONObject course : store.table(COURSES)) {
            if (course.optLong("store_id") == storeId && course.optInt("course_status") != COURSE_ENDED) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject course(Store store, String courseId) throws ApiException {
        JSONObject course = store.find(COURSES, Request.parseId(courseId));
        if (course == null) {
            throw new ApiException(NOT_FOUND, "门店和课程信息获取失败");
        }
        return course;
    }

    /** 该用户的报名，按开课时间 */
    private static List<JSONObject> applies(final Store store, JSONObject user) {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject apply : store.table(APPLIES)) {
            if (user.optString("id").equals(apply.optString("user_id"))) {
                mine.add(apply);
            }
        }
        Collections.sort(mine, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                JSONObject ca = store.find(COURSES, a.optLong("course_id"));
                JSONObject cb = store.find(COURSES, b.optLong("course_id"));
                return Long.compare(ca == null ? 0 : ca.optLong("course_start_time"),
                        cb == null ? 0 : cb.optLong("course_start_time"));
            }
        });
        return mine;
    }

    private static JSONObject applyOf(Store store, JSONObject user, long courseId) {
        for (JSONObject apply : store.table(APPLIES)) {
            if (apply.optLong("course_id") == courseId && user.optString("id").equals(apply.optString("user_id"))) {
                return apply;
            }
        }
        return null;
    }

    private static JSONObject addApply(Store store, JSONObject user, JSONObject course, String name, String headImg)
            throws JSONException {
        JSONObject apply = new JSONObject();
        apply.put("id", store.nextId(APPLIES));
        apply.put("user_id", user.optLong("id"));
        apply.put("course_id", course.optLong("id"));
        apply.put("store_id", course.optLong("store_id"));
        apply.put("name", name);
        apply.put("head_img", headImg);
        apply.put("apply_time", store.now());
        apply.put("sign_status", 0);
        store.table(APPLIES).add(apply);
        return apply;
    }

    /** 报名时填的姓名和头像也记到用户资料上（报名页只在资料不全时出现） */
    private static void fillProfile(JSONObject user, String name, String headImg) throws JSONException {
        if (name != null && name.trim().length() > 0) {
            user.put("name", name.trim());
        }
        if (headImg != null && headImg.trim().length() > 0) {
            user.put("head_image", headImg.trim());
        }
    }

    private static String displayName(JSONObject user) {
        String name = user.optString("name");
        return name.length() > 0 ? name : user.optString("nickname");
    }

    /** 该次签到的点评；没有时为 null */
    static JSONObject replyOfRecord(Store store, long recordId) {
        for (JSONObject reply : store.table(REPLIES)) {
            if (reply.optLong("record_id") == recordId) {
                return reply;
            }
        }
        return null;
    }

    /** comment_list 的 reply_status */
    private static int reviewStatus(JSONObject reply) {
        if (reply == null) {
            return 0;
        }
        switch (reply.optInt("status")) {
            case REPLY_IN_REVIEW:
                return 1;
            case REPLY_APPROVED:
                return reply.optInt("drawn") == 1 ? 5 : 4;
            default:
                return 2;
        }
    }

    /** {id, content, status, created_at, reply_num}：课程点评下没有回复 */
    private static JSONObject replyJson(JSONObject reply) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", reply.optLong("id"));
        item.put("content", reply.optString("content"));
        item.put("status", reply.optInt("status"));
        item.put("created_at", reply.optLong("created_at"));
        item.put("reply_num", 0);
        return item;
    }

    /** content 参数（{"text":...} 的 JSON 字符串）里的文字 */
    private static String text(String content) throws ApiException {
        try {
            return new JSONObject(content).optString("text").trim();
        } catch (JSONException e) {
            throw new ApiException(ApiException.BAD_PARAMS, "内容格式不正确");
        }
    }
}
