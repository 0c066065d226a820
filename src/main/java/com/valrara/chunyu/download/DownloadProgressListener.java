package com.valrara.chunyu.download;

/**
 * 下载进度监听
 */
public interface DownloadProgressListener {

    /**
     * 每写入一段数据回调一次（在下载线程中）
     *
     * @param url      下载地址
     * @param progress 已下载的字节数
     * @param size     文件总字节数，未知时为 -1
     * @param tag      任务的tag
     */
    void onProgressChanged(String url, long progress, long size, Object tag);
}
