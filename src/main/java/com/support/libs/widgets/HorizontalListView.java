/*
 * Lays every adapter item out side by side, each exactly as wide and tall as this view, and pages
 * between them by scrolling the whole group: page p is visible when scrollX equals p times the
 * width. Touches are taken from the children only once a horizontal drag passes the touch slop.
 * onTouchEvent then follows the finger, and on release snapToPage picks a page from fling speed or
 * position and animates there through the Scroller and computeScroll. Adapter changes are not
 * applied at once but coalesced through populateTask into one populate() call on a later frame.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向分页列表：适配器的每一项占满一屏，左右滑动按页切换
 */
public class HorizontalListView extends ViewGroup {

    /**
     * Both methods fire back to back in snapToPage as soon as the target page is chosen, before
     * the scroll animation has ended.
     */
    public interface OnViewChangeListener {
        /**
         * 即将切换到position页
         */
        void onViewChanging(View view, int position);

        /**
         * 已切换到position页
         */
        void onViewChanged(View view, int position);
    }

    /* 切换页面的最小速度（dp/s） */
    private static final int MIN_FLING_VELOCITY = 400;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private ListAdapter adapter;
    private OnViewChangeListener listener;
    private VelocityTracker velocityTracker;
    /**
     * The page last chosen by snapToPage; populate clamps it when items disappear, and onLayout
     * realigns the scroll to it after a size change.
     */
    private int currentPage;
    private float lastX;
    private float downX;
    private float downY;
    /**
     * True while a horizontal drag or a running animation owns the touch stream; it is what
     * onInterceptTouchEvent returns.
     */
    private boolean dragging;

    /* 数据变化在下一帧统一重新绑定，同一次处理中的多次通知只绑定一次，且绑定时监听器已更新完状态 */
    private boolean populatePending;
    private final Runnable populateTask = new Runnable() {
        @Override
        public void run() {
            populatePending = false;
            populate();
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            schedulePopulate();
        }

        @Override
        public void onInvalidated() {
            schedulePopulate();
        }
    };

    private void schedulePopulate() {
        // The flag makes any number of notifications before the post runs cost a single pass.
        if (!populatePending) {
            populatePending = true;
            post(populateTask);
        }
    }

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Converted once to pixels: 400 dp/s at density 3 gives 1200 px/s, the unit
        // VelocityTracker reports below.
        minFlingVelocity = (int) (MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter must stop notifying, or its changes would schedule passes against the
        // new one.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // Children of the old adapter are dropped so none is passed as a convertView to the new
        // adapter, and the view returns to the first page.
        removeAllViews();
        currentPage = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        populate();
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 按适配器重新生成或绑定每一页
     */
    private void populate() {
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Child i is offered back as the convertView for item i; if the adapter returns it,
            // the view stays in place without being re-added.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i, generateDefaultLayoutParams());
            }
        }
        // Trailing children left over from a longer data set are removed from the end.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        // If the current page no longer exists, jump without animation to the last one, or to page
        // 0 when empty: with page 4 of 5 showing and 3 items left, currentPage becomes 2.
        if (currentPage >= count) {
            currentPage = Math.max(0, count - 1);
            scroller.abortAnimation();
            scrollTo(currentPage * getWidth(), 0);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the specs whatever their mode, and forces every child to exactly
        // that size so each fills one page.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans from i*width to (i+1)*width; at 1080 px wide the third child starts at
            // 2160.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a size change with no animation running, the scroll is reset to the current page
        // at the new width, so no half page shows.
        if (changed && scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A down while the Scroller is still moving is intercepted at once, so the touch
                // can catch the page mid-flight.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Only a move longer than the slop and more horizontal than vertical claims the
                // gesture; vertical moves stay with the children.
                if (dx > touchSlop && dx > dy) {
                    // 横向滑动由本控件处理，不再交给子控件
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no pages there is nothing to drag, and the event is left to others.
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive delta and scrolls toward later pages;
                // the target is clamped between the first and last page.
                int deltaX = (int) (lastX - event.getX());
                lastX = event.getX();
                int maxScroll = (getChildCount() - 1) * getWidth();
                int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second; positive means the finger moved right.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                int page;
                // A fast fling turns the page only if the drag already went that way past the
                // current page: flinging right while left of it goes back one page, flinging left
                // while right of it goes forward one.
                if (velocityX > minFlingVelocity && getScrollX() < currentPage * getWidth()) {
                    page = currentPage - 1;
                } else if (velocityX < -minFlingVelocity && getScrollX() > currentPage * getWidth()) {
                    page = currentPage + 1;
                } else {
                    // Otherwise the nearest page wins: at width 1000 and scrollX 1600, (1600 +
                    // 500) / 1000 gives page 2; Math.max guards a zero width.
                    page = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
                }
                snapToPage(page);
                // The tracker is released at the end of every gesture and obtained again on the
                // next event.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void snapToPage(int page) {
        // Clamps to existing pages; the duration is 2 ms per pixel capped at 600 ms, so a 200 px
        // snap takes 400 ms and a full 1080 px page takes 600 ms.
        page = Math.max(0, Math.min(getChildCount() - 1, page));
        int dx = page * getWidth() - getScrollX();
        if (dx != 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2));
            invalidate();
        }
        if (page != currentPage) {
            View view = getChildAt(page);
            if (listener != null) {
                listener.onViewChanging(view, page);
            }
            currentPage = page;
            if (listener != null) {
                listener.onViewChanged(view, page);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; each step moves the scroll and posts another frame until the
        // Scroller is done.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
