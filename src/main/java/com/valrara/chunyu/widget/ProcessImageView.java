/*
 * An ImageView that shades the top part of its image in proportion to progress and writes the
 * percentage over it; setProgress stores the value and requests a redraw, which may come from any
 * thread.
 */
package com.valrara.chunyu.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示自定义进度
 */
public class ProcessImageView extends ImageView {

    private int progress=0;

    private Paint paint;

    public ProcessImageView(Context context) {
        super(context);
        paint = new Paint();
    }
    public ProcessImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProcessImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);// 设置画笔的抗锯齿效果
        paint.setStyle(Paint.Style.FILL); // 设置填充
        paint.setColor(Color.parseColor("#4f000000"));

        // Integer arithmetic: height 200 and progress 30 shade rows 0 to 60. progress is not
        // clamped, so values above 100 shade past the bottom.
        canvas.drawRect(0, 0, getWidth(), getHeight()*progress/100, paint);

        paint.setTextSize(30);
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setStrokeWidth(2);


        Rect rect2 = new Rect();
        // Measured on "100%" rather than the shown text, so the x position stays fixed as the
        // digits change; y is the text baseline at half height.
        paint.getTextBounds("100%", 0, "100%".length(), rect2);
        //注意居中位置
        canvas.drawText(progress+"%", getWidth()/2-rect2.width()/2, getHeight()/2, paint);

    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
