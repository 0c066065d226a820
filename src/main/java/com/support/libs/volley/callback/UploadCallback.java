package com.support.libs.volley.callback;

/**
 * 文件上传回调，在主线程中调用
 */
public interface UploadCallback {

    /**
     * 上传成功
     * @param url 服务器返回的文件地址
     * @param filePath 上传的本地文件路径
     */
    void onSuccess(String url, String filePath);

    /**
     * 上传失败
     * @param message 错误提示
     * @param filePath 上传的本地文件路径
     */
    void onFailure(String message, String filePath);
}
