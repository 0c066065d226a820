package com.support.libs.volley.callback;

import java.util.Map;

import org.json.JSONObject;

/**
 * 接口请求回调，在主线程中调用
 */
public interface JsonCallback {

    /**
     * 请求成功，服务器返回了JSON数据
     * @param json 服务器返回的JSON
     * @param params 本次请求提交的参数
     */
    void onSuccess(JSONObject json, Map<String, String> params);

    /**
     * 请求失败（网络错误、超时、数据无法解析）
     * @param message 错误提示
     */
    void onError(String message);
}
