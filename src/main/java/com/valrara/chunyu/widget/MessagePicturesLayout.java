/*
 * Keeps nine ImageViews that are created once and reused. set shows the first count of them, loads
 * thumbnails with Glide and hides the rest. onMeasure and onLayout place the visible views as
 * square cells in a grid. The cell size comes from the available width, so the two-column layout
 * for four images uses the same cell as three columns, and a click passes copies of the visible
 * views and the full-size URL list.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态/吐槽的图片九宫格：最多9张，1张时显示大图，4张时两列，其余三列。
 * 点击某张图片时把它、本组全部图片和对应的大图地址交给Callback。
 */
public class MessagePicturesLayout extends FrameLayout implements View.OnClickListener {

    public static final int MAX_DISPLAY_COUNT = 9;

    public interface Callback {
        void onPictureClick(ImageView clicked, List<ImageView> all, List<String> urls);
    }

    /**
     * imageViews always holds all nine children. visibleViews is the shown prefix in order, and
     * the two URL lists run parallel to it by index.
     */
    private final List<ImageView> imageViews = new ArrayList<ImageView>();
    private final List<ImageView> visibleViews = new ArrayList<ImageView>();
    private final List<String> thumbUrls = new ArrayList<String>();
    private final List<String> fullUrls = new ArrayList<String>();
    /**
     * A 4 dp gap, used both between columns and between rows.
     */
    private final int space;
    private Callback callback;

    public MessagePicturesLayout(Context context) {
        this(context, null);
    }

    public MessagePicturesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (int i = 0; i < MAX_DISPLAY_COUNT; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.LTGRAY);
            imageView.setVisibility(View.GONE);
            imageView.setOnClickListener(this);
            imageViews.add(imageView);
            addView(imageView);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * @param thumbs 缩略图地址
     * @param fulls  对应的大图地址
     */
    public void set(List<String> thumbs, List<String> fulls) {
        thumbUrls.clear();
        fullUrls.clear();
        visibleViews.clear();
        // More than nine thumbnails are cut to nine. A null list gives a count of 0, which hides
        // the whole layout.
        int count = thumbs == null ? 0 : Math.min(MAX_DISPLAY_COUNT, thumbs.size());
        for (int i = 0; i < count; i++) {
            thumbUrls.add(thumbs.get(i));
            // A missing or short fulls list falls back to the thumbnail: with 3 thumbs and 2
            // fulls, the third entry uses its thumbnail URL.
            fullUrls.add(fulls != null && i < fulls.size() ? fulls.get(i) : thumbs.get(i));
        }
        for (int i = 0; i < MAX_DISPLAY_COUNT; i++) {
            ImageView imageView = imageViews.get(i);
            if (i < count) {
                imageView.setVisibility(View.VISIBLE);
                visibleViews.add(imageView);
                Glide.with(getContext()).load(thumbUrls.get(i)).centerCrop().into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
                // Hidden views drop their old image so nothing stale remains in them.
                imageView.setImageDrawable(null);
            }
        }
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    private int getColumnCount(int count) {
        if (count == 1) {
            return 1;
        }
        // Four images use 2 columns, a single image uses 1, and any other count uses 3; for
        // example, 5 images fill 3 columns.
        return count == 4 ? 2 : 3;
    }

    private int getCellSize(int width, int count) {
        if (count == 1) {
            // 单张图片占三分之二宽度
            return width * 2 / 3;
        }
        // With a width of 300 px and a 12 px gap, each cell is (300 - 24) / 3 = 92 px.
        return (width - space * 2) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = visibleViews.size();
        if (count == 0) {
            // With nothing to show, the view takes zero height.
            setMeasuredDimension(width, 0);
            return;
        }
        int columns = getColumnCount(count);
        // Rounds up: 5 images in 3 columns give (5 + 2) / 3 = 2 rows.
        int rows = (count + columns - 1) / columns;
        int cell = getCellSize(width - getPaddingLeft() - getPaddingRight(), count);
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (ImageView imageView : visibleViews) {
            imageView.measure(cellSpec, cellSpec);
        }
        // Two rows of 92 px plus one 12 px gap give 196 px, plus top and bottom padding.
        int height = rows * cell + (rows - 1) * space + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = visibleViews.size();
        if (count == 0) {
            return;
        }
        int columns = getColumnCount(count);
        // The cell is recomputed from the final width in the same way as onMeasure, so the layout
        // matches the measured size.
        int cell = getCellSize(right - left - getPaddingLeft() - getPaddingRight(), count);
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int column = i % columns;
            // Index 4 with 3 columns lands at row 1, column 1: 104 px right and down from the
            // padding when the cell is 92 px and the gap 12 px.
            int l = getPaddingLeft() + column * (cell + space);
            int t = getPaddingTop() + row * (cell + space);
            visibleViews.get(i).layout(l, t, l + cell, t + cell);
        }
    }

    @Override
    public void onClick(View v) {
        // indexOf ignores any view not currently shown. The lists are copied so the callback
        // cannot change this layout's own lists.
        int index = visibleViews.indexOf(v);
        if (index >= 0 && callback != null) {
            callback.onPictureClick((ImageView) v, new ArrayList<ImageView>(visibleViews), new ArrayList<String>(fullUrls));
        }
    }
}
