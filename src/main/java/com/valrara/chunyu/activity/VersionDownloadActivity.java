/*
 * A screen with no layout of its own that acts on an integer action extra. Action 1 checks the
 * server for a newer release, 2 offers to cancel a running download, 3 installs the downloaded
 * APK, and 4 only clears the download notification. For a check, the response fills in the
 * version, URL, description and force flag, and a dialog appears only if the server version is
 * newer than the build's. The dialog either installs an APK the download service already finished,
 * as recorded in preferences, or starts that service with notification id 10. Installing requires
 * the file to exist and to match this app's package name and signing certificates.
 */
package com.valrara.chunyu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.DialogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.BuildConfig;
import com.valrara.chunyu.manager.UpdateChecker;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.CommonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class VersionDownloadActivity extends BaseActivity implements DialogInterface.OnCancelListener {

    /**
     * Taken from the action extra in onCreate; a value outside 1 to 4 finishes the screen.
     */
    private int action = 0;
    /**
     * Preference keys shared with the download service: the APK file path and its state,
     * STATE_DOWNLOADING or STATE_COMPLETED.
     */
    public static final String PREF_APK_URL = "pref_apk_url";
    public static final String DOWNLOAD_APK_STATE = "pref_download_apk_state";
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_COMPLETED = 5;

    private boolean apkReady;
    /**
     * Together, silent and forceUpgrade turn the dialog's negative button into exiting the app;
     * silent also suppresses the "already latest" toast when the data object is missing.
     */
    private boolean silent = false;
    private boolean forceUpgrade = false;
    private String downloadUrl;
    private String versionName;
    private String description;

    @Override
    public int getLayoutResource() {
        return 0;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without extras the activity finishes at once.
        if (intent.getExtras() != null) {
            action = intent.getExtras().getInt("action");
            if (1 == action) {
                requestVersionInfo();
            } else if (2 == action) {
                // 点下载通知：取消这个地址的下载
                downloadUrl = intent.getStringExtra("url");
                confirmCancelDownload();
            } else if (3 == action) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
                installApk();
            } else if (4 == action) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
                finish();
            } else
                finish();
        } else
            finish();
    }


    private void showUpdateDialog(){
        // The expected path is the download directory plus versionName, matching the service's
        // path, because versionName is sent to the service as its name extra.
        String apkUrl = StoragePaths.downloadDir + versionName;
        String prefApkUrl = PrefsUtil.getString2(this, PREF_APK_URL, null);
        // Ready only if all three hold: the stored path equals the expected one, the stored state
        // is STATE_COMPLETED, and the utility accepts the file as a valid APK. A path from an
        // older version, or a state still at 1, leads to a new download instead.
        apkReady = TextUtils.equals(prefApkUrl, apkUrl)
                && (PrefsUtil.getInt2(this, DOWNLOAD_APK_STATE, 0) == STATE_COMPLETED)
                && CommonUtils.isValidApk(this, prefApkUrl);
        String pBtnLabel = apkReady ? "立即安装" : "现在更新";
        String nBtnLabel = forceUpgrade && silent ? "退出应用" : "取消更新";

        // Cancelling the dialog calls onCancel, which finishes this screen.
        DialogUtil.showDialog(this, null, description, pBtnLabel, nBtnLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    if (apkReady) {
                        installApk();
                    } else {
                        // Starts the download in the service; 10 is the notification id that
                        // actions 3 and 4 cancel.
                        startService(new Intent(VersionDownloadActivity.this, VersionDownService.class)
                                .putExtra("action", "start").putExtra("notificationId", 10).putExtra("url", downloadUrl)
                                .putExtra("name", versionName));
                    }
                } else {
                    if (forceUpgrade && silent) {
                        try {
                            // When the update is forced and silent, declining kills the process.
                            Process.killProcess(Process.myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        dialog.dismiss();
                }
                // Runs after any button, so the screen always closes once a choice is made.
                VersionDownloadActivity.this.finish();
            }
        }).setOnCancelListener(this);

    }

    private JsonCallback versionCallback = new JsonCallback() {
        @Override
        public void onError(String msg) {
            ToastUtils.showMessage(VersionDownloadActivity.this, "获取版本信息失败！");
            finish();
        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> headerFields) {
            try {
                if (result != null) {
                    // A non-"0" code also shows "already latest" and finishes the activity.
                    if ("0".equals(result.optJSONObject("result").optString("code"))) {
                        JSONObject data = result.optJSONObject("data");
                        // A "0" response without data means there is no release to offer.
                        if (data == null) {
                            if (!silent) {
                                ToastUtils.showMessage(VersionDownloadActivity.this, "已经是最新版本啦！");
                            }
                            finish();
                            return;
                        }
                        versionName = data.optString("version");
                        downloadUrl = data.optString("url");
                        description = data.optString("description");
                        // Only force_upgrade equal to 1 marks a forced update; a missing or
                        // different value gives false.
                        forceUpgrade = data.optInt("force_upgrade") == 1;
                        checkAndPromptUpdate();
                    } else {
                        ToastUtils.showMessage(VersionDownloadActivity.this, "已经是最新版本啦！");
                        finish();
                    }
                }
            } catch (Exception e) {
                // Parse failures are only logged, and no dialog is shown.
                e.printStackTrace();
            }
        }
    };

    public void requestVersionInfo() {
        Map<String, String> params = new HashMap<String, String>();
        // Platform, type and channel are fixed numbers sent as strings.
        params.put("platform", String.valueOf(2));
        // The current version must agree with isNewerVersion.
        String versionName = BuildConfig.VERSION_NAME;
        params.put("version", versionName);
        params.put("type", String.valueOf(2));
        params.put("channel", String.valueOf(7));
        ActivityApi.request(this, "http://app.service.example/mei/api/v1/system/get_release_version", params,
                versionCallback, !silent);
    }

    public void checkAndPromptUpdate() {
        // The dialog is shown only when the server's version compares greater than the build's
        // version name; exceptions while showing it are ignored.
        if (isNewerVersion()) {
            try {
                showUpdateDialog();
            } catch (Exception e) {
            }
        }
    }

    public boolean isNewerVersion() {
        String currentName = BuildConfig.VERSION_NAME;
        // Numeric compare per dotted part: "1.10.0" counts as newer than "1.7.2".
        return UpdateChecker.compareVersions(versionName, currentName) > 0;
    }

    public void installApk() {
        // Reads the path the download service stored, not one derived from versionName, so it also
        // works for action 3, where no version info has been loaded.
        String path = PrefsUtil.getString2(this, PREF_APK_URL, null);
        File file = new File(path);
        // A missing file or a signature mismatch resets the state to downloading, so the next
        // update dialog offers a new download instead of an install.
        if (!file.exists() || !hasSameSignature(file)) {
            PrefsUtil.putInt2(this, DOWNLOAD_APK_STATE, STATE_DOWNLOADING);
            ToastUtils.showMessage(this, "找不到下载apk，请重新下载");
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
            try {
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.setAction("android.intent.action.VIEW");
                // Hands a file URI with the APK MIME type to a viewing activity; if no activity
                // can handle it, a toast is shown instead.
                localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(localIntent);
            } catch (Exception e) {
                ToastUtils.showMessage(this, "找不到安装程序");
            }
        }
        // Finishes in every case, whether or not installation started.
        finish();
    }

    /**
     * Compares the archive's signing certificates with the installed app's as sets, so their order
     * does not matter, and also requires the archive's package name to be this app's. Returns
     * false on any exception, when the archive can't be parsed, or when either side reports no
     * signatures.
     */
    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    public void confirmCancelDownload() {
        String name = getString(R.string.app_name);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The positive button sends the service a "pause" action for this URL; the
                    // service pauses the task and posts a cancel event that removes its
                    // notification.
                    Intent intent = new Intent(VersionDownloadActivity.this, VersionDownService.class);
                    intent.putExtra("notificationId", 10);
                    intent.putExtra("action", "pause");
                    intent.putExtra("url", downloadUrl);
                    startService(intent);
                }
                // Finishes after either button.
                finish();
            }
        };
        DialogUtil.showDialog(this, name, getString(R.string.delete_task_message, name), "删除", "取消", listener)
                .setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
