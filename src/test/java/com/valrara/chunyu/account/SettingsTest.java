/*
 * Covers leaving an account and the settings screens. It includes being signed out by a second IM
 * connection, logging out, the in-app update from release check through download to the installer,
 * signature checking of a downloaded APK, the agreement and FAQ pages, and the hidden diagnostics
 * entry. Each test starts signed in. The update test runs VersionDownService by hand and polls
 * until it starts the next activity. signedLikeTheApp gives the downloaded archive and the
 * installed app the same package and signature, so the install step's comparison can pass.
 */
package com.valrara.chunyu.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebView;

import com.support.libs.config.StoragePaths;
import com.valrara.chunyu.AppHost;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DiagnosisActivity;
import com.valrara.chunyu.activity.FeedbackActivity;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.SettingActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.activity.VersionDownService;
import com.valrara.chunyu.activity.WebViewActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.stub.StubServer;
import com.valrara.stub.SystemApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import io.rong.imlib.ImCloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kicked offline, log out, update, settings pages, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One application instance serves as the context for launches, preferences and package-manager
     * shadows in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.signIn("13800000001", "123456", false);
    }

    private Activity settings() {
        Activity main = ProfileTest.personTab();
        main.findViewById(R.id.ll_my_setting).performClick();
        return AppHost.follow(main);
    }

    @Test
    public void kickedOfflineByAnotherLogin() {
        Activity main = AppHost.launch(new Intent(app, MainActivity.class));
        // Another connection with the IM token this login stored has to be reported as successful
        // before the app reacts and signs out.
        assertTrue(ImCloud.connectElsewhere(PrefsUtil.getString2(app, "prefs_user_im_token", null)));
        AppHost.settle();
        Activity login = AppHost.follow(main);
        assertTrue(login instanceof SplashActivity);
        assertTrue(AppHost.dialogTexts().contains(app.getString(R.string.logout_by_other_alert)));
        assertFalse(AccountManager.isLoggedIn());
        // Signing out also removes the stored uid, not only the in-memory login.
        assertNull(PrefsUtil.getString2(app, "prefs_uid", null));
    }

    @Test
    public void logOutFromSettings() {
        Activity settings = settings();
        settings.findViewById(R.id.setting_exit_button).performClick();
        Activity login = AppHost.follow(settings);
        assertTrue(login instanceof SplashActivity);
        assertTrue(AppHost.texts(login).contains("登录"));
        assertFalse(AccountManager.isLoggedIn());
        // loadCurrentUser reads the saved user again, so a null token shows logout cleared storage
        // as well as memory.
        assertNull(AccountManager.loadCurrentUser(app).token);
        // 账号留着下次填写
        assertTrue(AppHost.texts(login).contains("13800000001"));
    }

    @Test
    public void newerReleaseIsDownloadedAndHandedToInstaller() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.ll_update).performClick();
        AppHost.settle();
        // With no newer release published, the check only shows a toast.
        assertEquals("已经是最新版", AppHost.toast());
        SystemApi.publishRelease("1.1", "http://api.example/mei/static/apk/chunyu-1.1.apk", "新版本说明", 0);
        settings.findViewById(R.id.ll_update).performClick();
        AppHost.settle();
        assertTrue(AppHost.dialogTexts().contains("新版本说明"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        // 下载服务：进度通知，文件完整，然后交给 VersionDownloadActivity 安装
        Intent start = shadowOf(app).getNextStartedService();
        // Accepting the dialog starts the download service rather than an activity.
        assertEquals(VersionDownService.class.getName(), start.getComponent().getClassName());
        File apk = new File(StoragePaths.downloadDir + "1.1");
        // The archive info must be registered for this path before the download, because the
        // install step checks it afterwards.
        signedLikeTheApp(apk.getAbsolutePath());
        VersionDownService service = Robolectric.buildService(VersionDownService.class, start).create().get();
        // The service is driven by hand: it is built with the original intent and onStartCommand
        // is called directly.
        service.onStartCommand(start, 0, 1);
        android.app.Notification note = shadowOf(service.getNotificationManager()).getNotification(10);
        // 点通知可取消这个下载
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra("action", 0));
        assertEquals(start.getStringExtra("url"), tap.getStringExtra("url"));
        // The download runs in the background. The loop polls for up to ten seconds, and peek
        // leaves the intent queued for the launch further down.
        long until = System.currentTimeMillis() + 10000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < until) {
            AppHost.settle();
            next = shadowOf(app).peekNextStartedActivity();
        }
        assertArrayEquals(StubServer.store().file("/mei/static/apk/chunyu-1.1.apk").bytes, Files.readAllBytes(apk.toPath()));
        // The download ends in state 5, which is the same value the signature test sets before it
        // runs the install step.
        assertEquals(5, PrefsUtil.getInt2(app, "pref_download_apk_state", 0));
        assertEquals(3, next.getIntExtra("action", 0));
        // Launching the activity the service started makes it start the system installer for the
        // saved file.
        AppHost.launch(shadowOf(app).getNextStartedActivity());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
    }

    @Test
    public void apkSignedByAnotherIsNotInstalled() throws Exception {
        File apk = new File(StoragePaths.downloadDir + "1.1");
        apk.getParentFile().mkdirs();
        // These steps recreate the state after a finished download without running the service.
        Files.write(apk.toPath(), StubServer.store().file("/mei/static/apk/chunyu-1.0.apk").bytes);
        PrefsUtil.putString2(app, "pref_apk_url", apk.getAbsolutePath());
        PrefsUtil.putInt2(app, "pref_download_apk_state", 5);
        signedLikeTheApp(apk.getAbsolutePath());
        // This replaces the installed signature after signedLikeTheApp, so the archive no longer
        // matches the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("4096")};
        AppHost.launch(new Intent(app, com.valrara.chunyu.activity.VersionDownloadActivity.class).putExtra("action", 3));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("找不到下载apk，请重新下载", AppHost.toast());
        // A mismatch starts no installer, shows a toast and sets the state back to 1.
        assertEquals(1, PrefsUtil.getInt2(app, "pref_download_apk_state", 0));
    }

    /** What the package parser reads from the archive: this app's package and signature. */
    private void signedLikeTheApp(String path) throws Exception {
        // One Signature object is shared by the installed package and the archive, so comparing
        // them finds a match.
        Signature signature = new Signature("3082");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    @Test
    public void agreementAndFaqPages() {
        Activity settings = settings();
        settings.findViewById(R.id.ll_protocol).performClick();
        Activity page = AppHost.follow(settings);
        assertTrue(page instanceof WebViewActivity);
        assertTrue(AppHost.texts(page).contains("用户协议"));
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://api.example/mei/system/agreement.html", shadowOf(web).getLastLoadedUrl());

        Activity feedback = AppHost.launch(new Intent(app, FeedbackActivity.class));
        // The FAQ page is reached from the feedback screen's right menu item rather than from
        // settings.
        shadowOf(feedback).clickMenuItem(R.id.action_right);
        page = AppHost.follow(feedback);
        assertTrue(AppHost.texts(page).contains("常见问题"));
        web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://api.example/mei/system/frequently.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fiveTapsOnVersionOpenDiagnostics() {
        Activity settings = settings();
        // Four taps do nothing, and the fifth opens the dialog. Its negative button, not the
        // positive one, enters DiagnosisActivity.
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.version_number_text).performClick();
        }
        assertFalse(AppHost.dialogTexts().contains("进入调试"));
        settings.findViewById(R.id.version_number_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(AppHost.follow(settings) instanceof DiagnosisActivity);
    }
}
