// Part of the backend stand-in (see StubServer): the subject endpoints - the subject list from the
// seed's "subjects" table, and one subject's items: each subject names its targets ({type,
// target_id}: type 1 an article of "articles", any other type a video of "videos", whose comments
// are in "video_comments"), answered with the article's or video's current counts.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题接口。
 */
public final class SubjectApi implements ApiGroup {
    static final String SUBJECTS = "subjects";
    static final String VIDEOS = "videos";

    @Override
    public void register(StubServer server) {
        server.route("subject/subject_list", request -> subjectList(request));
        server.route("subject/subject_detail", request -> subjectDetail(request));
    }

    /** 专题列表：data 为数组，新的在前 */
    private Object subjectList(Request request) throws Exception {
        Store store = request.store;
        List<JSONObject> subjects = new ArrayList<JSONObject>(store.table(SUBJECTS));
        Store.newestFirst(subjects);
        JSONArray page = request.pageOf(subjects);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject subject = page.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("id", subject.optLong("id"));
            json.put("title", subject.optString("title"));
            json.put("url", subject.optString("url"));
            json.put("exp", subject.optString("exp"));
            json.put("created_at", subject.optLong("created_at"));
            rows.put(json);
        }
        return rows;
    }

    /**
     * 专题内容：data.rows，按专题里的顺序。文章（type 1）：path 为文章页，url 为配图；视频：path 为
     * 视频地址，url 为封面。带了有效 token 时 is_like 为本人是否赞过该文章或视频。
     */
    private Object subjectDetail(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.user();
        JSONObject subject = store.find(SUBJECTS, Request.parseId(request.required("subject_id")));
        if (subject == null) {
            throw new ApiException(TopicApi.NOT_FOUND, "该专题不存在");
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray targets = subject.optJSONArray("targets");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            int type = target.optInt("type");
            long id = target.optLong("target_id");
            JSONObject json = new JSONObject();
            json.put("target_id", id);
            json.put("type", type);
            if (type == 1) {
                JSONObject article = store.find(ArticleApi.ARTICLES, id);
                if (article == null) {
                    continue;
                }
                json.put("title", article.optString("title"));
                json.put("content_text", article.optString("content_text"));
                json.put("path", article.optString("url"));
                json.put("url", article.optString("icon_url"));
                json.put("view_num", article.optInt("view_count"));
                json.put("reply_num", article.optInt("reply_num"));
                json.put("like_num", article.optInt("like_count"));
                json.put("is_like", ArticleApi.isLiked(article, user));
                json.put("created_at", article.optLong("created_at"));
            } else {
                JSONObject video = store.find(VIDEOS, id);
                if (video == null || video.optInt("deleted") == 1) {
                    continue;
                }
                int comments = 0;
                for (JSONObject comment : store.table("video_comments")) {
                    if (comment.optLong("video_id") == id) {
                        comments++;
                    }
                }
                json.put("title", video.optString("title"));
                json.put("content_text", video.optString("description"));
                json.put("path", video.optString("url"));
                json.put("url", video.optString("icon_url"));
                json.put("view_num", video.optInt("view_size"));
                json.put("reply_num", comments);
                json.put("like_num", video.optInt("like_size"));
                json.put("is_like", VideoApi.isLiked(video, user));
                json.put("created_at", video.optLong("created_at"));
            }
            items.add(json);
        }
        JSONObject data = new JSONObject();
        data.put("rows", request.pageOf(items));
        return data;
    }
}
