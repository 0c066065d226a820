// Part of the backend stand-in (see StubServer): the system endpoints - global config by key,
// the release version check and the crash-log upload.
package com.valrara.stub;

import org.json.JSONObject;

/**
 * 系统接口。
 */
public final class SystemApi implements ApiGroup {

    @Override
    public void register(StubServer server) {
        server.route("system/query_global_config", request -> globalConfig(request));
        server.route("system/get_release_version", request -> releaseVersion(request));
        server.route("system/add_error_msg.json", request -> addErrorMessage(request));
    }

    /**
     * 测试发布一个新版本（安装包由本服务在 url 的路径上提供）。
     */
    public static void publishRelease(String version, String url, String description, int forceUpgrade)
            throws Exception {
        Store store = StubServer.store();
        synchronized (store) {
            JSONObject release = new JSONObject();
            release.put("platform", "2");
            release.put("version", version);
            release.put("url", url);
            release.put("description", description);
            release.put("force_upgrade", forceUpgrade);
            store.releases.add(release);
            store.makeServedFiles(release);
        }
    }

    /**
     * 按 key 取配置：value（对象或数组以 JSON 字符串给出）、updated_at、expired_at。
     */
    private Object globalConfig(Request request) throws Exception {
        String key = request.required("key");
        JSONObject entry = request.store.config.get(key);
        if (entry == null) {
            throw new ApiException(ApiException.BAD_PARAMS, "配置不存在");
        }
        Object value = entry.opt("value");
        JSONObject data = new JSONObject();
        data.put("key", key);
        data.put("value", value == null ? "" : value.toString());
        data.put("updated_at", entry.optLong("updated_at"));
        if (entry.has("expired_at")) {
            data.put("expired_at", entry.optLong("expired_at"));
        }
        return data;
    }

    /**
     * 该平台比请求的版本新的最新发布；没有更新时 data 为 null。
     */
    private Object releaseVersion(Request request) throws Exception {
        String platform = request.param("platform", "2");
        String version = request.param("version", "0");
        JSONObject newest = null;
        for (JSONObject release : request.store.releases) {
            if (!platform.equals(release.optString("platform", "2"))) {
                continue;
            }
            String releaseVersion = release.optString("version");
            if (compareVersions(releaseVersion, version) > 0
                    && (newest == null || compareVersions(releaseVersion, newest.optString("version")) > 0)) {
                newest = release;
            }
        }
        if (newest == null) {
            return JSONObject.NULL;
        }
        JSONObject data = new JSONObject();
        data.put("version", newest.optString("version"));
        data.put("url", newest.optString("url"));
        data.put("description", newest.optString("description"));
        data.put("force_upgrade", newest.optInt("force_upgrade"));
        return data;
    }

    /** 按数字逐段比较版本号，"1.10.0" 比 "1.7.2" 新 */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 记下一条错误日志 */
    private Object addErrorMessage(Request request) throws Exception {
        Store store = request.store;
        JSONObject report = new JSONObject();
        report.put("id", store.nextId("error_reports"));
        report.put("ids", request.param("ids", ""));
        report.put("app_name", request.param("app_name", ""));
        report.put("device_type", request.param("device_type", ""));
        report.put("error_msg", request.required("error_msg"));
        report.put("created_at", store.now());
        store.errorReports.add(report);
        return null;
    }
}
