/*
 * Drives a header View in a CoordinatorLayout through one offset value. Nested scrolls and flings
 * change the offset. setOffset applies it as translationY to the header and to every child placed
 * after it, and reports when the header switches between fully hidden and partly shown. Finger
 * drags set the offset at once, while flings, snapping and collapse animate it with one
 * ValueAnimator that any new vertical scroll cancels. header and parentLayout are captured in
 * onLayoutChild, so nothing moves before the first layout.
 */
package com.valrara.chunyu.behavior;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * 可收起的头部广告栏（放在CoordinatorLayout里的头部View上，app:layout_behavior指定本类）。
 * 列表向上滚动时先把头部推出屏幕，向下滚到顶时再拉出来；头部之后的兄弟View从CoordinatorLayout
 * 顶部开始布局，由本类平移到头部下方，随头部一起移动。
 * 头部完全收起时回调onHeaderHidden，重新露出时回调onHeaderShown。
 */
public class HeaderBannerBehavior extends CoordinatorLayout.Behavior<View> {

    private static final int ANIMATION_DURATION = 250;

    public interface HeaderStateListener {
        void onHeaderShown();

        void onHeaderHidden();
    }

    private HeaderStateListener headerStateListener;
    private View header;
    private CoordinatorLayout parentLayout;
    /**
     * 头部向上平移的距离，0为完全展开，-header高度为完全收起
     */
    private int offset;
    /**
     * Starts true, and the listener fires only on a change; a first layout with a zero-height
     * header gives offset 0, which is not above -0, so onHeaderHidden is reported.
     */
    private boolean headerShown = true;
    private ValueAnimator animator;

    public HeaderBannerBehavior() {
    }

    public HeaderBannerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderStateListener(HeaderStateListener listener) {
        this.headerStateListener = listener;
    }

    /**
     * @return 头部还有一部分露在屏幕上时为true
     */
    public boolean isHeaderShown() {
        return headerShown;
    }

    /**
     * 收起头部
     */
    public void collapse() {
        if (header != null) {
            // Before the first layout header is null and collapse does nothing.
            animateOffsetTo(-header.getHeight());
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The child keeps its normal layout position; collapsing is done only with translation.
        parent.onLayoutChild(child, layoutDirection);
        header = child;
        // The layout listener is added once per parent, since parentLayout records which parent
        // already has one.
        if (parentLayout != parent) {
            parentLayout = parent;
            // 兄弟View在头部之后才布局，等整个CoordinatorLayout布局完再把它们移到头部下方
            parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs again after the whole parent is laid out, because siblings after the
                    // header are positioned later and only then are their getTop values current.
                    if (header != null && v == parentLayout) {
                        setOffset(Math.max(offset, -header.getHeight()));
                    }
                }
            });
        }
        // Math.max clamps a stale offset when the header got shorter: offset -300 with a new
        // height of 200 becomes -200.
        setOffset(Math.max(offset, -child.getHeight()));
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                       View target, int axes, int type) {
        boolean vertical = (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
        // Cancelling a running snap or fling animation lets the finger take over the offset.
        if (vertical && animator != null) {
            animator.cancel();
        }
        return vertical;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy,
                                  int[] consumed, int type) {
        // 向上滚动时先收起头部
        if (dy > 0 && offset > -child.getHeight()) {
            int newOffset = Math.max(-child.getHeight(), offset - dy);
            // Example: height 200, offset -150, dy 80 gives newOffset max(-200, -230) = -200, so
            // 50 px are consumed here and the list scrolls the other 30.
            consumed[1] = offset - newOffset;
            setOffset(newOffset);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // 列表已滚到顶还在向下拉时展开头部
        if (dyUnconsumed < 0 && offset < 0) {
            // Example: offset -120 and dyUnconsumed -50 give min(0, -70) = -70, so the header
            // comes down by the amount the list could not scroll.
            setOffset(Math.min(0, offset - dyUnconsumed));
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX,
                                    float velocityY) {
        if (velocityY > 0 && offset > -child.getHeight()) {
            // An upward fling while the header still shows animates it fully hidden, and returning
            // true consumes the fling so the list does not fling too.
            animateOffsetTo(-child.getHeight());
            return true;
        }
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        // 停在半路时吸附到最近的状态
        if (offset < 0 && offset > -child.getHeight() && (animator == null || !animator.isRunning())) {
            // Snaps to whichever end is nearer: with height 200, offset -120 is past -100 and
            // hides, while -80 opens; an odd height is halved by integer division.
            animateOffsetTo(offset < -child.getHeight() / 2 ? -child.getHeight() : 0);
        }
    }

    private void animateOffsetTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        // After cancelling, an animation to the current offset is skipped because nothing would
        // move.
        if (target == offset) {
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animation frame goes through setOffset, so siblings and the listener
                // follow the animation.
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        if (header == null) {
            return;
        }
        header.setTranslationY(offset);
        if (parentLayout != null) {
            // 头部之后的View紧贴在头部下边
            int below = header.getBottom() + offset;
            boolean after = false;
            // Only children after the header in child order are moved; children before it keep
            // their translation.
            for (int i = 0; i < parentLayout.getChildCount(); i++) {
                View sibling = parentLayout.getChildAt(i);
                if (sibling == header) {
                    after = true;
                } else if (after) {
                    sibling.setTranslationY(below - sibling.getTop());
                }
            }
        }
        // 头部高度为0（广告还没加载）时不算显示
        boolean shown = offset > -header.getHeight();
        if (shown != headerShown) {
            headerShown = shown;
            if (headerStateListener != null) {
                if (shown) {
                    headerStateListener.onHeaderShown();
                } else {
                    headerStateListener.onHeaderHidden();
                }
            }
        }
    }
}
