// Part of the backend stand-in (see StubServer): one endpoint. It computes the "data" of the
// envelope from the store and the request, or throws ApiException to refuse.
package com.valrara.stub;

/**
 * 一个接口。返回值为 envelope 的 data：null 表示不带 data，JSONObject.NULL 表示 "data":null。
 */
public interface Endpoint {
    Object answer(Request request) throws Exception;
}
