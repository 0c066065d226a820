/*
 * Shows a bitmap loaded from a drawable resource id and, when the bitmap is proportionally wider
 * than the view, pans across it horizontally, back and forth. setImageId starts a background
 * thread that fetches a center-cropped bitmap through Glide and records its size. A
 * self-rescheduling Runnable, posted at construction, moves offset every 50 ms and invalidates.
 * onDraw sizes its draw resources on the first pass, maps the visible slice of the bitmap onto the
 * view and lays a gradient mask over it. offset, imageWidth, imageHeight and bitmap are shared by
 * the scroll task, the loader thread and drawing.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.support.libs.config.StoragePaths;

/**
 * 图片滚动显示控件
 */
public class PictureScrollView extends ImageView {

	private Context context;

	/**
	 * Content size inside the padding, set on the first onDraw; both stay 0 until then.
	 */
	private float viewWidth;
	private float viewHeight;

	private int imageId;
	private Bitmap bitmap;

	private PaintFlagsDrawFilter drawFilter;
	private Runnable scrollTask;
	private final int scrollDelay = 50;
	/**
	 * Scales the step per tick: offset moves by viewHeight * scrollRatio / imageHeight, e.g. 300 *
	 * 0.4 / 400 = 0.3 bitmap pixels every 50 ms.
	 */
	private final float scrollRatio = 0.4f;
	private int scrollDirection = 0; // 0 为向左 1 为向右

	private Paint bitmapPaint;
	private Paint maskPaint;
	private LinearGradient gradient;

	/**
	 * Cleared by the first onDraw, the earliest point here where getWidth and getHeight reflect
	 * layout.
	 */
	private boolean needsInit = true;
	private Rect srcRect;
	private Rect dstRect;

	private float imageWidth = 0;
	private float imageHeight = 0;
	/**
	 * Left edge of the visible window, in bitmap pixels; the scroll task turns around before a
	 * step would take it below 0 or past the last offset that still fills the view.
	 */
	private float offset = 0;

	/**
	 * Four corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left;
	 * setPolyToPoly maps each source corner onto the matching destination corner, giving a scale
	 * plus translate for these rectangles.
	 */
	private float srcPoints[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private float dstPoints[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private Matrix matrix = new Matrix();

	/**
	 * ARGB colours for the two ends of the mask gradient; setMaskColor replaces them.
	 */
	private int maskStartColor = 0xe6438bff;
	private int maskEndColor = 0x3d2e67a6;

	public PictureScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PictureScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PictureScrollView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Runs from onDraw because it needs the laid-out size. dstRect starts at 0,0, and the mask
	 * gradient runs top to bottom over viewHeight, mirrored beyond it.
	 */
	private void initDrawResources() {
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		srcRect = new Rect();
		dstRect = new Rect(0, 0, (int) viewWidth, (int) viewHeight);

		gradient = new LinearGradient(0, 0, 0, viewHeight, maskStartColor, maskEndColor, Shader.TileMode.MIRROR);
		maskPaint.setShader(gradient);
	}

	private void init(Context context) {
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		maskPaint = new Paint();

		scrollTask = new Runnable() {
			@Override
			public void run() {
				try {
					// Until loadBitmap has set both dimensions, the task only reschedules itself.
					if (imageHeight != 0 && imageWidth != 0) {

						if (scrollDirection == 0) {
							// Turns around when the next step would pass the last offset that
							// still fills the view; the visible width in bitmap pixels is
							// viewWidth / viewHeight * imageHeight. Example: a 600x300 view and a
							// 1200x400 bitmap give a visible width of 800, so offset turns back
							// near 400, moving 0.3 per tick.
							if (offset + viewHeight * scrollRatio / imageHeight > imageWidth - viewWidth / viewHeight * imageHeight) {
								scrollDirection = 1;
							}
						} else {
							// Moving right, turns around before a step would take offset below 0.
							if (offset - viewHeight * scrollRatio / imageHeight < 0) {
								scrollDirection = 0;
							}
						}

						if (scrollDirection == 0) {
							offset += viewHeight * scrollRatio / imageHeight;
						} else {
							offset -= viewHeight * scrollRatio / imageHeight;
						}

						invalidate();
					}
					// Posted once from init, then reschedules itself every scrollDelay ms, even
					// before the image has loaded; nothing in this class removes the callback.
					postDelayed(scrollTask, scrollDelay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Queues the first run on the UI thread, where the task changes offset and calls
		// invalidate.
		post(scrollTask);
		this.context = context;
	}

	private void drawScrolledBitmap(Canvas canvas) {
		// dx is the right edge of the visible window in bitmap pixels: the view width scaled to
		// bitmap units, plus offset. With the 600x300 view and 1200x400 bitmap at offset 100, dx =
		// 800 + 100 = 900, which is under 1200, so the slice 100..900 is stretched over the whole
		// view.
		float dx = viewWidth * imageHeight / viewHeight + offset;
		if (dx < imageWidth) {
			srcPoints[0] = srcPoints[6] = offset;
			srcPoints[1] = srcPoints[3] = 0;
			srcPoints[2] = srcPoints[4] = dx;
			srcPoints[5] = srcPoints[7] = imageHeight;

			dstPoints[0] = dstPoints[6] = 0;
			dstPoints[1] = dstPoints[3] = 0;
			dstPoints[2] = dstPoints[4] = viewWidth;
			dstPoints[5] = dstPoints[7] = viewHeight;

			matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);
			canvas.drawBitmap(bitmap, matrix, null);

		} else {
			// Here the window reaches or passes the bitmap's right edge. dx1 is how many view
			// pixels the tail offset..imageWidth covers at the same scale, and the second draw
			// fills the rest of the view from the bitmap's left edge, up to dx - imageWidth.
			float dx1 = viewHeight * (imageWidth - offset) / imageHeight;

			srcPoints[0] = srcPoints[6] = offset;
			srcPoints[1] = srcPoints[3] = 0;
			srcPoints[2] = srcPoints[4] = imageWidth;
			srcPoints[5] = srcPoints[7] = imageHeight;

			dstPoints[0] = dstPoints[6] = 0;
			dstPoints[1] = dstPoints[3] = 0;
			dstPoints[2] = dstPoints[4] = dx1;
			dstPoints[5] = dstPoints[7] = viewHeight;

			matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);
			canvas.drawBitmap(bitmap, matrix, null);

			// 第二段：从图片开头接着绘制
			srcPoints[0] = srcPoints[6] = 0;
			srcPoints[1] = srcPoints[3] = 0;
			srcPoints[2] = srcPoints[4] = dx - imageWidth;
			srcPoints[5] = srcPoints[7] = imageHeight;

			dstPoints[0] = dstPoints[6] = dx1;
			dstPoints[1] = dstPoints[3] = 0;
			dstPoints[2] = dstPoints[4] = viewWidth;
			dstPoints[5] = dstPoints[7] = viewHeight;

			matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	private void loadBitmap() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Requested size is 1200 pixels, capped at StoragePaths.screenHeight.
					int size = 600 * 2;
					if (StoragePaths.screenHeight <= size) {
						size = StoragePaths.screenHeight;
					}
					// get() blocks until Glide delivers the bitmap, which is why this runs on its
					// own thread; a failure is only printed and leaves the previous bitmap and
					// sizes in place.
					bitmap = Glide.with(context).load(imageId).asBitmap().centerCrop().into(size, size).get();
					imageWidth = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					// postInvalidate because this thread is not the UI thread.
					postInvalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needsInit) {
			needsInit = false;
			initDrawResources();
		}
		canvas.setDrawFilter(drawFilter);
		try {
			if (bitmap != null && !bitmap.isRecycled()) {
				// Images wider than the view's aspect ratio scroll sideways; others are drawn into
				// the view through srcRect, the image's full width and the top part of its height
				// that has the view's aspect ratio, in image pixels.
				if (imageWidth / imageHeight > viewWidth / viewHeight) {
					drawScrolledBitmap(canvas);
				} else {
					srcRect.set(0, 0, (int) imageWidth, (int) (imageWidth * viewHeight / viewWidth));
					dstRect.set(0, 0, (int) viewWidth, (int) viewHeight);
					canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
				}
				// The mask covers the content size from 0,0 and is drawn only once a usable bitmap
				// exists, so the view shows nothing of its own before loading.
				canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
		// Each call starts a new loader thread; the bitmap and its dimensions are replaced when
		// that thread finishes.
		loadBitmap();
	}

	public void setMaskColor(int startColor, int endColor) {
		maskStartColor = startColor;
		maskEndColor = endColor;

		// This gradient runs diagonally across the view, unlike the vertical one from
		// initDrawResources. If called before the first draw, viewWidth and viewHeight are still
		// 0, and initDrawResources later replaces this gradient with a vertical one built from the
		// new colours.
		gradient = new LinearGradient(0, 0, viewWidth, viewHeight, maskStartColor, maskEndColor, Shader.TileMode.MIRROR);
		maskPaint.setShader(gradient);
		invalidate();
	}

}
