/*
 * Runs APK downloads in the background, one DownloadTask per URL held in a static map, each with
 * an ongoing progress notification. A "start" action in onStartCommand creates and starts a task
 * and records its target path and a downloading state in preferences. Any other action pauses the
 * task and posts a cancel event. Task callbacks come in through onTaskEvent and onProgressChanged,
 * which post messages so that notification updates and cleanup run in handleMessage. Each finished
 * or cancelled task leaves the map, and the service stops itself once the map is empty; a
 * completed-with-content event also opens the install screen.
 */
package com.valrara.chunyu.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.support.libs.config.StoragePaths;
import com.support.libs.utils.LogUtil;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.ToastUtils;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.download.DownloadStateListener;
import com.valrara.chunyu.download.DownloadProgressListener;
import com.valrara.chunyu.download.DownloadTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：下载版本的服务
 */
public class VersionDownService extends Service implements DownloadStateListener, DownloadProgressListener {

    /**
     * Keyed by download URL; public and static, and replaced with a new empty map in each
     * onCreate. Entries are removed only in handleMessage.
     */
    public static Map<String, DownloadTask> downloadTasks;

    /**
     * Only logs the new connectivity state, and only when debug logging is enabled.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(context);
            if(StoragePaths.debugEnabled)
                LogUtil.log("dev", "网络状态发生改变：" + isConnected);
        }
    };

    /**
     * Per-download notification state, stored as the task's tag. lastUpdateTime throttles
     * refreshes, progress holds the percentage to display, and refreshes are posted only while
     * finished is false.
     */
    class NotificationTask {
        long lastUpdateTime;
        Notification notification;
        int notificationId;
        boolean finished;
        int progress;
        String title = "";
        String description = "";
    }

    private NotificationManager notificationManager;
    /**
     * Looked up once and then cached.
     */
    public NotificationManager getNotificationManager(){
        if(notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return notificationManager;
    }

    /**
     * Builds an ongoing notification from the custom download layout, titled with the app name
     * followed by content, and posts it under notificationId. Tapping it opens intent; request
     * code 1 with FLAG_UPDATE_CURRENT makes a later call replace the extras of the pending intent.
     * Returns null if building or posting throws, so a task can end up with a null tag.
     */
    public NotificationTask showDownloadNotification(Context context, String title, String content, Intent intent, int notificationId){
        NotificationTask nt = null;
        try {
            nt = new NotificationTask();
            long when = System.currentTimeMillis();
            nt.notification = new Notification(R.mipmap.ic_launcher, title, when);
            nt.notificationId = notificationId;

            // An ongoing notification can't be swiped away while the download runs.
            nt.notification.flags = Notification.FLAG_ONGOING_EVENT;
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
            contentView.setTextViewText(R.id.download_title, getString(R.string.app_name) + content);
            nt.notification.contentView = contentView;

            PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            nt.notification.contentIntent = contentIntent;
            getNotificationManager().notify(notificationId, nt.notification);
        } catch (Exception e) {
            e.printStackTrace();
            nt = null;
        }
        return nt;
    }

    /**
     * onTaskEvent forwards the listener's event number as the message's what, so these values must
     * match the numbers the download code reports.
     */
    public static final int EVENT_COMPLETED = 6;
    public static final int EVENT_CANCELD = 4;
    public static final int EVENT_STATE_CHANGED = 3;

    public static final int EVENT_COMPLETED_WITH_CONTENT = 5;
    /**
     * Created on the service's main thread, so download callbacks are funnelled here and
     * notification and map changes happen on one thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                DownloadTask task = (DownloadTask) message.obj;
                if (task == null)
                    return;
                // The tag is null when the notification could not be built.
                NotificationTask nt = (NotificationTask) task.getTag();
                switch (message.what) {
                    // Download complete: removes the notification, opens the install screen with
                    // action 3, and records the completed state that showUpdateDialog checks
                    // before offering to install.
                    case EVENT_COMPLETED_WITH_CONTENT:
                        if (nt != null) {
                            getNotificationManager().cancel(nt.notificationId);
                            Intent intent = new Intent(VersionDownService.this, VersionDownloadActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("action", 3);
                            startActivity(intent);
                            PrefsUtil.putInt2(VersionDownService.this, VersionDownloadActivity.DOWNLOAD_APK_STATE,
                                    VersionDownloadActivity.STATE_COMPLETED);
                        }
                        // The map key is the URL, so values().remove drops the entry holding this
                        // task; the service stops once no task is left.
                        downloadTasks.values().remove(task);
                        if (downloadTasks.size() == 0) {
                            stopSelf();
                        }
                        break;
                    case EVENT_CANCELD:
                        if (nt != null)
                            getNotificationManager().cancel(nt.notificationId);
                        downloadTasks.values().remove(task);
                        if (downloadTasks.size() == 0) {
                            stopSelf();
                        }
                        break;
                    case EVENT_COMPLETED:
                        if (nt != null) {
                            getNotificationManager().cancel(nt.notificationId);
                        }

                        downloadTasks.values().remove(task);
                        if (downloadTasks.size() == 0) {
                            stopSelf();
                        }
                        break;
                    case EVENT_STATE_CHANGED:
                        if (nt != null) {
                            // At 100 the texts and bar are left as they are, but the notification
                            // is still re-posted.
                            if (nt.progress < 100) {
                                RemoteViews contentView = nt.notification.contentView;
                                contentView.setTextViewText(R.id.download_rate, nt.progress + "%");
                                contentView.setProgressBar(R.id.download_progress, 100, nt.progress, false);
                            }
                            // Re-posting under the same id updates the existing notification
                            // instead of adding another.
                            getNotificationManager().notify(nt.notificationId, nt.notification);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new empty map for each service instance; tasks from an earlier instance are not
        // carried over.
        downloadTasks = new HashMap<String, DownloadTask>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // Defaults to id 0 when the extra is missing; the download activity always sends
                // 10.
                int notificationId = intent.getIntExtra("notificationId", 0);
                String action = intent.getStringExtra("action");
                // An intent without an action stops the service only when no task is in the map.
                if (TextUtils.isEmpty(action)) {
                    if (downloadTasks.size() == 0)
                        stopSelf();
                } else {
                    String url = intent.getStringExtra("url");
                    String name = intent.getStringExtra("name");
                    if (action.equals("start")) {
                        // A task for this URL in any state other than downloading is replaced by a
                        // new one.
                        DownloadTask task = downloadTasks.get(url);
                        // this url is already being downloaded
                        if (task != null && task.getState() == DownloadTask.STATE_DOWNLOADING) {
                            ToastUtils.showMessage(ChunyuApp.instance, "正在下载");
                            return super.onStartCommand(intent, flags, startId);
                        }
                        // The target path is the download directory plus the name extra, the same
                        // path stored below as PREF_APK_URL for installApk to find.
                        task = new DownloadTask(ChunyuApp.instance, url, StoragePaths.downloadDir + name,
                                1, 0, this);
                        task.setListener(this);
                        Intent downloadIntent = new Intent(this, VersionDownloadActivity.class);
                        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        downloadIntent.putExtra("url", url);
                        // Tapping the notification opens the download activity with action 2,
                        // which asks whether to cancel this URL.
                        downloadIntent.putExtra("action", 2);
                        NotificationTask nt = showDownloadNotification(this, "开始下载", name, downloadIntent, notificationId);
                        downloadTasks.put(url, task);
                        // The tag is set before start, so the first progress callbacks already
                        // find the notification.
                        task.setTag(nt);
                        task.start();

                        // showUpdateDialog later compares this path and this state to decide
                        // whether the APK is ready to install.
                        PrefsUtil.putString2(this, VersionDownloadActivity.PREF_APK_URL, StoragePaths.downloadDir + name);
                        PrefsUtil.putInt2(this, VersionDownloadActivity.DOWNLOAD_APK_STATE,
                                VersionDownloadActivity.STATE_DOWNLOADING);
                    } else {
                        // Any action other than "start" pauses the task, and the posted cancel
                        // event removes its notification and map entry.
                        DownloadTask task = downloadTasks.get(url);
                        if (task != null) {
                            task.pause();
                        }
                        onTaskEvent(url, EVENT_CANCELD, null);
                    }
                }
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskEvent(String url, int event, Object arg) {
        // Events for URLs no longer in the map are dropped.
        DownloadTask task = downloadTasks.get(url);
        if (task != null) {
            // Event 2 cancels the task directly; every other event is posted to the handler with
            // the event number as what.
            if (event == 2) {
                task.cancel();
            } else {
                Message message = new Message();
                message.what = event;
                message.obj = task;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onProgressChanged(String url, long progress, long size, Object obj) {
        DownloadTask task = downloadTasks.get(url);
        if (task != null) {
            NotificationTask nt = (NotificationTask) task.getTag();
            if (nt != null) {
                nt.progress = task.getProgress();
                long now = System.currentTimeMillis();
                // Progress is saved on every call, but a refresh is posted at most about once a
                // second. With calls at 0, 400 and 1200 ms, only the first and last post, since
                // lastUpdateTime starts at 0.
                if (!nt.finished && now - nt.lastUpdateTime > 1000) {
                    Message message = new Message();
                    message.what = EVENT_STATE_CHANGED;
                    message.obj = task;
                    handler.sendMessage(message);
                    nt.lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    }
}
