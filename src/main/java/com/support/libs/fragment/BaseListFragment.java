/*
 * Cursor-backed XListView fragment that adds paged network loading and a rule for how old the
 * cache may get. onCreateView wires the list, empty view, back-to-top button, item clicks,
 * pull-to-refresh and load-more. onActivityCreated creates the adapter once and starts the loader,
 * and each onResume calls requestPage(false, false). requestPage moves currentPage and asks
 * shouldRequest whether the cache is stale. If so, it calls the subclass fetch loadData2 and shows
 * LOADING; if not, it restores the saved page number and reports an empty cursor. Timestamps and
 * page numbers come from the request_time preferences, keyed by loaderId; this class only reads
 * them.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.support.libs.R;
import com.support.libs.config.PrefsHelper;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.XListView;

/**
 * Cursor列表渲染
 */
@SuppressWarnings({"unused", "deprecation"})
public abstract class BaseListFragment extends BaseCursorFragment {
    protected EmptyView emptyView;
    protected XListView listView;
    protected CursorAdapter adapter;
    /**
     * 加载数据过程中
     */
    protected boolean loading;
    protected int argLoaderId;
    /**
     * 唯一标签ID
     */
    protected String tagId;

    /**
     * 初始化过程中，子类可以对ListView进行预设
     * @param inflater 布局填充
     * @param parent 父控件
     */
    @SuppressWarnings("EmptyMethod")
    protected abstract void initListViews(LayoutInflater inflater, View parent);

    /**
     * 根据loadId 创建一个新的cursorAdapter
     * @param loadId loadId
     * @return cursorAdapter 实例
     */
    protected abstract CursorAdapter newAdapter(int loadId);

    /**
     * 相关Item点击处理
     * @param position list position
     * @param cursor cursor record
     */
    @SuppressWarnings("EmptyMethod")
    protected abstract void onPageCursorLoaded(int position, Cursor cursor);

    // If the empty view is not bound yet, the call is retried once after 2 s with delayed off, and
    // it is dropped if still unbound then; only a visible empty view changes state, and NO_DATA
    // while offline becomes NETWORK_ERROR.
    protected void showEmptyState(final EmptyView.State state, boolean delayed) {
        if (emptyView == null && delayed) {
            // new Handler() uses the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmptyState(state, false);
                }
            }, 2000L);
        } else if (emptyView != null && emptyView.isShown()) {
            if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
                emptyView.setState(EmptyView.State.NETWORK_ERROR, null);
            } else {
                emptyView.setState(state, null);
            }
        }
    }
    protected int currentPage = 1;
    protected int initialPage = 1;
    /* 是否已经初始化，主要用来判断是否需要加载数据 */
    protected boolean initialized;
    protected View topView;
    protected boolean topButtonEnabled = false;


    /**
     * 加载数据
     */
    protected void requestPage(boolean refresh, boolean loadMore) {
        // Starting from page 3, refresh gives 1 and loadMore gives 4; if both flags are set the
        // result is 2.
        if (refresh) {
            currentPage = 1;
        }
        if (loadMore) {
            currentPage += 1;
        }
        if (StoragePaths.debugEnabled) {
            Log.d("Lib.Fragment", "refresh:" + refresh + ",loadMore:" + loadMore + "mLoaderId:" + loaderId);
        }
        // A cacheTime of 0 tells shouldRequest to use its network-based default.
        boolean needRequest = shouldRequest(refresh, loadMore, 0L);
        if (needRequest) {
            loading = true;
            loadData2();
        }
        /* 无论是否发起请求都标记为已初始化 */
        initialized = true;

        if (!needRequest) {
            // Without a fetch, the page number saved under
            // "prefs_topic_list_current_page_<loaderId>" is restored, defaulting to 1; it is read
            // with getInt from the request_time file, not through PrefsHelper.getIntPref, which
            // reads user_data.
            currentPage = PrefsHelper.getRequestTimePrefs(activity).getInt("prefs_topic_list_current_page_" + loaderId, 1);
            if (refresh) {
                currentPage = 1;
            }
            // A loaded but empty cursor triggers onEmpty; a null cursor means nothing has loaded
            // yet and is skipped.
            if (cursor != null && cursor.getCount() == 0) {
                onEmpty();
            }
        } else {
            showEmptyState(EmptyView.State.LOADING, false);
        }
    }

    protected boolean moveToItem(Cursor cursor, int position, int headerSize) {
        // Header positions clamp to 0, so with one header, tapping position 0 selects the first
        // record instead of nothing.
        position = Math.max(0, position - headerSize);
        return cursor != null && cursor.moveToPosition(position);
    }


    // Shows the back-to-top view once the first visible item index is above 1, and hides it
    // otherwise, when topButtonEnabled is set.
    public class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (topButtonEnabled && topView != null) {
                if (firstVisibleItem > 1 && totalItemCount > 0) {
                    topView.setVisibility(View.VISIBLE);
                } else {
                    topView.setVisibility(View.GONE);
                }
            }
        }

    }

    protected boolean shouldRequest(boolean refresh, boolean loadMore,
                                    long cacheTime) {
        // User-triggered refresh and load-more always fetch, regardless of cache age.
        if (refresh || loadMore) {
            return true;
        }
        boolean result;
        String key = "prefs_topic_list_last_request_" + loaderId;
        // A stored value of 0 means no request has been recorded, which always counts as stale.
        long lastRequest = PrefsHelper.getLongPref(activity, key, 0L);
        if (cacheTime == 0) {
            // Default maximum age is 1 hour (3,600,000 ms) on Wi-Fi and 12 hours (43,200,000 ms)
            // otherwise; both fit in an int.
            if (NetworkUtils.isWifiConnected(activity)) {
                /* 1 小时刷新 */
                cacheTime = 1000 * 3600;
            } else {
                cacheTime = 1000 * 3600 * 12; /* 12 小时刷新 */
            }
        }
        // Taking the absolute value treats a timestamp in the future as elapsed time too; a
        // request 30 minutes ago on Wi-Fi gives 1,800,000, which is under 3,600,000, so no fetch.
        long interval = Math.abs(System.currentTimeMillis() - lastRequest);
        if (lastRequest == 0 || interval > cacheTime) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    protected void setupList() {
        // The adapter is created only once, but initLoader runs on every call.
        if (adapter == null) {
            //noinspection deprecation
            adapter = newAdapter(loaderId);
            listView.setAdapter(adapter);
        }
        initLoader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        argLoaderId = args.getInt("loaderId");
        layoutResId = args.getInt("layoutResId", layoutResId);
        tagId = args.getString("tagId");
        // BaseCursorFragment.onCreate has already read the same "loaderId" key, so this keeps the
        // same value; note that this key differs from the "load_id" used by
        // BaseCursorListFragment.
        loaderId = argLoaderId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class returns null when there is no container, and the findViewById calls below
        // need a view.
        if (rootView == null) {
            return null;
        }
        listView = (XListView) rootView.findViewById(R.id.my_list);
        topView = rootView.findViewById(R.id.top_view);
        if (topView != null) {
            topView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listView != null) {
                        listView.smoothScrollToPosition(0);
                    }
                }
            });
        }
        emptyView = (EmptyView)rootView.findViewById(R.id.empty_view);
        // There is no null check here, so the layout must contain R.id.empty_view and
        // R.id.my_list.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap retries only when no load is already showing and the network is available;
                // emptyView is bound here, so the LOADING state is applied at once, not after the
                // delay.
                if (!(emptyView != null && emptyView.getState() == EmptyView.State.LOADING)) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        showEmptyState(EmptyView.State.LOADING, true);
                        requestPage(false, false);
                    }
                }
            }
        });
        // The ListView hides itself and shows emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new ScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position, including headers, goes to onPageCursorLoaded, while the
                // cursor has already been moved to the row adjusted for headers.
                if (moveToItem(cursor, position, listView.getHeaderViewsCount())) {
                    onPageCursorLoaded(position, cursor);
                }
            }
        });
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                BaseListFragment.this.refresh();
            }

            @Override
            public void onLoadMore() {
                BaseListFragment.this.loadMore();
            }
        });
        initListViews(inflater, rootView);
        return rootView;
    }

    protected void refresh() {
        requestPage(true, false);
    }

    protected void loadMore() {
        requestPage(false, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (adapter != null) {
            // swapCursor replaces the cursor without closing it; the loader that delivered the
            // cursor keeps ownership of it.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, the cache age is checked again, so coming back to the
        // screen fetches only when the data is stale.
        requestPage(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // The network fetch started by requestPage, separate from loadData, which BaseCursorFragment
    // calls when a loader is reset.
    protected abstract void loadData2();
    protected abstract void onEmpty();
}
