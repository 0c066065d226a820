// Part of the backend stand-in (see StubServer): the expert endpoints - the expert list from the
// seed's "experts" table, and one expert's page: the profile with the questions asked of that
// expert (topics of channel 3, made by topic/create_topic) and the expert's answers.
// An expert is addressed by the expert's user id (list_expert's user_id), as the app does.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 专家接口。
 */
public final class ExpertApi implements ApiGroup {
    static final String EXPERTS = "experts";

    @Override
    public void register(StubServer server) {
        server.route("expert/list_expert", request -> listExpert(request));
        server.route("expert/get_expert_detail", request -> expertDetail(request));
    }

    /** 按 user_id 找专家 */
    static JSONObject expertOf(Store store, String userId) throws ApiException {
        long id = Request.parseId(userId);
        for (JSONObject expert : store.table(EXPERTS)) {
            if (expert.optLong("user_id") == id) {
                return expert;
            }
        }
        throw new ApiException(TopicApi.NOT_FOUND, "该专家不存在");
    }

    /** 专家列表：data 为数组，按种子里的顺序 */
    private Object listExpert(Request request) throws Exception {
        Store store = request.store;
        JSONArray page = request.pageOf(store.table(EXPERTS));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject expert = page.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("user_id", expert.optLong("user_id"));
            json.put("name", expert.optString("name"));
            json.put("title", expert.optString("title"));
            json.put("head_image", expert.optString("head_image"));
            json.put("exp", expert.optInt("exp"));
            json.put("created_at", expert.optLong("created_at"));
            rows.put(json);
        }
        return rows;
    }

    /**
     * 专家主页：资料，以及向他提的问题 data.topics.topics.rows（新的在前，分页），每个问题带
     * replies[]（专家的回复，早的在前），提问者和专家在 data.topics.users（匿名提问者除外）。
     */
    private Object expertDetail(Request request) throws Exception {
        Store store = request.store;
        JSONObject expert = expertOf(store, request.required("expert_id"));
        List<JSONObject> questions = new ArrayList<JSONObject>();
        for (JSONObject topic : store.table(TopicApi.TOPICS)) {
            if (topic.optInt("channel") == TopicApi.EXPERT_QUESTION
                    && topic.optLong("expert_id") == expert.optLong("user_id")) {
                questions.add(topic);
            }
        }
        Store.newestFirst(questions);
        TopicApi.Users users = new TopicApi.Users(store);
        JSONArray rows = new JSONArray();
        JSONArray page = request.pageOf(questions);
        for (int i = 0; i < page.length(); i++) {
            JSONObject topic = page.getJSONObject(i);
            JSONObject json = TopicApi.topicJson(store, topic, null);
            if (topic.optInt("hide_name") != 1) {
                users.add(topic.optString("user_id"));
            }
            List<JSONObject> answers = TopicApi.answers(store, topic);
            Collections.reverse(Store.newestFirst(answers));
            JSONArray replies = new JSONArray();
            for (JSONObject answer : answers) {
                replies.put(TopicApi.replyJson(store, answer, users));
            }
            json.put("replies", replies);
            rows.put(json);
        }
        JSONObject inner = new JSONObject();
        inner.put("rows", rows);
        JSONObject topics = new JSONObject();
        topics.put("users", users.toJson());
        topics.put("topics", inner);
        JSONObject data = new JSONObject();
        data.put("user_id", expert.optLong("user_id"));
        data.put("name", expert.optString("name"));
        data.put("head_image", expert.optString("head_image"));
        data.put("exp", expert.optInt("exp"));
        data.put("title", expert.optString("title"));
        data.put("description", expert.optString("description"));
        data.put("topics", topics);
        return data;
    }
}
