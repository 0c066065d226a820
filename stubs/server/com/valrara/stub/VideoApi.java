// Part of the backend stand-in (see StubServer): the video endpoints on https://service.example/api/v1/
// - the video list, one video with its comments (each first page counts a view; a deleted video
// answers code 9), likes (a guest may like but not unlike; a signed-in user likes once) and
// comments (signed-in users only).
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频接口。视频来自种子的 videos（deleted 为 1 的已删除），评论存在 video_comments。
 */
public final class VideoApi implements ApiGroup {
    /** 视频已删除或不存在 */
    static final String VIDEO_DELETED = "9";

    @Override
    public void register(StubServer server) {
        server.route("video/list_video", request -> listVideo(request));
        server.route("video/query_video", request -> queryVideo(request));
        server.route("video/like_video", request -> likeVideo(request));
        server.route("video/comment_video", request -> commentVideo(request));
    }

    /** 视频列表：推荐的在前，其余按发布时间从新到旧 */
    private Object listVideo(Request request) throws JSONException {
        List<JSONObject> videos = new ArrayList<JSONObject>();
        for (JSONObject video : request.store.table("videos")) {
            if (video.optInt("deleted") != 1) {
                videos.add(video);
            }
        }
        Store.descending(videos, "recommend", "created_at");
        JSONArray page = request.pageOf(videos);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject video = page.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("id", video.optLong("id"));
            row.put("category_id", video.optLong("category_id"));
            row.put("title", video.optString("title"));
            row.put("url", video.optString("url"));
            row.put("video_length", video.optInt("video_length"));
            row.put("icon_url", video.optString("icon_url"));
            row.put("original", video.optInt("original"));
            row.put("view_size", video.optInt("view_size"));
            row.put("like_size", video.optInt("like_size"));
            row.put("created_at", video.optLong("created_at"));
            row.put("recommend", video.optInt("recommend"));
            rows.put(row);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    /** 一个视频和它的评论（新的在前）；第一页算一次观看 */
    private Object queryVideo(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject video = video(request);
        JSONObject me = request.user();
        int page = request.page();
        if (page == 1) {
            video.put("view_size", video.optInt("view_size") + 1);
        }
        JSONObject videoJson = new JSONObject();
        videoJson.put("id", video.optLong("id"));
        videoJson.put("title", video.optString("title"));
        videoJson.put("url", video.optString("url"));
        videoJson.put("view_size", video.optInt("view_size"));
        videoJson.put("like_size", video.optInt("like_size"));
        videoJson.put("icon_url", video.optString("icon_url"));
        videoJson.put("created_at", video.optLong("created_at"));
        videoJson.put("is_like", isLiked(video, me));

        List<JSONObject> comments = new ArrayList<JSONObject>();
        for (JSONObject comment : store.table("video_comments")) {
            if (comment.optLong("video_id") == video.optLong("id")) {
                comments.add(comment);
            }
        }
        Store.descending(comments, "floor");
        JSONArray rows = new JSONArray();
        JSONArray pageRows = request.pageOf(comments);
        for (int i = 0; i < pageRows.length(); i++) {
            JSONObject comment = pageRows.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("id", comment.optLong("id"));
            JSONObject author = store.user(comment.optString("user_id"));
            JSONObject user = new JSONObject();
            user.put("id", comment.optLong("user_id"));
            if (author != null) {
                String nickname = author.optString("nickname");
                user.put("nickname", nickname.length() > 0 ? nickname : author.optString("name"));
                user.put("head_image", author.optString("head_image"));
            }
            row.put("user", user);
            row.put("video_id", comment.optLong("video_id"));
            row.put("floor", comment.optInt("floor"));
            row.put("created_at", comment.optLong("created_at"));
            row.put("content", comment.optString("content"));
            rows.put(row);
        }
        JSONObject reply = new JSONObject();
        reply.put("rows", rows);
        JSONObject data = new JSONObject();
        data.put("video", videoJson);
        data.put("reply", reply);
        return data;
    }

    /**
     * state "1" 点赞，"0" 取消。登录用户每人一次；游客只能点赞（由客户端记住，服务端只计数），
     * 不能取消。
     */
    private Object likeVideo(Request request) throws ApiException, JSONException {
        JSONObject video = video(request);
        boolean like = !"0".equals(request.param("state", "1"));
        String token = request.param("token");
        if (token == null || token.length() == 0) {
            if (!like) {
                throw new ApiException(ApiException.NOT_LOGGED_IN, "请先登录");
            }
            video.put("like_size", video.optInt("like_size") + 1);
            return null;
        }
        JSONObject me = request.requireUser();
        LiveApi.setLiked(video, "like_size", me.optString("id"), like);
        return null;
    }

    /** 评论：需要登录，content 为 {"text"} 的 JSON 字符串 */
    private Object commentVideo(Request request) throws ApiException, JSONException {
        Store store = request.store;
        JSONObject me = request.requireUser();
        JSONObject video = video(request);
        String content = request.required("content");
        String text;
        try {
            text = new JSONObject(content).optString("text").trim();
        } catch (JSONException e) {
            text = content.trim();
        }
        if (text.length() == 0) {
            throw new ApiException(ApiException.BAD_PARAMS, "评论内容不能为空");
        }
        if (text.length() > 500) {
            throw new ApiException(ApiException.BAD_PARAMS, "评论不能超过500字");
        }
        int floor = 0;
        for (JSONObject comment : store.table("video_comments")) {
            if (comment.optLong("video_id") == video.optLong("id")) {
                floor = Math.max(floor, comment.optInt("floor"));
            }
        }
        JSONObject textJson = new JSONObject();
        textJson.put("text", text);
        JSONObject comment = new JSONObject();
        comment.put("id", store.nextId("video_comments"));
        comment.put("video_id", video.optLong("id"));
        comment.put("user_id", me.optLong("id"));
        comment.put("floor", floor + 1);
        comment.put("content", textJson.toString());
        comment.put("created_at", store.now());
        store.table("video_comments").add(comment);
        return null;
    }

    /** 本人（可为 null）是否赞过这个视频：1 是，0 否 */
    static int isLiked(JSONObject video, JSONObject user) {
        return user != null && LiveApi.contains(video.optJSONArray("liked_by"), user.optString("id")) ? 1 : 0;
    }

    /** 请求里 video_id 指的视频；不存在或已删除时以 code 9 拒绝 */
    private static JSONObject video(Request request) throws ApiException {
        String id = request.required("video_id");
        JSONObject video = id.matches("\\d{1,18}") ? request.store.find("videos", Long.parseLong(id)) : null;
        if (video == null || video.optInt("deleted") == 1) {
            throw new ApiException(VIDEO_DELETED, "视频已删除");
        }
        return video;
    }
}
