/*
 * Sends two activity requests through the inherited request helper, adding the signed-in user's
 * token only when one exists, and checks whether a JSON reply's result code is "0". The check
 * depends on the shared app instance and returns false whenever that instance is null.
 */
package com.valrara.chunyu;

import android.content.Context;
import android.text.TextUtils;

import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.BaseApi;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityApi extends BaseApi {

    /**
     * Returns true only for a non-null response whose "result" object has code "0"; a missing code
     * reads as "" and fails, e.g. {"result":{"code":"1"}} gives false.
     */
    public static boolean isSuccess(JSONObject response) {
        boolean isSuccess = false;
        if (ChunyuApp.instance != null) {
            JSONObject result = response.optJSONObject("result");
            if (result == null) {
                return isSuccess;
            }
            if ("0".equalsIgnoreCase(result.optString("code"))) {
                isSuccess = true;
            } else if (AppConfig.tracingEnabled) {
                String message = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, message);
            }
        }
        return isSuccess;
    }

    /**
     * 获取新年活动详情
     */
    public static void getNewYearEvent(Context ctx, JsonCallback cb) {
        Map<String, String> params = new HashMap<String, String>();
        // 登录用户的token
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            params.put("token", AccountManager.getToken());
        }
        request(ctx, "https://api.example/mei/api/v1/new_year/get_event", params, cb, false);
    }

    /**
     * 请求活动答题 user_amount 接口
     */
    public static void getUserAmount(Context ctx, JsonCallback cb) {
        Map<String, String> params = new HashMap<String, String>();
        // 登录用户的token
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            params.put("token", AccountManager.getToken());
        }
        request(ctx, "https://api.example/mei/api/v1/activity_answer/user_amount", params, cb, false);
    }
}
