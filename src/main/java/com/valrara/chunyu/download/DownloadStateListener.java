package com.valrara.chunyu.download;

/**
 * 下载任务的状态监听
 */
public interface DownloadStateListener {

    /**
     * 任务事件，在下载线程或调用线程中回调：
     * 2 下载失败，请求取消任务；3 状态改变（开始下载）；4 已取消；5 下载完成，文件已保存
     *
     * @param url   下载地址
     * @param event 事件
     * @param arg   附加信息（失败原因），可为空
     */
    void onTaskEvent(String url, int event, Object arg);
}
