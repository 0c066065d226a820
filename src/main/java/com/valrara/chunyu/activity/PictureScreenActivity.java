/*
 * Lets the user pick one image, adjust it in a PictureView and return it as a saved JPEG path.
 * setupView immediately opens MultiImageSelectorActivity under request 100, and a cancel or any
 * other result finishes this screen. The first selected path is decoded off the main thread by
 * ImageLoadTask, which also stores the file's rotation in rotateDegree. The save button writes the
 * view's bitmap to a temp file, re-decodes it at a 720 by 720 target with that rotation applied,
 * and returns the path under the "path" extra.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.ImageUtils;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.LogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.PictureView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.preference.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureScreenActivity extends BaseActivity {
    private static final String logTag = AppConfig.tracingEnabled + ".ChoosePic";
    private PictureView pictureView;

    /**
     * Non-null while a decode is running. The task clears it when it finishes or is cancelled, so
     * loadPicture starts at most one decode at a time.
     */
    private ImageLoadTask loadTask;
    /**
     * Written by the background task before decoding and read on save; only values above 0 cause a
     * rotation.
     */
    private int rotateDegree;

    /**
     * 获取相片
     * 
     * @param imgPath
     */
    private void loadPicture(String imgPath) {
        if (imgPath != null) {
            if (AppConfig.tracingEnabled) {
                LogUtil.log(logTag, "getData:" + imgPath);
            }
            // A path picked while a decode is still running is passed to setImagePath by the
            // caller but is not decoded here.
            if (loadTask == null) {
                loadTask = new ImageLoadTask(this);
                loadTask.execute(new String[]{imgPath});
            }
        }
    }

    public int getLayoutResource() {
        return R.layout.activity_picture_layout;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel or unexpected request code closes the screen, including a cancel of the first
        // selection opened from setupView.
        if (resultCode != RESULT_OK || requestCode != 100) {
            finish();
            return;
        }

        ArrayList<String> mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
        if (mSelectPath == null || mSelectPath.size() <= 0) {
            return;
        }
        String filePath = mSelectPath.get(0);
        pictureView.setImagePath(filePath);
        loadPicture(filePath);
    }

    public void onClick(View v) {
        v.clearAnimation();
        switch (v.getId()) {
        case R.id.picture_choose_button:
            startActivityForResult(
                    new Intent(this, MultiImageSelectorActivity.class).putExtra("select_count_mode", 0),
                    100);
            break;
        case R.id.picture_save_button:
            Bitmap bitmap = pictureView.getImage();
            if (bitmap == null) {
                ToastUtils.showMessage(this, "获取图片失败");
                break;
            }
            // The file name is the current time in milliseconds under the temp path. The view's
            // bitmap is recycled after the first write, because the file is decoded again, rotated
            // when needed and written over the same path. If that step throws, the first write
            // stays in the file and its path is still returned.
            String filepath = AppConfig.tempPath + System.currentTimeMillis() + ".jpg";
            DeviceUtil.saveBitmap(filepath, bitmap);
            bitmap.recycle();
            try {
                bitmap = ImageUtils.decodeScaledBitmap(filepath, 720, 720, ChunyuApp.instance.getImageCache());
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (rotateDegree > 0)
                    bitmap = ImageUtils.rotateBitmap(bitmap, rotateDegree);
                DeviceUtil.saveBitmap(filepath, bitmap);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (bitmap != null && !bitmap.isRecycled())
                pictureView.setImage(bitmap);
            setResult(RESULT_OK, new Intent().putExtra("path", filepath));
            finish();
            break;
        default:
            break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.tracingEnabled) {
            LogUtil.log(logTag, "PictureScreen onDestroy  ");
        }
        if (pictureView != null) {
            pictureView.release();
            pictureView = null;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the picture view while it is visible. After onDestroy nulls the view,
        // default handling resumes.
        if (pictureView == null || pictureView.getVisibility() != View.VISIBLE)
            return super.onTouchEvent(event);
        else
            return pictureView.onTouchEvent(event);
    }

    protected void setupView() {
        pictureView = ((PictureView) findViewById(R.id.picture_view));
        // Both camera params are capped at 500: a 1080 by 1920 screen gives 500 by 500, while a
        // 480-wide screen keeps 480 for the width.
        pictureView.setCameraParams(Math.min(500, AppConfig.screenWidth), Math.min(500, AppConfig.screenHeight));
        // Passes the full screen size and status bar height to the picture view.
        pictureView.setScreenParam(AppConfig.screenWidth, AppConfig.screenHeight, LayoutUtils.getStatusBarHeight(this));
        findViewById(R.id.picture_choose_button).setOnClickListener(this);
        findViewById(R.id.picture_save_button).setOnClickListener(this);
        startActivityForResult(new Intent(this, MultiImageSelectorActivity.class)
                .putExtra("select_count_mode", 0), 100);
    }

    /**
     * Static, with only a weak reference, so the running task does not keep the activity alive.
     * Every callback checks for, or catches, a missing activity.
     */
    private static final class ImageLoadTask extends AsyncTask {
        private final WeakReference<PictureScreenActivity> activityRef;

        public ImageLoadTask(PictureScreenActivity actvity) {
            activityRef = new WeakReference(actvity);
        }

        protected Bitmap decodeImage(String... imgPaths) {
            Bitmap mBitmap = null;
            try {
                if (AppConfig.tracingEnabled) {
                    LogUtil.log(logTag, "Start GetUriTask :" + imgPaths[0]);
                }
                // If the activity is already gone, get() returns null and the resulting exception
                // is caught below, so the task returns null.
                activityRef.get().rotateDegree = ImageUtils.getRotationDegree(imgPaths[0]);
                mBitmap = ImageUtils.decodeBitmap(imgPaths[0]);
            } catch (Throwable t) {
                if (AppConfig.tracingEnabled) {
                    LogUtil.log(logTag, "GetUriTask error:" + t.getMessage());
                }
            }
            return mBitmap;
        }

        protected void onBitmapLoaded(final Bitmap result) {
            ActivityApi.dismissProgress();
            // A bitmap that cannot be delivered is recycled here to release its memory. The
            // progress indicator is dismissed first in every case.
            if (isCancelled() || activityRef.get() == null) {
                if (result != null) {
                    result.recycle();
                }
                return;
            }
            final PictureScreenActivity activity = activityRef.get();
            try {
                activity.loadTask = null;
                if (result == null || result.isRecycled()) {
                    ToastUtils.showMessage(activity, "获取图片失败");
                } else {
                    activity.pictureView.setImage(result);
                }
            } catch (NullPointerException ex) {
                if (result != null) {
                    result.recycle();
                }
                return;
            }
        }

        /**
         * execute was given a String[] as its whole varargs array, so this cast holds.
         */
        protected Object doInBackground(Object[] params) {
            return decodeImage((String[]) params);
        }

        /**
         * Cancellation also dismisses the progress indicator and clears loadTask, so a later pick
         * can start a new decode.
         */
        protected void onCancelled() {
            if (AppConfig.tracingEnabled) {
                LogUtil.log(logTag, "Get Uri Task onCancelled");
            }
            ActivityApi.dismissProgress();
            if (activityRef == null || activityRef.get() == null)
                return;
            try {
                activityRef.get().loadTask = null;
                return;
            } catch (NullPointerException ex) {
                return;
            }
        }

        protected void onPostExecute(Object params) {
            onBitmapLoaded((Bitmap) params);
        }

        /**
         * Runs on the main thread before decoding. getResources throws when the activity is gone,
         * which skips showProgress, and the exception is swallowed.
         */
        protected void onPreExecute() {
            try {
                activityRef.get().getResources();
                ActivityApi.showProgress(activityRef.get());
            } catch (Exception ex) {
                ;
            }
        }

    }

}
