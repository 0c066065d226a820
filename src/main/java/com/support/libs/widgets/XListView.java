/*
 * Extends a ListView with a text header whose height follows a downward pull at the top, and a
 * text footer that starts loading more. onTouchEvent drives the header through pullDistance and
 * calls startRefresh or startLoadMore, which each set a busy flag and call the listener. The only
 * way back to idle is finishLoading, run whenever the adapter given to setAdapter reports a change
 * or invalidation.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 列表顶部下拉超过刷新高度后松开回调onRefresh，滑到底部继续上拉或点击底部回调onLoadMore；
 * 适配器数据变化（新数据到达）后头部和底部恢复原状。
 */
public class XListView extends ListView {

    /**
     * onRefresh follows a release past the refresh height; onLoadMore follows a footer click or a
     * release at the bottom, and is held off while a refresh or an earlier load runs.
     */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /* 下拉距离与手指移动距离之比 */
    private static final float PULL_RATIO = 0.5f;

    private final TextView headerView;
    private final TextView footerView;
    /**
     * Header height at which a release refreshes, 60 dp; since the header grows at half the
     * finger's speed, the finger travels about 120 dp.
     */
    private final int refreshHeight;
    private XListViewListener listener;
    private ListAdapter observedAdapter;
    /**
     * -1 means no gesture position is known yet.
     */
    private float lastY = -1;
    /**
     * Current header height in pixels while pulling, held at refreshHeight during a refresh.
     */
    private int pullDistance;
    private boolean refreshing;
    private boolean loadingMore;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            finishLoading();
        }

        @Override
        public void onInvalidated() {
            finishLoading();
        }
    };

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshHeight = dp(60);

        headerView = createStateView(context);
        // Zero height hides the header until a pull; being non-selectable, it takes no clicks or
        // selection.
        headerView.setHeight(0);
        headerView.setText("下拉刷新");
        addHeaderView(headerView, null, false);

        footerView = createStateView(context);
        footerView.setHeight(dp(48));
        footerView.setText("查看更多");
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Added in the constructor so it is in place before any adapter is set.
        addFooterView(footerView, null, false);
    }

    private TextView createStateView(Context context) {
        TextView view = new TextView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#999999"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The raw adapter is observed, not the wrapper ListView builds around it for header and
        // footer, and the previous one is released first.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded down starts from its own position instead of jumping
                // from -1.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pulls only at the top and never during a refresh; once the header is open,
                // upward moves also land here and shrink it, never below zero.
                if (!refreshing && getFirstVisiblePosition() == 0 && (pullDistance > 0 || deltaY > 0)) {
                    // 顶部下拉：拉伸头部
                    pullDistance = Math.max(0, pullDistance + (int) (deltaY * PULL_RATIO));
                    headerView.setHeight(pullDistance);
                    headerView.setText(pullDistance >= refreshHeight ? "松开刷新数据" : "下拉刷新");
                    // Keeps the first row, the header, pinned at the top while it grows; returning
                    // true stops the list from scrolling with the same move.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && pullDistance > 0) {
                    // Only a real release past the threshold refreshes; a cancel, or a release
                    // short of it, collapses the header, and the event is consumed either way.
                    if (pullDistance >= refreshHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        pullDistance = 0;
                        headerView.setHeight(0);
                    }
                    return true;
                }
                if (ev.getAction() == MotionEvent.ACTION_UP && isFooterReached()) {
                    // 已滑到底部，松开时加载下一页
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isFooterReached() {
        int count = getCount();
        // getCount includes header and footer, so at least one data row must exist; the last
        // position is the footer itself, which must be at least partly on screen.
        return count > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= count - 1;
    }

    private void startRefresh() {
        refreshing = true;
        // The header stays open at exactly the refresh height until finishLoading.
        pullDistance = refreshHeight;
        headerView.setHeight(refreshHeight);
        headerView.setText("正在刷新...");
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Repeated releases or clicks are dropped while a load or refresh is running.
        if (loadingMore || refreshing) {
            return;
        }
        loadingMore = true;
        footerView.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void finishLoading() {
        // Each busy state is reset on its own, so one adapter notification ends both a refresh and
        // a load that overlapped.
        if (refreshing) {
            refreshing = false;
            pullDistance = 0;
            headerView.setHeight(0);
            headerView.setText("下拉刷新");
        }
        if (loadingMore) {
            loadingMore = false;
            footerView.setText("查看更多");
        }
    }
}
