/*
 * Sends each Volley request over HttpURLConnection and returns the status, body and headers as a
 * NetworkResponse. The loop repeats only after a socket timeout. It first asks the request's retry
 * policy, which either throws TimeoutError or lets the next pass run with the timeout the policy
 * now reports. Any other I/O failure ends the request as NoConnectionError. A non-2xx status ends
 * it as ServerError carrying the whole response.
 */
package com.support.libs.volley;

import android.os.SystemClock;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.support.libs.utils.BaseFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基于HttpURLConnection的Volley网络层。
 * Volley自带的BasicNetwork/HurlStack引用了旧版Apache HttpClient，新系统上已不存在，这里直接实现。
 */
class UrlConnectionNetwork implements Network {

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        long start = SystemClock.elapsedRealtime();
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                // Read on every pass, so a retry policy that lengthens the timeout takes effect on
                // the next attempt.
                int timeout = request.getTimeoutMs();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setRequestMethod(getMethodName(request.getMethod()));
                // Request headers are set before the body's Content-Type, so the type set below
                // overwrites a same-named header.
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Called on every attempt, so MultipartRequest reads its file again after a retry.
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    // Fixed-length mode sends Content-Length from body.length and streams the
                    // bytes without buffering them again.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }

                int statusCode = connection.getResponseCode();
                // getResponseCode returns -1 when the reply is not valid HTTP; that case is
                // treated as a connection failure.
                if (statusCode == -1) {
                    throw new IOException("无效的HTTP响应");
                }
                // Statuses of 400 and above carry their body on the error stream. That stream may
                // be null, which gives an empty body.
                InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] data = in != null ? readAll(in) : new byte[0];
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // The status line is reported under a null key and is skipped. A header sent
                    // more than once becomes one Header per value.
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headers.add(new Header(field.getKey(), value));
                        }
                    }
                }
                // 304 is flagged as not modified. The last argument is the time in milliseconds
                // since the first attempt began.
                NetworkResponse response = new NetworkResponse(statusCode, data,
                        statusCode == HttpURLConnection.HTTP_NOT_MODIFIED,
                        SystemClock.elapsedRealtime() - start, headers);
                // Example: a 500 reply still has its body read, then is thrown so BaseApi's error
                // listener can see its status.
                if (statusCode < 200 || statusCode > 299) {
                    throw new ServerError(response);
                }
                return response;
            } catch (SocketTimeoutException e) {
                // 超时按请求的重试策略重试，次数用完时抛出TimeoutError
                request.getRetryPolicy().retry(new TimeoutError());
            } catch (IOException e) {
                // Any other I/O error, such as an unreachable host or an invalid status, ends the
                // request at once without consulting the retry policy.
                throw new NoConnectionError(e);
            } finally {
                // Runs on every exit, including the pass that loops back after a timeout, so each
                // attempt releases its connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Any method code not listed, POST included, is sent as POST.
     */
    private static String getMethodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            default:
                return "POST";
        }
    }

    /**
     * Closes the stream even when copying fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BaseFileUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
