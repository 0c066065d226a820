/*
 * Lets the user pan and pinch-zoom a bitmap behind a fixed crop frame, and returns the framed area
 * as a new bitmap. updateFrame centers the frame from the requested size and the view size, and
 * fitImage resets the matrix so the image just covers the frame. Both run when the view size or
 * the frame parameters change. Touch handling moves and scales the same matrix, clamped between
 * the cover scale and four times it, and keepFrameCovered then shifts the image so it still covers
 * the frame. onDraw and getImage both draw through that matrix, so the crop matches the screen.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图片裁剪视图：图片可拖动、双指缩放，中间的取景框之外加半透明遮罩，
 * getImage返回取景框内的图片。
 */
public class PictureView extends View {
    /**
     * Upper zoom limit as a multiple of minScale, not of the bitmap's own size.
     */
    private static final float MAX_SCALE_FACTOR = 4f;

    /**
     * Maps bitmap pixels to view coordinates. It holds only uniform scale and translation, which
     * currentScale relies on.
     */
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In view coordinates; empty until the view has a size.
     */
    private final Rect frame = new Rect();
    private Bitmap bitmap;
    private String imagePath;
    /* 取景框尺寸 */
    private int frameWidth;
    private int frameHeight;
    /* 屏幕尺寸，控件尚未测量时作为默认大小 */
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;
    /* 图片完整覆盖取景框所需的最小缩放比例 */
    private float minScale = 1f;

    /**
     * Pointer centroid, spacing and count from the previous event, used to work out the move and
     * zoom deltas.
     */
    private float lastX;
    private float lastY;
    private float lastDistance;
    private int lastPointerCount;

    public PictureView(Context context) {
        this(context, null);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Semi-transparent black, so the area outside the frame is darkened but still visible.
        maskPaint.setColor(Color.argb(0x99, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * 设置取景框尺寸
     */
    public void setCameraParams(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        updateFrame();
        // Refitting discards any pan or zoom the user applied.
        fitImage();
        invalidate();
    }

    /**
     * 设置屏幕尺寸和状态栏高度
     */
    public void setScreenParam(int screenWidth, int screenHeight, int statusBarHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.statusBarHeight = statusBarHeight;
        // Only requests a remeasure; the frame follows in onSizeChanged if the size actually
        // changes.
        requestLayout();
    }

    /**
     * 选择了新的图片，旧图片在新图片解码完成（setImage）前不再显示
     */
    public void setImagePath(String path) {
        // A null path or the same path does nothing and the current bitmap stays. A new path
        // recycles the bitmap at once, and the view stays empty until setImage.
        if (path != null && !path.equals(imagePath)) {
            imagePath = path;
            release();
        }
    }

    public void setImage(Bitmap image) {
        // The view takes ownership: the previous bitmap is recycled unless it is the same
        // instance, so callers must not keep using it.
        if (bitmap != null && bitmap != image && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = image;
        fitImage();
        invalidate();
    }

    /**
     * 取景框内的图片，没有图片时返回null
     */
    public Bitmap getImage() {
        if (bitmap == null || bitmap.isRecycled() || frame.isEmpty()) {
            return null;
        }
        // The output is exactly frame-sized, and the white fill shows through transparent pixels.
        Bitmap result = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // Shifting by the frame's top-left corner maps that corner to the output origin. Drawing
        // through the same matrix as onDraw then captures exactly the framed pixels.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        return result;
    }

    /**
     * 释放图片
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = screenWidth > 0 ? screenWidth : getSuggestedMinimumWidth();
        // Example: a 1080x1920 screen with a 60-pixel status bar gives a default of 1080x1860.
        // resolveSize keeps an exact spec and caps the default at an AT_MOST limit.
        int defaultHeight = screenHeight > 0 ? screenHeight - statusBarHeight : getSuggestedMinimumHeight();
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame();
        fitImage();
    }

    /**
     * 取景框居中，不超过控件大小
     */
    private void updateFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            frame.setEmpty();
            return;
        }
        // Without a requested size the frame is a square of the shorter side; a 1080x1800 view
        // gives a 1080x1080 frame at top 360.
        int fw = frameWidth > 0 ? Math.min(frameWidth, width) : Math.min(width, height);
        int fh = frameHeight > 0 ? Math.min(frameHeight, height) : fw;
        int left = (width - fw) / 2;
        int top = (height - fh) / 2;
        frame.set(left, top, left + fw, top + fh);
    }

    /**
     * 图片缩放到刚好覆盖取景框并居中
     */
    private void fitImage() {
        matrix.reset();
        if (bitmap == null || bitmap.isRecycled() || frame.isEmpty()) {
            return;
        }
        // The larger of the two ratios makes both sides cover the frame. Example: a 2000x1000
        // bitmap in a 1080x1080 frame gives max(0.54, 1.08) = 1.08, a 2160x1080 image starting 540
        // pixels left of the frame's left edge.
        minScale = Math.max((float) frame.width() / bitmap.getWidth(), (float) frame.height() / bitmap.getHeight());
        matrix.postScale(minScale, minScale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2f,
                frame.centerY() - bitmap.getHeight() * minScale / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        if (!frame.isEmpty()) {
            int width = getWidth();
            int height = getHeight();
            // Four bands around the frame: full width above and below, then left and right strips
            // at the frame's height, so no area is darkened twice.
            canvas.drawRect(0, 0, width, frame.top, maskPaint);
            canvas.drawRect(0, frame.bottom, width, height, maskPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || bitmap.isRecycled()) {
            return super.onTouchEvent(event);
        }
        // Uses the centroid of all pointers, so a two-finger drag pans as well as zooms.
        int pointerCount = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // Spacing is measured only between the first two pointers; extra fingers move the centroid
        // but not the zoom.
        float distance = pointerCount > 1 ? spacing(event) : 0;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // 手指数变化，下一次移动重新记录位置
                lastPointerCount = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastPointerCount == pointerCount) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    if (pointerCount > 1 && lastDistance > 0) {
                        float factor = distance / lastDistance;
                        float scale = currentScale();
                        // Clamps the factor so the resulting scale stays between minScale and four
                        // times minScale. Example: with minScale 1.08 at scale 4.0, the factor is
                        // capped at 4.32 / 4.0 = 1.08.
                        factor = Math.max(minScale / scale, Math.min(minScale * MAX_SCALE_FACTOR / scale, factor));
                        // Scales about the centroid, so the point between the fingers stays in
                        // place.
                        matrix.postScale(factor, factor, x, y);
                    }
                    // Runs after both the translate and the scale, since either one can uncover
                    // the frame.
                    keepFrameCovered();
                    invalidate();
                }
                lastPointerCount = pointerCount;
                break;
            default:
                break;
        }
        // Updated for every action type, so the stored values always match the latest pointer set.
        lastX = x;
        lastY = y;
        lastDistance = distance;
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Scale X equals the zoom because the matrix never rotates or skews.
        return values[Matrix.MSCALE_X];
    }

    /**
     * 图片不能移出取景框
     */
    private void keepFrameCovered() {
        // Since the scale never drops below minScale, the mapped image is at least as large as the
        // frame, so at most one edge per axis can fall inside it. Example: a left edge at 20 with
        // the frame's left at 0 shifts the image by -20.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.left > frame.left) {
            dx = frame.left - rect.left;
        } else if (rect.right < frame.right) {
            dx = frame.right - rect.right;
        }
        if (rect.top > frame.top) {
            dy = frame.top - rect.top;
        } else if (rect.bottom < frame.bottom) {
            dy = frame.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}
