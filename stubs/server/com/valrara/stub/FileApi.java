// Part of the backend stand-in (see StubServer): file/upload keeps the uploaded bytes in the
// store and answers the address this server serves them back at (loaded later by Glide, the
// media player, or sent back in other requests).
package com.valrara.stub;

import org.json.JSONObject;

import java.util.Locale;

/**
 * 上传接口。type "1" 为图片，"3" 为语音。
 */
public final class FileApi implements ApiGroup {

    @Override
    public void register(StubServer server) {
        server.route("file/upload", request -> upload(request));
    }

    /** 存下请求里的第一个文件，回答 {url, path, id, type} */
    private Object upload(Request request) throws Exception {
        Store store = request.store;
        JSONObject user = request.requireUser();
        if (request.files.isEmpty()) {
            throw new ApiException(ApiException.BAD_PARAMS, "没有收到文件");
        }
        Request.Upload upload = request.files.values().iterator().next();
        if (upload.bytes.length == 0) {
            throw new ApiException(ApiException.BAD_PARAMS, "文件是空的");
        }
        String type = request.param("type", "1");
        long id = store.nextId("uploads");
        String path = "/uploads/" + user.optString("id") + "/" + id + extension(upload, type);
        String contentType = upload.contentType != null && !upload.contentType.startsWith("application/octet-stream")
                ? upload.contentType : Store.contentType(path);
        store.putFile(path, contentType, upload.bytes);
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("type", type);
        data.put("path", path);
        data.put("url", request.origin() + path);
        return data;
    }

    private static String extension(Request.Upload upload, String type) {
        String name = upload.fileName == null ? "" : upload.fileName;
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1 && name.length() - dot <= 6) {
            return name.substring(dot).toLowerCase(Locale.ROOT);
        }
        return "3".equals(type) ? ".amr" : ".jpg";
    }
}
