// Part of the backend stand-in (see StubServer): the feedback endpoints - a signed-in user sends
// feedback and reads back his own, with the team's reply where the store holds one. Feedback is
// kept in the seed's "feedbacks" table.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 意见反馈接口。
 */
public final class FeedbackApi implements ApiGroup {
    static final String FEEDBACKS = "feedbacks";

    @Override
    public void register(StubServer server) {
        server.route("feedback/create_feedback", request -> createFeedback(request));
        server.route("feedback/list_feedback", request -> listFeedback(request));
    }

    /** 提交反馈：content={"text":…}，5 到 200 字 */
    private Object createFeedback(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject content = TopicApi.contentParam(request);
        int length = content.optString("text").trim().length();
        if (length < 5 || length > 200) {
            throw new ApiException(ApiException.BAD_PARAMS, "反馈内容需在5到200字之间");
        }
        JSONObject feedback = new JSONObject();
        feedback.put("id", store.nextId(FEEDBACKS));
        feedback.put("user_id", user.optLong("id"));
        feedback.put("content", content.toString());
        feedback.put("created_at", store.now());
        store.table(FEEDBACKS).add(feedback);
        return null;
    }

    /** 本人的反馈：data.rows，新的在前；回复过的带 reply 和 reply_at */
    private Object listFeedback(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        List<JSONObject> mine = store.newestOf(FEEDBACKS, "user_id", user);
        JSONArray page = request.pageOf(mine);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject feedback = page.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("id", feedback.optLong("id"));
            json.put("user_id", feedback.optLong("user_id"));
            json.put("content", feedback.optString("content"));
            json.put("created_at", feedback.optLong("created_at"));
            if (feedback.optString("reply").length() > 0) {
                json.put("reply", feedback.optString("reply"));
                json.put("reply_at", feedback.optLong("reply_at"));
            }
            rows.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }
}
