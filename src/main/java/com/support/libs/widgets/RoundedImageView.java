/*
 * Clips the image to the largest circle that fits inside the view's padded area. onSizeChanged
 * rebuilds the circle path for each new size, and onDraw clips the canvas to that path before
 * ImageView draws, so the path must exist before the first draw.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（头像），图片裁剪为控件内切圆
 */
public class RoundedImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only the default FIT_CENTER is swapped for CENTER_CROP so the picture fills the circle;
        // any other scale type is kept.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // Example: a 200x120 view with padding 10 on every side gives 180x100 bounds, so the
        // radius is 50 around the padded centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        clipPath.reset();
        clipPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count stops the circular clip from affecting anything drawn after
        // this view.
        canvas.restoreToCount(save);
    }
}
