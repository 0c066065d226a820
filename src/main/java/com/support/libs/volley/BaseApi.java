/*
 * Sends form POST requests and multipart uploads through one shared Volley queue, and turns JSON
 * replies or network errors into callbacks. request and uploadFile each build a JsonPostRequest
 * subclass, give it a timeout policy with no retries, and add it to the queue from
 * getRequestQueue. That method also sets up the process-wide cookie store that reset clears.
 * Requests started from an Activity with showProgress share one ProgressDialog, counted by
 * progressRequests: each start adds one and each response or error removes one through
 * finishProgress, so the dialog stays up until the last of them ends.
 */
package com.support.libs.volley;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NoCache;
import com.support.libs.utils.BaseFileUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络接口封装（Volley）。
 * 参数以表单方式POST提交，服务器返回JSON：{"result":{"code":"0","message":""},"data":...}。
 * 回调在主线程中执行，成功回调带回本次请求提交的参数。
 */
public class BaseApi {
    /**
     * Timeouts in milliseconds for a single attempt. Both policies allow zero retries, so with
     * Volley's DefaultRetryPolicy the first timeout ends the request as a TimeoutError.
     */
    private static final int REQUEST_TIMEOUT_MS = 15000;
    private static final int UPLOAD_TIMEOUT_MS = 60000;
    private static final String CHARSET = "UTF-8";

    /**
     * Only read and written inside the synchronized getRequestQueue, which rebuilds it when the
     * application context changes.
     */
    private static RequestQueue requestQueue;
    /**
     * The application context the current queue was built for, compared by identity to decide
     * whether to rebuild.
     */
    private static Context queueContext;
    /* 会话Cookie，切换账号时清空 */
    private static CookieManager cookieManager;
    /**
     * One dialog shared by every request that asked for progress; showProgress replaces it when a
     * different Activity asks.
     */
    private static ProgressDialog progressDialog;
    /* 正在显示加载框的请求数 */
    private static int progressRequests;

    /**
     * Builds and starts a queue the first time, or when the caller's application context differs
     * from the last one. Falls back to the given context when getApplicationContext returns null.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // 一个Application一个请求队列
        if (requestQueue == null || queueContext != appContext) {
            // A queue built for an earlier context is stopped before it is replaced, so its
            // dispatcher threads stop working on it.
            if (requestQueue != null) {
                requestQueue.stop();
            }
            // Cookies go through the JVM default CookieHandler, which HttpURLConnection consults.
            // A CookieManager is installed only when no handler exists, and it accepts cookies
            // only from the host that was requested.
            CookieHandler handler = CookieHandler.getDefault();
            if (handler == null) {
                cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookieManager);
            } else if (handler instanceof CookieManager) {
                cookieManager = (CookieManager) handler;
            }
            queueContext = appContext;
            // 请求都不缓存（setShouldCache(false)），网络层见UrlConnectionNetwork
            requestQueue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * 请求接口
     * @param context 上下文，为Activity时可显示加载框
     * @param url 接口地址
     * @param params 请求参数
     * @param callback 回调，成功时带回本次请求的参数
     * @param showProgress 是否显示加载框
     */
    public static void request(Context context, String url, Map<String, String> params, final JsonCallback callback, boolean showProgress) {
        // 参数在提交时复制一份，调用方之后再修改原Map不影响本次请求
        final Map<String, String> requestParams = new LinkedHashMap<String, String>();
        // A null params map becomes an empty form.
        if (params != null) {
            requestParams.putAll(params);
        }
        // The dialog needs an Activity window, so a plain Context never shows it even when
        // showProgress is true.
        final boolean progress = showProgress && context instanceof Activity;
        if (progress) {
            // Counted before showing. showProgress keeps an already-showing dialog for the same
            // Activity, so two concurrent requests share one dialog and the counter reaches 2.
            progressRequests++;
            showProgress((Activity) context);
        }
        FormRequest request = new FormRequest(url, requestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs before the callback. A callback that starts another request with progress
                // counts up from the lowered value; for example 1 drops to 0, the dialog closes,
                // then the new request raises the counter to 1 and shows a new dialog.
                if (progress) {
                    finishProgress();
                }
                if (callback != null) {
                    // Passes the copied map, which still holds entries with null values even
                    // though FormRequest.getParams left them out of the submitted form.
                    callback.onSuccess(response, requestParams);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progress) {
                    finishProgress();
                }
                if (callback != null) {
                    // Only the readable text from getErrorMessage reaches the caller; the
                    // VolleyError itself is not passed on.
                    callback.onError(getErrorMessage(error));
                }
            }
        });
        // No retries and a backoff multiplier of 1, so each request gets a single attempt with
        // 15-second connect and read timeouts.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    /**
     * 上传文件（multipart表单，字段token、type、file）
     * @param context 上下文
     * @param url 上传接口地址
     * @param token 登录用户的token
     * @param type 文件类型
     * @param filePath 本地文件路径
     * @param callback 回调，成功时返回服务器上的文件地址
     */
    public static void uploadFile(Context context, String url, String token, String type, final String filePath, final UploadCallback callback) {
        // LinkedHashMap keeps token before type in the multipart body. A null value leaves that
        // part out entirely.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (token != null) {
            fields.put("token", token);
        }
        if (type != null) {
            fields.put("type", type);
        }
        // new File only wraps the path; a file that can't be read shows up later, when getBody
        // runs.
        MultipartRequest request = new MultipartRequest(url, fields, new File(filePath), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) {
                    return;
                }
                // Success needs result.code equal to "0" and a non-empty file URL; optString turns
                // a numeric 0 into "0" as well. Any other reply, including code 0 without a URL,
                // goes to onFailure.
                JSONObject result = response.optJSONObject("result");
                String code = result != null ? result.optString("code") : null;
                if ("0".equals(code)) {
                    Object data = response.opt("data");
                    // data may be an object carrying the address in its url field, or a bare value
                    // used as is: "data":"a.jpg" yields "a.jpg". A missing data field, JSON null,
                    // or an object without url gives "" and counts as a failure.
                    String fileUrl = data instanceof JSONObject ? ((JSONObject) data).optString("url")
                            : (data != null && data != JSONObject.NULL ? data.toString() : "");
                    if (!TextUtils.isEmpty(fileUrl)) {
                        callback.onSuccess(fileUrl, filePath);
                        return;
                    }
                }
                // Uses the server's message when present, otherwise the fixed upload-failed text.
                String message = result != null ? result.optString("message") : null;
                callback.onFailure(TextUtils.isEmpty(message) ? "上传失败" : message, filePath);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure(getErrorMessage(error), filePath);
                }
            }
        });
        // Uploads get 60 seconds per attempt, again with no retry, and never touch the progress
        // dialog or progressRequests.
        request.setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    /**
     * 显示加载框
     */
    public static void showProgress(Activity activity) {
        // A finishing Activity cannot host a new dialog window, so the call is ignored even though
        // request has already raised the counter.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog != null) {
            // Same Activity and still showing: keep the current dialog rather than stacking a
            // second one.
            if (progressDialog.getOwnerActivity() == activity && progressDialog.isShowing()) {
                return;
            }
            // A dialog owned by another Activity, or one no longer showing, is dropped before a
            // new one is created.
            dismissDialog();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage("正在加载...");
        // The back key still cancels it, since only outside touches are turned off; cancelling
        // does not change the counter.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * 关闭加载框
     */
    public static void dismissProgress() {
        // Zeroing the counter means requests still in flight later drive it below zero.
        // finishProgress then calls dismiss again, which does nothing once progressDialog is null.
        progressRequests = 0;
        dismissDialog();
    }

    /**
     * 切换账号时清空上一个账号的会话Cookie
     */
    public static void reset() {
        // Clears every stored cookie, so the next request goes out without the previous session.
        // Does nothing before the first queue is built, or when the default handler is not a
        // CookieManager.
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
    }

    private static void finishProgress() {
        // Example: two requests with progress leave the counter at 2. The first reply lowers it to
        // 1 and the dialog stays; the second lowers it to 0 and the dialog is dismissed.
        progressRequests--;
        if (progressRequests <= 0) {
            dismissProgress();
        }
    }

    private static void dismissDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // 所属的Activity已经销毁
            }
            // The reference is dropped even when dismiss failed, so the next showProgress builds a
            // fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * Checks run from the most specific type. A ServerError without a response, and any other
     * VolleyError, fall through to the generic text.
     */
    private static String getErrorMessage(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "网络连接超时，请稍后重试";
        }
        if (error instanceof NoConnectionError) {
            return "网络连接失败，请检查网络设置";
        }
        if (error instanceof ParseError) {
            return "数据解析失败";
        }
        // UrlConnectionNetwork throws ServerError with the full response for any non-2xx status;
        // for example, 500 gives "服务器错误(500)".
        if (error instanceof ServerError && error.networkResponse != null) {
            return "服务器错误(" + error.networkResponse.statusCode + ")";
        }
        return "网络请求失败";
    }

    /**
     * POST请求，响应体按JSON解析后交给listener
     */
    private abstract static class JsonPostRequest extends Request<JSONObject> {
        /**
         * Kept here because Volley's base Request stores only the error listener.
         */
        private final Response.Listener<JSONObject> listener;

        JsonPostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset from the Content-Type header, or UTF-8 when none is
                // given. The body must be a JSON object, so an array or plain text becomes a
                // ParseError, reported as a parse failure.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }

    /**
     * 表单POST请求，返回JSON
     */
    private static class FormRequest extends JsonPostRequest {
        private final Map<String, String> params;

        FormRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            this.params = params;
        }

        @Override
        protected Map<String, String> getParams() {
            // 值为null的参数不提交
            Map<String, String> form = new LinkedHashMap<String, String>();
            // Example: {a=1, b=null} submits only a=1. Volley's default getBody URL-encodes this
            // map using getParamsEncoding, which also sets the charset in the form Content-Type.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.put(entry.getKey(), entry.getValue());
                }
            }
            return form;
        }

        @Override
        protected String getParamsEncoding() {
            return CHARSET;
        }
    }

    /**
     * multipart/form-data 文件上传请求，返回JSON
     */
    private static class MultipartRequest extends JsonPostRequest {
        /**
         * Fixed per request instance at construction, so getBody and getBodyContentType always
         * agree.
         */
        private final String boundary = "----BaseApi" + System.currentTimeMillis();
        private final Map<String, String> fields;
        private final File file;

        MultipartRequest(String url, Map<String, String> fields, File file, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            this.fields = fields;
            this.file = file;
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        @Override
        public byte[] getBody() {
            // Builds the whole body in memory, file included, because UrlConnectionNetwork sends
            // it in fixed-length mode.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Each text field becomes its own part, with the value written raw after a blank
                // line.
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    write(out, "--" + boundary + "\r\n");
                    write(out, "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
                    write(out, field.getValue() + "\r\n");
                }
                // Guessed from the file name's extension: "photo.jpg" gives image/jpeg. An unknown
                // extension falls back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                write(out, "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    BaseFileUtils.copy(in, out);
                } finally {
                    in.close();
                }
                // The closing delimiter ends with two dashes, marking that no more parts follow.
                write(out, "\r\n--" + boundary + "--\r\n");
            } catch (IOException e) {
                // 文件无法读取：请求以错误结束，回调onFailure
                throw new IllegalStateException("无法读取文件 " + file, e);
            }
            return out.toByteArray();
        }

        /**
         * Every header line and value passes through here, so non-ASCII names, values and file
         * names are sent as UTF-8 bytes.
         */
        private static void write(ByteArrayOutputStream out, String text) throws IOException {
            out.write(text.getBytes(CHARSET));
        }
    }
}
