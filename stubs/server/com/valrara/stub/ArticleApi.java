// Part of the backend stand-in (see StubServer): the article endpoints - the hot-article list from
// the seed's "articles" table, one article's counts, likes kept per user, and comments (kept in
// "article_replies"; each one raises the article's reply_num). An article's view count grows once
// per signed-in reader who opens it.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 热帖（文章）接口。
 */
public final class ArticleApi implements ApiGroup {
    static final String ARTICLES = "articles";
    static final String REPLIES = "article_replies";

    @Override
    public void register(StubServer server) {
        server.route("article/list_article", request -> listArticle(request));
        server.route("article/query_article", request -> queryArticle(request));
        server.route("article/like_article", request -> likeArticle(request));
        server.route("article/reply_article", request -> replyArticle(request));
    }

    static JSONObject articleOf(Store store, String id) throws ApiException {
        JSONObject article = store.find(ARTICLES, Request.parseId(id));
        if (article == null) {
            throw new ApiException(TopicApi.NOT_FOUND, "该文章不存在或已删除");
        }
        return article;
    }

    /** 该用户赞过这篇文章时为 1，否则（含未登录）为 0 */
    static int isLiked(JSONObject article, JSONObject user) {
        JSONObject likers = article.optJSONObject("_likers");
        return user != null && likers != null && likers.has(user.optString("id")) ? 1 : 0;
    }

    /** 文章列表：data.rows，新的在前 */
    private Object listArticle(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.user();
        List<JSONObject> articles = new ArrayList<JSONObject>(store.table(ARTICLES));
        Store.newestFirst(articles);
        JSONArray page = request.pageOf(articles);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject article = page.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("id", article.optLong("id"));
            json.put("title", article.optString("title"));
            json.put("content_text", article.optString("content_text"));
            json.put("url", article.optString("url"));
            json.put("icon_url", article.optString("icon_url"));
            json.put("view_count", article.optInt("view_count"));
            json.put("reply_num", article.optInt("reply_num"));
            json.put("like_count", article.optInt("like_count"));
            json.put("is_like", isLiked(article, user));
            json.put("created_at", article.optLong("created_at"));
            json.put("category_id", article.optInt("category_id"));
            rows.put(json);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 一篇文章的计数：data.article{view_count, like_count, is_like, reply_num}；登录读者第一次打开时浏览数加一 */
    private Object queryArticle(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject article = articleOf(store, request.required("article_id"));
        JSONObject readers = article.optJSONObject("_readers");
        if (readers == null) {
            readers = new JSONObject();
            article.put("_readers", readers);
        }
        if (!readers.has(user.optString("id"))) {
            readers.put(user.optString("id"), store.now());
            article.put("view_count", article.optInt("view_count") + 1);
        }
        JSONObject json = new JSONObject();
        json.put("id", article.optLong("id"));
        json.put("title", article.optString("title"));
        json.put("url", article.optString("url"));
        json.put("view_count", article.optInt("view_count"));
        json.put("like_count", article.optInt("like_count"));
        json.put("reply_num", article.optInt("reply_num"));
        json.put("is_like", isLiked(article, user));
        JSONObject data = new JSONObject();
        data.put("article", json);
        return data;
    }

    /** 点赞（state "1"）或取消（"0"），每人一次；计数由服务端算 */
    private Object likeArticle(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject article = articleOf(store, request.required("id"));
        String state = request.required("state");
        JSONObject likers = article.optJSONObject("_likers");
        if (likers == null) {
            likers = new JSONObject();
            article.put("_likers", likers);
        }
        TopicApi.like(article, likers, "like_count", user.optString("id"), state);
        return null;
    }

    /** 评论文章：content={"text":…}（5 到 500 字）；文章的 reply_num 加一 */
    private Object replyArticle(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject article = articleOf(store, request.required("article_id"));
        JSONObject content = TopicApi.contentParam(request);
        int length = content.optString("text").trim().length();
        if (length < 5 || length > 500) {
            throw new ApiException(ApiException.BAD_PARAMS, "评论内容需在5到500字之间");
        }
        JSONObject reply = new JSONObject();
        reply.put("id", store.nextId(REPLIES));
        reply.put("article_id", article.optLong("id"));
        reply.put("user_id", user.optLong("id"));
        reply.put("content", content.toString());
        reply.put("created_at", store.now());
        store.table(REPLIES).add(reply);
        article.put("reply_num", article.optInt("reply_num") + 1);
        return null;
    }
}
