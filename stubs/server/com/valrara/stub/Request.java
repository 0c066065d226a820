// Part of the backend stand-in (see StubServer): one request with its parameters, read from the
// query string, a url-encoded or JSON body, or a multipart body (fields and files), and the token
// rules of the app's backend: the user token travels as the request parameter "token".
package com.valrara.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 一次请求：参数、上传的文件和登录用户。
 */
public final class Request {
    /** 上传的一个文件 */
    public static final class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    public final String scheme;
    public final String host;
    /** 路径，不含查询串 */
    public final String path;
    /** 接口前缀："mei"、"app"、"thin"，或 "/api/v1/..." 直接开头时为 "" */
    public final String prefix;
    /** "/api/v1/" 之后的部分，例如 "user/login.json"；不是接口时为 null */
    public final String tail;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
    /** 本次请求读写的数据 */
    public final Store store;

    Request(HttpExchange exchange, String scheme, Store store) throws IOException {
        this.store = store;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.scheme = scheme;
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        if (hostHeader == null) {
            hostHeader = "api.example";
        }
        int colon = hostHeader.indexOf(':');
        this.host = colon >= 0 ? hostHeader.substring(0, colon) : hostHeader;
        this.path = exchange.getRequestURI().getRawPath() == null ? "/"
                : URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        int api = path.indexOf("/api/v1/");
        if (api >= 0) {
            this.tail = path.substring(api + "/api/v1/".length());
            String head = path.substring(0, api);
            this.prefix = head.startsWith("/") ? head.substring(1) : head;
        } else {
            this.tail = null;
            this.prefix = null;
        }
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (type.startsWith("multipart/")) {
                parseMultipart(body, contentType);
            } else if (type.contains("json")) {
                parseJson(new String(body, StandardCharsets.UTF_8));
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /** 参数值，没有时为 null */
    public String param(String name) {
        return params.get(name);
    }

    /** 参数值，没有或为空时为 def */
    public String param(String name, String def) {
        String value = params.get(name);
        return value == null || value.trim().length() == 0 ? def : value.trim();
    }

    /** 必填参数，缺失或为空时拒绝 */
    public String required(String name) throws ApiException {
        String value = params.get(name);
        if (value == null || value.trim().length() == 0) {
            throw new ApiException(ApiException.BAD_PARAMS, "缺少参数" + name);
        }
        return value.trim();
    }

    /** 整数参数，没有或不是整数时为 def */
    public int intParam(String name, int def) {
        String value = params.get(name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** 参数里的 id，不是整数时拒绝 */
    public static long parseId(String id) throws ApiException {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(ApiException.BAD_PARAMS, "id 不正确: " + id);
        }
    }

    /** 分页：page 从 1 起 */
    public int page() {
        return Math.max(1, intParam("page", 1));
    }

    /** 分页：每页条数，默认 20 */
    public int size() {
        int size = intParam("size", 20);
        return size <= 0 ? 20 : Math.min(size, 200);
    }

    /** 按请求的 page、size 取 rows 的一页 */
    public JSONArray pageOf(List<JSONObject> rows) {
        return Store.page(rows, page(), size());
    }

    /**
     * 可选登录：带了有效 token 时为该用户，否则为 null（没带 token 或 token 已失效都算未登录）。
     */
    public JSONObject user() {
        return store.userOfToken(params.get("token"));
    }

    /**
     * 必须登录：token 缺失或无效时拒绝。
     */
    public JSONObject requireUser() throws ApiException {
        String token = params.get("token");
        if (token == null || token.length() == 0 || "null".equals(token)) {
            throw new ApiException(ApiException.NOT_LOGGED_IN, "请先登录");
        }
        JSONObject user = store.userOfToken(token);
        if (user == null) {
            throw new ApiException(ApiException.NOT_LOGGED_IN, "登录已失效，请重新登录");
        }
        return user;
    }

    /** 本请求所在的 scheme://host，用来拼本服务提供的文件地址 */
    public String origin() {
        return scheme + "://" + host;
    }

    private void parseForm(String form) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void parseJson(String text) {
        try {
            JSONObject object = new JSONObject(text);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                params.put(key, value == JSONObject.NULL ? null : String.valueOf(value));
            }
        } catch (Exception e) {
            // 不是 JSON 对象时按表单读
            try {
                parseForm(text);
            } catch (IOException ignored) {
            }
        }
    }

    private void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // 跳过分隔行的 CRLF
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // 内容后的 CRLF
            if (contentEnd < contentStart) {
                contentEnd = contentStart;
            }
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Upload(fileName, partType, content));
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String line, String key) {
        for (String part : line.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
