/*
 * Draws a score bar: a rounded outlined track, a fill proportional to the score, 19 tick marks, a
 * location icon over the last tick, and a label with the total centred on the fill's end. It also
 * shows the maximum score at the right end when the label leaves room. setPoint stores the range
 * and target and measures the label widths; onMeasure fixes the height and builds the track and
 * fill rectangles and the tick spacing. onDraw draws from those fields and then calls
 * advanceAnimation, which moves displayedValue toward targetValue and schedules another frame
 * until they match.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.config.StoragePaths;
import com.valrara.chunyu.R;

public class PointBarView extends View{
    /**
     * These sizes use StoragePaths scales read once, when the class is first loaded; later changes
     * to those scales do not affect them.
     */
    private static final float sidePadding = 40 * StoragePaths.widthScale;
    private static final float topMargin = 10 * StoragePaths.heightScale;

    private static final float barHeight = 40 * StoragePaths.heightScale;

    private float startValue;
    private int maxPoints = 100; //总分
    private int totalPoints; //当前分数
    private float displayedValue; //动画值。等于某个数的时候就会停止滚动
    private float targetValue; //目标值


    private float pointsTextWidth;
    private float totalTextWidth; //文本宽度
    private float tickSpacing; //刻度之间的间隔距离 (总共18个间隔)

    private Paint trackPaint;

    private Paint fillPaint;

    private Paint pointsPaint; //积分画笔
    private Paint totalPaint;//当前积分值画笔
    private Paint iconPaint;
    private RectF textRect; //积分框

    private RectF trackRect; //总底
    private RectF fillRect; //进度
    private static final float endPadding = 50 * StoragePaths.widthScale; //刻度首尾两端的间隙
    private Matrix matrix;
    private Bitmap locationIcon; //位置icon
    private NinePatch bubbleBackground;
    private static final float strokeInset = 5 * StoragePaths.widthScale; //内层进度与外框的间距

    private PaintFlagsDrawFilter drawFilter;

    public PointBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PointBarView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Moves displayedValue a tenth of the remaining gap per frame and snaps to the target once
     * within 0.01. Example: from 0 toward 50 it goes 5, 9.5, 13.55 and so on. Each change
     * schedules another onDraw 50 ms later; once the values match, no more frames are posted, so
     * the animation stops by itself.
     */
    private void advanceAnimation(){
        boolean needsUpdate = false;
        if (targetValue != displayedValue) {
            needsUpdate = true;

            if (Math.abs(targetValue - displayedValue) > 0.01) {
                float diff = targetValue - displayedValue;
                displayedValue += diff / 10; //每次逼近差值的十分之一
            } else {
                displayedValue = targetValue;
            }
        }
        if (needsUpdate) {
            postInvalidateDelayed(50);
        }
    }

    /**
     * 创建view
     */
    public void initViews(){
        //绘制底层
        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#232E38"));
        trackPaint.setStrokeWidth(3 * StoragePaths.heightScale);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#FD6B3A"));
        pointsPaint = new Paint();
        pointsPaint.setTextAlign(Paint.Align.CENTER);
        pointsPaint.setTextSize(22 * StoragePaths.widthScale);
        pointsPaint.setColor(getResources().getColor(R.color.colorPrimary));

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        matrix = new Matrix();

        // An OutOfMemoryError in this block is swallowed, leaving locationIcon or bubbleBackground
        // null; onDraw skips the icon when it is null or recycled.
        try {
            locationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_main_location);
            // Rescaled only when widthScale differs from 1; the original is recycled once the
            // scaled copy exists.
            if (StoragePaths.widthScale != 1){
                Bitmap tempBitmap = Bitmap.createScaledBitmap(locationIcon, (int) (locationIcon.getWidth() * StoragePaths.widthScale), (int) (locationIcon.getHeight() * StoragePaths.widthScale), true);
                locationIcon.recycle();
                locationIcon = tempBitmap;
            }

            Bitmap bgImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_main_text_bg);
            bubbleBackground = new NinePatch(bgImageBitmap, bgImageBitmap.getNinePatchChunk(), null);
        }catch (OutOfMemoryError e){
        }

        textRect = new RectF();
        textRect.top = barHeight + 12 * StoragePaths.heightScale; //图标要高过文本框
        // The label box is barHeight tall; onDraw recomputes only its left and right.
        textRect.bottom = textRect.top + barHeight;

        totalPaint = new Paint();
        totalPaint.setTextAlign(Paint.Align.CENTER);
        totalPaint.setColor(getResources().getColor(R.color.theme_color));
        totalPaint.setTextSize(22 * StoragePaths.widthScale);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // On two specific device models, the easing is skipped and the bar jumps straight to the
        // target.
        if(TextUtils.equals("vivo Y27",Build.MODEL) || TextUtils.equals("OPPO R7",Build.MODEL)){
            displayedValue = targetValue;
        }
        // Fraction of the range from startValue to maxPoints. It is capped at 1 but not floored at
        // 0, and because this is float division, maxPoints equal to startValue gives Infinity or
        // NaN rather than an exception.
        float percentage = 1.0f * (displayedValue - startValue) / (maxPoints - startValue);
        percentage = percentage > 1 ? 1 : percentage;
        //画一个圆角的进度
        float fillWidth = sidePadding + endPadding + percentage * 18 * tickSpacing;//总有18个间隔 tickSpacing
        // Equals barHeight, which is trackRect.bottom minus topMargin; each tick runs from here
        // down to the track's bottom edge.
        float bottom = topMargin + barHeight - topMargin * 1f;
        // trackRect is null until the first onMeasure, so no bar is drawn before layout.
        if (trackRect != null) {
            canvas.drawRoundRect(trackRect, barHeight / 2, barHeight / 2, trackPaint);
            if (fillRect != null) {
                //绘制进度
                fillRect.right = fillWidth;
            }
            // The fill keeps the track's rounded shape, inset by strokeInset, with a corner radius
            // shrunk by the same amount.
            canvas.drawRoundRect(fillRect, barHeight / 2 - strokeInset, barHeight / 2 - strokeInset, fillPaint);
            //进度右半部分
            float startX = fillRect.right - barHeight / 2;
            // Covers the right rounded corners with a plain rectangle one corner radius wide, so
            // the fill's leading end is square while its left end stays rounded.
            canvas.drawRect(startX + strokeInset, fillRect.top, fillRect.right, fillRect.bottom, fillPaint);
            //绘制小竖线
            for (int i = 0; i < 19; i++){ //总共18个间隔，19根线
                float startPointX = sidePadding + endPadding + tickSpacing * i;//每个竖线之间间隔为tickSpacing
                float endPointX = startPointX;
                canvas.drawLine(startPointX, bottom, endPointX, bottom + topMargin * 1f, trackPaint);
            }
        }

        //绘制icon
        if(locationIcon != null && !locationIcon.isRecycled()){
            // Centres the icon on the last tick and puts its bottom on the tick tops. That tick
            // sits at width - sidePadding - endPadding, which equals sidePadding + endPadding + 18
            // * tickSpacing.
            canvas.drawBitmap(locationIcon, getMeasuredWidth() - sidePadding - endPadding - (locationIcon.getWidth() / 2), bottom -  locationIcon.getHeight(), iconPaint);
        }
        //绘制文字
        if (textRect != null) {
            float extraPadding = sidePadding / 2.5f;
            // The label box is the measured label width plus sidePadding / 2.5 on each side,
            // centred on fillWidth.
            float halfWidth = totalTextWidth / 2 + extraPadding;
            textRect.left = fillWidth - halfWidth;
            textRect.right = fillWidth + halfWidth;
            if(textRect.right < (getMeasuredWidth() - sidePadding) - endPadding - (pointsTextWidth/2)){ // 文本框与最大分数重叠时不显示最大分数
                //最大分数
                canvas.drawText(maxPoints + "", getMeasuredWidth() - sidePadding - endPadding, textRect.top + textRect.height() / 3 * 2, pointsPaint);
            }

            //绘制真实的分数(文本)
            canvas.drawText("累计积分" + totalPoints, fillWidth, textRect.top + textRect.height() / 3 * 2, totalPaint);
        }
        advanceAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mFormWidth = getMeasuredWidth();
        // Height is fixed at two bar heights plus a margin, whatever the height spec says; the
        // width comes from super.onMeasure.
        int mFormHeight = (int) (barHeight * 2 + 10 * StoragePaths.heightScale);
        setMeasuredDimension(getMeasuredWidth(), mFormHeight);

        trackRect = new RectF(sidePadding, topMargin, getMeasuredWidth() - sidePadding, topMargin + barHeight);
        fillRect = new RectF(sidePadding + strokeInset, topMargin + strokeInset, trackRect.right - strokeInset, trackRect.bottom - strokeInset);
        // The ticks span the measured width minus sidePadding and endPadding at each end, split
        // into 18 gaps.
        tickSpacing = (getMeasuredWidth() - endPadding * 2 - sidePadding * 2) / 18;
        matrix.postTranslate(getMeasuredWidth() - endPadding - sidePadding, barHeight);

    }

    public void setPoint(int startValue, int totalPoints, int maxPoints){
        // Restarts the animation from startValue only when the shown value, truncated to an int,
        // differs from the new total. Calling again with the same total keeps the bar where it is:
        // displayedValue 80.0 and setPoint(0, 80, 100) leave it at 80.
        if((int)this.displayedValue != totalPoints){
            this.displayedValue = startValue;
        }
        this.startValue = startValue;
        this.targetValue = totalPoints;
        this.totalPoints = totalPoints;
        this.maxPoints = maxPoints;
        // Widths are measured here for onDraw's label layout; before the first call, both are 0.
        // postInvalidate lets this be called off the UI thread.
        this.pointsTextWidth = pointsPaint.measureText(maxPoints + "");
        this.totalTextWidth = totalPaint.measureText(getResources().getString(R.string.current_all_point, this.totalPoints));
        postInvalidate();
    }
}
