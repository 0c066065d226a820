// Part of the backend stand-in (see StubServer): the points endpoints - my points history, the
// point tasks, and the points leaderboard of the customers.
//
// The tasks come from the seed's "tasks" ({id, name, points, type, times = how often a day it
// pays}); the points a user earns are added to the user's acc_points and logged in "points_logs"
// ({id, user_id, task_id, description, delta, created_at}). Points spent in the shop are taken
// from acc_points (and given back when a manager refuses the order, see ShopApi).
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 积分接口：积分明细、积分任务、积分排行。
 */
public final class PointsApi implements ApiGroup {
    static final String TASKS = "tasks";
    static final String LOGS = "points_logs";

    @Override
    public void register(StubServer server) {
        server.route("points/list_points_log", request -> pointsLog(request));
        server.route("task/list_task", request -> tasks(request.store));
        server.route("user/points_ranking", request -> ranking(request));
    }

    /**
     * 完成一次积分任务：当天完成次数未到该任务的 times 时加分并记一条明细，返回加的分数，
     * 已到上限时返回 0。
     */
    static int completeTask(Store store, JSONObject user, long taskId) throws JSONException {
        JSONObject task = store.find(TASKS, taskId);
        if (task == null) {
            return 0;
        }
        long today = dayStart(store.now());
        int done = 0;
        for (JSONObject log : store.table(LOGS)) {
            if (log.optLong("task_id") == taskId && user.optString("id").equals(log.optString("user_id"))
                    && log.optLong("created_at") >= today) {
                done++;
            }
        }
        if (done >= task.optInt("times", 1)) {
            return 0;
        }
        int points = task.optInt("points");
        addPoints(store, user, points, task.optString("name"), taskId);
        return points;
    }

    /** 给用户加（delta 为正）或扣（为负）积分；加分记入积分明细 */
    static void addPoints(Store store, JSONObject user, int delta, String description, long taskId)
            throws JSONException {
        user.put("acc_points", Math.max(0, user.optInt("acc_points") + delta));
        if (delta > 0) {
            JSONObject log = new JSONObject();
            log.put("id", store.nextId(LOGS));
            log.put("user_id", user.optLong("id"));
            log.put("task_id", taskId);
            log.put("description", description);
            log.put("delta", delta);
            log.put("created_at", store.now());
            store.table(LOGS).add(log);
        }
    }

    /** 我的积分明细，新的在前 */
    private static Object pointsLog(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        List<JSONObject> mine = store.newestOf(LOGS, "user_id", user);
        JSONArray rows = new JSONArray();
        for (Object each : jsonList(request.pageOf(mine))) {
            JSONObject log = (JSONObject) each;
            JSONObject item = new JSONObject();
            item.put("id", log.optLong("id"));
            item.put("created_at", log.optLong("created_at"));
            item.put("description", log.optString("description"));
            item.put("delta", log.optInt("delta"));
            rows.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 积分任务（不带 token，times 为每天可完成的次数）；timestamp 为返回时刻 */
    private static Object tasks(Store store) throws JSONException {
        JSONArray tasks = new JSONArray();
        for (JSONObject task : store.table(TASKS)) {
            JSONObject item = new JSONObject();
            item.put("id", task.optLong("id"));
            item.put("times", task.optInt("times", 1));
            item.put("name", task.optString("name"));
            item.put("points", task.optInt("points"));
            item.put("type", task.optInt("type"));
            tasks.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("tasks", tasks);
        data.put("timestamp", store.now());
        return data;
    }

    /** 顾客按积分从高到低；user 为 {name, head_image}，name 取昵称，没有昵称时取姓名 */
    private static Object ranking(Request request) throws Exception {
        Store store = request.store;
        List<JSONObject> customers = new ArrayList<JSONObject>();
        for (JSONObject user : store.users) {
            if (Store.isCustomer(user) && user.optInt("disabled") != 1) {
                customers.add(user);
            }
        }
        Collections.sort(customers, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byPoints = Integer.compare(b.optInt("acc_points"), a.optInt("acc_points"));
                return byPoints != 0 ? byPoints : Long.compare(a.optLong("id"), b.optLong("id"));
            }
        });
        JSONArray rows = new JSONArray();
        for (Object each : jsonList(request.pageOf(customers))) {
            JSONObject user = (JSONObject) each;
            String name = user.optString("nickname");
            JSONObject brief = new JSONObject();
            brief.put("name", name.length() > 0 ? name : user.optString("name"));
            brief.put("head_image", user.optString("head_image"));
            JSONObject item = new JSONObject();
            item.put("acc_points", user.optInt("acc_points"));
            item.put("user", brief);
            rows.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("data", rows);
        return data;
    }

    private static List<Object> jsonList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /** 当天零点（本地时区） */
    static long dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
