/*
 * A ViewPager whose swiping can be switched off. When canScroll is false, both touch interception
 * and touch handling return false, so the pager neither pages nor consumes touches. setCurrentItem
 * still changes pages from code.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止滑动的ViewPager
 */
public class IndexViewPager extends ViewPager {

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * Defaults to true, so the pager swipes normally until setCanScroll(false) is called.
     */
    private boolean canScroll = true;

    public void setCanScroll(boolean val) {
        canScroll = val;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        // Returning false here leaves touches to the child views instead of the pager.
        if (canScroll) {
            return super.onInterceptTouchEvent(arg0);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScroll) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

}
