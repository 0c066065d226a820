/*
 * Asks the server for the latest release, compares it with the build's VERSION_NAME, and if it is
 * newer shows a dialog to download or install it. check stores the activity and the silent flag in
 * static fields, which versionListener and the dialog's click handler read later. A second check
 * before the reply arrives therefore replaces the activity they use. The reply's version, download
 * address, notes and force flag are also kept statically for the dialog. installApk separately
 * starts the system installer on the APK path saved in preferences.
 */
package com.valrara.chunyu.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.support.libs.config.StoragePaths;
import com.support.libs.utils.DialogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.BuildConfig;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.activity.VersionDownService;
import com.valrara.chunyu.activity.VersionDownloadActivity;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateChecker {

    /**
     * State shared between check, versionListener, showUpdateDialog and its click handler; each
     * check or reply overwrites it.
     */
    private static Activity activity;
    private static String latestVersion;
    private static String downloadUrl;
    private static String releaseNotes;
    private static boolean forceUpgrade;
    /**
     * When true, the "already latest" toast is suppressed.
     */
    private static boolean silent;
    /**
     * Recomputed each time the dialog is shown and read again when a button is pressed.
     */
    private static boolean apkReady;

    public static void check(Activity activity, boolean silent) {
        UpdateChecker.activity = activity;
        UpdateChecker.silent = silent;

        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "2");
        params.put("version", BuildConfig.VERSION_NAME);
        params.put("type", "2");
        params.put("channel", String.valueOf(7));
        ActivityApi.request(UpdateChecker.activity,
                "http://api.example/mei/api/v1/system/get_release_version", params, versionListener, false);
    }

    /**
     * Acts only when result.code is "0"; other codes and request errors are ignored even when
     * silent is false. A missing data object means no newer version. A missing result object
     * throws inside the try and shows the latest-version toast unless silent.
     */
    private static JsonCallback versionListener = new JsonCallback() {

        @Override
        public void onError(String errorString) {
        }

        @Override
        public void onSuccess(JSONObject response,
                                  Map<String, String> headers) {
            if (response == null) {
                return;
            }
            try {
                String code = response.optJSONObject("result")
                        .optString("code");
                if ("0".equals(code)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        if (!silent) {
                            ToastUtils.showMessage(activity, "已经是最新版");
                        }
                    } else {
                        latestVersion = data.optString("version");
                        downloadUrl = data.optString("url");
                        releaseNotes = data.optString("description");
                        // Only a force_upgrade of 1 forces the update; any other value, or none,
                        // gives false.
                        forceUpgrade = (data.optInt("force_upgrade") == 1);

                        promptUpdate();
                    }
                }
            } catch (Exception e) {
                if (!silent) {
                    ToastUtils.showMessage(activity, "已经是最新版");
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * Installs the APK whose path VersionDownloadActivity saved. If the file is gone, the download
     * state is set back to STATE_DOWNLOADING and the user is asked to download again. Notification
     * 10, the same id passed to VersionDownService, is cancelled. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start the installer.
     */
    public static void installApk(Context context) {
        String apkPath = PrefsUtil.getString2(context, VersionDownloadActivity.PREF_APK_URL, null);
        File file = new File(apkPath);
        if (!file.exists()) {
            PrefsUtil.putInt2(context, VersionDownloadActivity.DOWNLOAD_APK_STATE,
                    VersionDownloadActivity.STATE_DOWNLOADING);
            ToastUtils.showMessage(context, "找不到下载apk，请重新下载");
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showMessage(context, "找不到安装程序");
        }
    }

    /**
     * Any error while building the dialog is swallowed, so the update prompt simply does not
     * appear.
     */
    private static void promptUpdate() {
        if (isNewerVersion()) {
            try {
                showUpdateDialog();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 比较版本号
     */
    private static boolean isNewerVersion() {
        String myVer = BuildConfig.VERSION_NAME;
        return compareVersions(latestVersion, myVer) > 0;
    }

    /**
     * 按点分的各段比较版本号，数字段按数值比较："1.10.0" 比 "1.7.2" 新
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                long la = Long.parseLong(sa);
                long lb = Long.parseLong(sb);
                c = la < lb ? -1 : (la == lb ? 0 : 1);
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * 显示更新对话框
     */
    private static void showUpdateDialog() {
        String btnNegative;
        if (forceUpgrade) {
            btnNegative = "退出应用";
        } else {
            btnNegative = "取消更新";
        }
        // An installed-ready APK needs three things: the saved path equals the download directory
        // plus this version name, the download state is completed, and the file passes isValidApk.
        // Otherwise the button offers a fresh download.
        String apkPath = StoragePaths.downloadDir + latestVersion;
        String savedApkPath = PrefsUtil.getString2(ChunyuApp.instance, VersionDownloadActivity.PREF_APK_URL, null);
        apkReady = TextUtils.equals(savedApkPath, apkPath)
                && PrefsUtil.getInt2(ChunyuApp.instance, VersionDownloadActivity.DOWNLOAD_APK_STATE, 0)
                == VersionDownloadActivity.STATE_COMPLETED
                && CommonUtils.isValidApk(ChunyuApp.instance, savedApkPath);
        String btnPos = "现在更新";
        if (apkReady) {
            btnPos = "立即安装";
        }
        Dialog dialog = DialogUtil.showDialog(activity, null,
                TextUtils.isEmpty(releaseNotes) ? "版本更新" : releaseNotes,
                btnPos, btnNegative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button either opens VersionDownloadActivity with action 3
                        // or starts the download service with notification id 10, the download
                        // address and the version name. Either button then closes the dialog, and
                        // on a forced upgrade the activity is finished even after choosing to
                        // update.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            if (apkReady) {
                                // 与下载完成后一样经 VersionDownloadActivity 安装，先校验签名
                                activity.startActivity(new Intent(activity, VersionDownloadActivity.class).putExtra("action", 3));
                            } else {
                                activity.startService(new Intent(activity, VersionDownService.class)
                                        .putExtra("action", "start").putExtra("notificationId", 10)
                                        .putExtra("url", downloadUrl).putExtra("name", latestVersion));
                            }
                        }
                        dialog.dismiss();
                        if (forceUpgrade) {
                            try {
                                activity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Makes a forced-upgrade dialog non-cancelable, so it can be left only through one of its
        // buttons.
        if (forceUpgrade) {
            dialog.setCancelable(false);
        }
    }
}
