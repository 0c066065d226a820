/*
 * Draws a row of five star outlines and lets a touch or drag choose a score from 0 to 5. Each star
 * is painted grey, and then painted orange clipped to the part of the star the score covers.
 * setStarMark clamps the score to 0–5, rounds it up when integer mode is on, and redraws. Drawing
 * and touch handling size stars with the same getStarSize, so where a star is drawn and where it
 * is hit always match.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 星级评分控件：5颗星，点击或滑动选择分数。
 * setIntegerMark(true)时只取整颗星（向上取整）。
 */
public class RatingBar extends View {

    private static final int STAR_COUNT = 5;

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final int defaultStarSize;
    private final int starSpace;
    private boolean integerMark;
    /**
     * Kept within 0..STAR_COUNT by setStarMark, which every assignment goes through.
     */
    private float starMark;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(Color.rgb(0xFF, 0xB4, 0x00));
        emptyPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        // 24dp becomes whole pixels for the preferred star size, for example 48px at density 2.
        defaultStarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        starSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setClickable(true);
    }

    /**
     * @param integerMark true时分数只取整数
     */
    public void setIntegerMark(boolean integerMark) {
        this.integerMark = integerMark;
        // Re-applies the current score so turning integer mode on rounds it at once, for example
        // 2.3 becomes 3. Turning it off later does not bring back the fraction.
        setStarMark(starMark);
    }

    /**
     * @return 当前分数（0-5）
     */
    public float getStarMark() {
        return starMark;
    }

    public void setStarMark(float mark) {
        if (mark < 0) {
            mark = 0;
        } else if (mark > STAR_COUNT) {
            mark = STAR_COUNT;
        }
        // Ceiling rounding means any touch inside a star selects it whole, for example 0.1 becomes
        // 1, while 0 stays 0.
        starMark = integerMark ? (float) Math.ceil(mark) : mark;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is five stars plus four gaps (144dp) plus padding. resolveSize applies
        // any exact or at-most limit from the parent.
        int width = resolveSize(getPaddingLeft() + getPaddingRight() + defaultStarSize * STAR_COUNT + starSpace * (STAR_COUNT - 1), widthMeasureSpec);
        int height = resolveSize(getPaddingTop() + getPaddingBottom() + defaultStarSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float getStarSize() {
        // Stars stay square and must fit both a fifth of the width left after the gaps and the
        // whole inner height. For example, width 300, gap 12 and height 40 give min(50.4, 40) =
        // 40.
        float byWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - starSpace * (STAR_COUNT - 1)) / (float) STAR_COUNT;
        float byHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(byWidth, byHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = getStarSize();
        if (size <= 0) {
            return;
        }
        // Centres the stars vertically. They stay left-aligned, so any extra width is left empty
        // on the right.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (size + starSpace);
            buildStar(left, top, size);
            canvas.drawPath(starPath, emptyPaint);
            // Gives the share of star i that is filled. With a score of 2.5, stars 0 and 1 get 1,
            // star 2 gets 0.5, and stars 3 and 4 get 0, so they are not painted orange.
            float fill = Math.min(1f, Math.max(0f, starMark - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                canvas.drawPath(starPath, markPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float left, float top, float size) {
        // The single path is reused for every star, so it must be cleared first.
        starPath.reset();
        float cx = left + size / 2;
        float cy = top + size / 2;
        float outer = size / 2;
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            // Places ten points 36° apart, starting straight up at -90°, alternating between the
            // outer tip radius and an inner radius of 40%.
            double angle = Math.toRadians(-90 + i * 36);
            float r = (i % 2 == 0) ? outer : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy + r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float size = getStarSize();
                if (size > 0) {
                    float x = event.getX() - getPaddingLeft();
                    float step = size + starSpace;
                    // For example, with size 50, gap 12 and x = 80: step is 62, index is 1, inStar
                    // is 0.36, and the score is 1.36. A touch in a gap clamps to 1 (a full star).
                    // A touch past the last star is clamped to 5 by setStarMark, and one left of
                    // the padding gives 0.
                    int index = (int) (x / step);
                    float inStar = Math.min(1f, Math.max(0f, (x - index * step) / size));
                    setStarMark(index + inStar);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Fires on release so click listeners and accessibility see a single click
                    // after a drag.
                    performClick();
                }
                // Consuming DOWN is what makes the later MOVE and UP events arrive here.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
