/*
 * Runs the launch screen: it switches to the saved user, starts auto-login, and then routes either
 * to the guide on first run or to a splash image followed by navigation. splashHandler serialises
 * the timing: message 1 swaps the logo for the splash image and schedules message 2 three seconds
 * later, while message 2 chooses login or the main screen from the stored token. At the same time,
 * the fragment asks the server whether the splash image has changed and downloads any new image
 * for a later launch. A low-priority thread stores the activity image config in preferences.
 */
package com.valrara.chunyu.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.DownloadUtils;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.activity.MainLiveActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.Config;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.util.image.BitmapUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能: 启动页
 */
public class SplashFragment extends BaseFragment implements AccountManager.LoginListener {

    private ImageView logoImage;
    private ImageView splashImage;
    /**
     * Filled by loadSplashDrawable before message 1 is posted; message 1 displays it.
     */
    private Drawable splashDrawable;
    private ImageCache imageCache;
    private TextView skipView;
    private boolean firstRun;
    /**
     * Set as a side effect of loadSplashDrawable and sent as last_update. On first run it stays 0,
     * because loadSplashDrawable is not called then.
     */
    private long updateTime;

    private Handler splashHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 显示启动闪屏页
                    logoImage.setVisibility(View.GONE);
                    splashImage.setVisibility(View.VISIBLE);
                    splashImage.setImageDrawable(splashDrawable);
                    skipView.setVisibility(View.VISIBLE);
                    scheduleSkip();
                    break;
                case 2:
                    // 跳转
                    if (TextUtils.isEmpty(AccountManager.getToken())) {
                        // 未登录跳转到登陆页
                        new SplashActivity.FragmentSwitcher(activity, LoginFragment.class, SplashFragment.this).run();
                    } else {
                        try {
                            // 已经登陆，无需再次登陆跳转到主页
                            startActivity(new Intent(activity, AccountManager.getCurrentUser().type == 3 ? MainLiveActivity.class : MainActivity.class));
                            activity.finish();
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 获取启动页图片
     */
    private Drawable loadSplashDrawable() {
        // The stored update time is read here, so onViewInflated must call this method before
        // building the config request.
        updateTime = PrefsUtil.getLong2(activity, "prefs_splash_image_update_time", 0L);
        String url = PrefsUtil.getString2(activity, "prefs_splash_image", "");
        if (!TextUtils.isEmpty(url)) {
            // Lookup order: memory cache by URL, then the file saved under Config.picDir2, then
            // the bundled fallback image.
            Drawable dt = imageCache.get(url);
            if (dt != null) {
                return dt;
            }
            String path = Config.picDir2 + CommonUtils.toFileKey(url);
            if (new File(path).exists()) {
                try {
                    Resources res = getResources();
                    Drawable drawable = imageCache.get(path);
                    Bitmap bitmap = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
                    // The image is decoded at screen size when the cache has no usable bitmap. The
                    // result is cached under the URL, so the next lookup hits memory.
                    if (bitmap == null || bitmap.isRecycled()) {
                        DisplayMetrics dm = res.getDisplayMetrics();
                        bitmap = BitmapUtil.decodeFile(path, dm.widthPixels, dm.heightPixels, imageCache, false);
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return imageCache.put(url, bitmap, getResources());
                    }
                } catch (Throwable e) {
                    // 本地图片读取失败时使用默认图片
                }
            } else {
                // A missing file starts a download but is not waited for, so this launch falls
                // through to the fallback image.
                new DownloadSplashTask(url).execute(new Void[0]);
            }
        }

        Drawable drawable = imageCache.get("splash_image_server");
        if (drawable == null) {
            Resources res = getActivity().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Narrow screens decode the fallback at a fixed 480x800. For example, a 480x854 screen
            // decodes at 480x800, while a 720x1280 screen decodes at 720x1280.
            if (dm.widthPixels <= 480) {
                width = 480;
                height = 800;
            }
            Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.guide_image3, width, height, imageCache);
            if (bitmap != null) {
                drawable = imageCache.put("splash_image_server", bitmap, getResources());
            }
        }
        return drawable;
    }

    private void scheduleSkip() {
        // 3s后跳转
        splashHandler.sendEmptyMessageDelayed(2, 3000);
    }

    private void fetchActivityConfig() {
        Map<String, String> http_params = new HashMap<>();
        http_params.put("key", "activity");
        http_params.put("place", "2");
        http_params.put("platform", "2");
        ActivityApi.request(activity, "http://api.example/mei/api/v1/system/query_global_config", http_params, activityConfigCallback, false);
    }

    @Override
    public void onSuccess2(JSONObject data) {

    }

    @Override
    public void onError2(String meessage, boolean onTokenExpired) {

    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        // The first-run flag defaults to true, so the guide is shown until something stores false.
        firstRun = PrefsUtil.getBoolean2(activity, "pref_key_pref_first_run", true);
        // 切换用户
        AccountManager.switchUser(PrefsUtil.getString2(activity, "prefs_uid", null));
        // 自动登陆
        AccountManager.setListener(this);
        // This fragment is set as the login listener before autoLogin is called, so it receives
        // the login callbacks.
        AccountManager.autoLogin(activity, AccountManager.getCurrentUser().type);
        logoImage = (ImageView) view.findViewById(R.id.logo_image);
        // 启动闪屏页
        splashImage = (ImageView) view.findViewById(R.id.logo_splash_image);
        imageCache = ChunyuApp.instance.getImageCache();
        skipView = (TextView) view.findViewById(R.id.logo_skip);
        skipView.setOnClickListener(this);
        if (firstRun) {
            // 第一次运行跳转引导页
            splashHandler.postDelayed(new SplashActivity.FragmentSwitcher(activity, GuideFragment.class, this), 1500);
        } else {
            splashDrawable = loadSplashDrawable();
            if (splashDrawable != null) {
                // 有启动图时先显示启动图
                splashHandler.sendEmptyMessageDelayed(1, 1500);
            } else {
                // Without any drawable, navigation runs at once with no splash delay.
                splashHandler.sendEmptyMessage(2);
            }
        }
        // 1.获取免费背景图配置
        Map<String, String> http_params = new HashMap<>();
        http_params.put("key", "splash.free.bg.image");
        // The server compares this timestamp with its own; freeImageCallback acts only when
        // updated_at differs.
        http_params.put("last_update", String.valueOf(updateTime));
        http_params.put("platform", "2");
        ActivityApi.request(activity, "http://api.example/mei/api/v1/system/query_global_config", http_params, freeImageCallback, false);
        // 2.在低优先级线程中获取活动配置
        Thread activity_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchActivityConfig();
            }
        });
        // Activity config is fetched on a minimum-priority thread so that it does not compete with
        // the launch work.
        activity_thread.setPriority(Thread.MIN_PRIORITY);
        activity_thread.start();
    }

    @Override
    public void onFailure() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_splash_layout;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.logo_skip:
                // The pending timed navigation is removed before navigating at once, so a skip
                // does not navigate twice.
                splashHandler.removeMessages(2);
                splashHandler.sendEmptyMessage(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (splashHandler != null) {
            // Removing both pending messages stops navigation or image display from running after
            // the fragment is destroyed.
            splashHandler.removeMessages(2);
            splashHandler.removeMessages(1);
        }
        activity = null;
    }

    private final static class DownloadSplashTask extends AsyncTask<Void, Void, Drawable> {

        private final WeakReference<String> imageUrl;

        public DownloadSplashTask(String url) {
            imageUrl = new WeakReference<>(url);
        }
        @Override
        protected Drawable doInBackground(Void... params) {
            try {
                // The same file key as in loadSplashDrawable is used, so a downloaded image is
                // found on the next launch. An existing file is not downloaded again.
                String path = Config.picDir2 + CommonUtils.toFileKey(imageUrl.get());
                if (!new File(path).exists()) {
                    DownloadUtils.downloadFile(ChunyuApp.instance, imageUrl.get(), path);
                }
            } catch (Exception e) {
            }
            // Always returns null, so onDownloaded receives null; the image is used only on a
            // later launch.
            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            onDownloaded(result);
        }

        protected void onDownloaded(Drawable drawable) {
        }
    }

    private JsonCallback freeImageCallback = new JsonCallback() {

        @Override
        public void onError(String error_msg) {

        }

        @Override
        public void onSuccess(JSONObject data, Map<String, String> headers) {
            try {
                JSONObject dataResult = data.optJSONObject("data");
                if (dataResult != null) {
                    long updatedTime = dataResult.optLong("updated_at");
                    // A changed updated_at saves the new URL with its update and expiry times,
                    // then downloads the image.
                    if (updateTime != updatedTime) {
                        String imageurl = dataResult.optString("value");
                        long expired_at = dataResult.optLong("expired_at");
                        PrefsUtil.saveImageCache(ChunyuApp.instance, "prefs_splash_image", updatedTime, expired_at, imageurl);
                        new DownloadSplashTask(imageurl).execute(new Void[0]);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    private JsonCallback activityConfigCallback = new JsonCallback() {

        @Override
        public void onError(String error_msg) {

        }

        @Override
        public void onSuccess(JSONObject data, Map<String, String> headers) {
            // Only a successful response stores the config; the "value" string is saved as given.
            if (ActivityApi.isSuccess(data)) {
                JSONObject dataResult = data.optJSONObject("data");
                if (dataResult != null) {
                    String value = dataResult.optString("value");
                    PrefsUtil.putString2(ChunyuApp.instance, "key_pref_activity_img", value);
                }
            }
        }
    };
}
