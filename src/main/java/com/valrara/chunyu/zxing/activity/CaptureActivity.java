/*
 * Scans QR codes from the camera preview and returns the decoded text, with the incoming
 * course_id, as the activity result. The camera opens only once the preview surface exists and
 * camera permission is granted; each of surfaceCreated, onResume and the permission result retries
 * openCamera. Frames are pulled one at a time: a one-shot preview callback hands one frame to a
 * background decode thread. A failed decode schedules the next request on the main thread after
 * FRAME_INTERVAL, while a success posts onDecoded, which sets the result and finishes. onPause
 * closes the camera, cancels the pending request and quits the decode thread; onResume creates a
 * new one.
 */
package com.valrara.chunyu.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.ToastUtils;
import com.valrara.chunyu.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：相机预览帧交给zxing识别二维码，识别出的文字放在extra "result"里返回（RESULT_OK），
 * 启动时带的"course_id"原样带回。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's camera
     * request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * 一帧没识别出来时，隔一会再取下一帧
     */
    private static final long FRAME_INTERVAL = 200;

    private SurfaceView previewView;
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. openCamera waits until it is true.
     */
    private boolean surfaceReady;
    /**
     * Once set, no more frames are requested or decoded, and later decode results are ignored.
     */
    private boolean finishedScan;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its hints are set in setupView. After that, it is used only by decode, which runs on the
     * decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * A single shared instance, so removeCallbacks in onPause can cancel a request that is still
     * pending.
     */
    private final Runnable requestFrameTask = new Runnable() {
        @Override
        public void run() {
            requestFrame();
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_capture_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        setTitleText("扫一扫");
        previewView = (SurfaceView) findViewById(R.id.capture_preview);
        TextView hintText = (TextView) findViewById(R.id.capture_hint);
        boolean isEvent = getIntent().getBooleanExtra("event", false);
        hintText.setText(isEvent ? "请扫描门店的签到二维码" : "将二维码放入框内，即可自动扫描");

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limits decoding to QR codes and reads their bytes as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        previewView.getHolder().addCallback(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is made on every resume because onPause quits the previous one.
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Even with permission, openCamera returns early if the surface is not ready yet;
        // surfaceCreated then opens it.
        if (hasCameraPermission()) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        mainHandler.removeCallbacks(requestFrameTask);
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as denied and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastUtils.showMessage(this, "没有相机权限，无法扫码");
                finish();
            }
        }
    }

    private void openCamera() {
        // Each early return is retried later: a missing surface by surfaceCreated, missing
        // permission by the permission result, and an already-open camera needs nothing.
        if (camera != null || !surfaceReady || !hasCameraPermission()) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none.
            camera = Camera.open();
            if (camera == null) {
                ToastUtils.showMessage(this, "无法打开相机");
                return;
            }
            // Rotates only the on-screen preview to portrait; the frame bytes given to
            // onPreviewFrame are not rotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
            requestFrame();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Releases a camera that was opened but failed to start its preview.
            closeCamera();
            ToastUtils.showMessage(this, "无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame arrives during release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestFrame() {
        if (camera != null && !finishedScan) {
            // The one-shot callback fires for the next frame only. The scan loop continues only
            // because decode schedules requestFrameTask again after each miss.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // decodeHandler is null after onPause, so a frame arriving then is dropped.
        if (data == null || decodeHandler == null || finishedScan) {
            return;
        }
        // The preview size is read here and passed on with the data, so the decode thread never
        // touches the camera.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    /**
     * 在解码线程里识别一帧YUV预览数据
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Crops nothing (the whole frame) and reads only the luminance bytes at the start of
            // the array. Too little data raises IllegalArgumentException, which is treated as no
            // code found.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // 这一帧没有二维码
        } finally {
            // Runs in finally so no state from decodeWithState carries into the next frame,
            // whether it succeeded or not.
            reader.reset();
        }
        if (result != null) {
            final String text = result.getText();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDecoded(text);
                }
            });
        } else {
            // After a miss, the next frame is requested from the main thread after FRAME_INTERVAL.
            mainHandler.postDelayed(requestFrameTask, FRAME_INTERVAL);
        }
    }

    private void onDecoded(String text) {
        // Guards against a second decoded frame posted before the activity has finished.
        if (finishedScan) {
            return;
        }
        finishedScan = true;
        Intent data = new Intent();
        data.putExtra("result", text);
        // Returned unchanged; it is null if the caller sent no course_id.
        data.putExtra("course_id", getIntent().getStringExtra("course_id"));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera cannot preview without a surface. It reopens when surfaceCreated runs again.
        surfaceReady = false;
        closeCamera();
    }
}
