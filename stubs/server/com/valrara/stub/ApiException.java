// Part of the backend stand-in (see StubServer): a refused request, answered with result.code and
// result.message in the envelope.
package com.valrara.stub;

/**
 * 接口拒绝请求：result.code 不为 "0"，result.message 为原因。
 */
public class ApiException extends Exception {
    /** 参数缺失或不合法 */
    public static final String BAD_PARAMS = "1";
    /** 未登录或 token 已失效 */
    public static final String NOT_LOGGED_IN = "2";

    public final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }
}
