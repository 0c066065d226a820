/*
 * Paged, pull-to-refresh list fragment that decides on each load whether to call the server or
 * reuse cached data. loadData picks the page and asks shouldRequest whether the stored request
 * time is stale. If it is not, it restores the saved page and lets the subclass show its cache;
 * otherwise it marks a load in flight and calls onDataReady. onResponse and the showToast override
 * close a load: success stores the request time and page under keys built from loadId, and failure
 * rolls back a load-more page and shows an error state. A scroll listener calls loadMore when
 * scrolling stops on the last item while hasMore is set, and updateFooter recomputes hasMore from
 * the item count.
 */
package com.support.libs.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.R;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.config.PrefsHelper;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.MyImageSwitcher;
import com.support.libs.widgets.MyRecyclerView;

import org.json.JSONObject;

public abstract class BaseRecyclerListFragment extends BaseFragment implements HeaderFooterAdapter.ItemClickListener {

    protected MyRecyclerView recyclerView;

    protected RecyclerView.Adapter adapter;

    protected MyImageSwitcher imageSwitcher;

    protected LinearLayoutManager layoutManager;

    protected SwipeRefreshLayout refreshLayout;

    protected View topView;

    protected EmptyView emptyView;

    /**
     * Suffix of the two preference keys that hold this list's last request time and page, so lists
     * with different ids keep separate caches; read from the "load_id" argument and 0 when that is
     * absent.
     */
    protected int loadId;

    /**
     * page position for loading from server, reset to 1 on refresh.
     * the count is from one.
     */
    protected int currentPage = 1;

    protected int startPage = 1;

    /**
     * True from the moment loadData hands off to onDataReady until onResponse or showToast runs;
     * it stops the scroll listener from starting a second load in the meantime.
     */
    protected boolean isLoading;

    /**
     * Records whether the load in flight is a load-more, so showToast knows to undo the page
     * increment.
     */
    private boolean isLoadingMore;

    /**
     * Set by every loadData call, cached or not, so onResume triggers only the first automatic
     * load.
     */
    protected boolean hasLoaded;

    private int noDataImageRes;

    private int networkErrorImageRes;

    /**
     * Last visible adapter position, refreshed in onScrolled and again, as completely visible,
     * when the scroll state changes; compared with itemCount - 1 to detect the end of the list.
     */
    private int lastVisiblePosition = 0;

    /**
     * Direction of the latest onScrolled delta, where dy >= 0 counts as down; cleared when a drag
     * starts, so a drag that settles at the top can fire onTopReached.
     */
    private boolean isScrollingDown;

    /**
     * When true, topView is shown or hidden during scrolling, so the layout must then contain
     * R.id.top_view.
     */
    protected boolean showTopView = false;

    /**
     * Gates loadMore and decides whether reaching the end of the list shows the no-more toast;
     * recomputed by updateFooter.
     */
    protected boolean hasMore = true;

    /**
     * Static, so a change applies to every instance; updateFooter treats an item count that is a
     * whole multiple of it as a sign that more pages may exist.
     */
    public static int pageSize = 20;

    /**
     * Called from loadData only when a server request is due, after isLoading and isLoadingMore
     * are set and currentPage holds the page to fetch.
     */
    protected abstract void onDataReady();

    /**
     * Called from loadData when the stored request time is still fresh but hasCache reports
     * nothing to show.
     */
    protected abstract void onNoCache();

    protected abstract boolean hasCache();

    /**
     * Reuses an adapter that outlived a destroyed view and creates one only the first time;
     * onDestroy detaches it from the list but keeps the field.
     */
    protected void initAdapter() {
        if (adapter == null) {
            adapter = createAdapter();
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so recyclerView has already been found by this point.
        initAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here; a missing layout id keeps the one BaseFragment chose.
        layoutResId = getArguments().getInt("layoutResId", layoutResId);
        loadId = getArguments().getInt("load_id");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Nothing is wired without an inflated view; every later step assumes the view contains
        // R.id.my_list.
        if (view == null) {
            return null;
        }


        recyclerView = (MyRecyclerView) view.findViewById(R.id.my_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.my_refresh_layout);

        // Built before any scroll callback, since those read its visible positions; an override of
        // createLayoutManager must still return a LinearLayoutManager.
        layoutManager = createLayoutManager();

        recyclerView.setLayoutManager(layoutManager);

        topView = view.findViewById(R.id.top_view);
        if (topView != null) {
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // && binds tighter than ||, so a tap retries only when the state is neither
                    // LOADING nor NO_DATA (for example NETWORK_ERROR), and a tap while offline
                    // does nothing.
                    if (emptyView == null
                            || emptyView.getState() != EmptyView.State.LOADING
                            && emptyView.getState() != EmptyView.State.NO_DATA) {

                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            showEmptyState(EmptyView.State.LOADING, true);
                            // refresh=true resets currentPage to 1, and because shouldRequest
                            // returns true for every refresh, this always issues a request.
                            loadData(true, false);
                        }
                    }
                }
            });
        }

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        if (refreshLayout != null) {
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Uses completely visible positions, unlike onScrolled, so the end check below
                // needs the last item fully on screen.
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrollingDown = false;
                }
                // The top counts as reached when the list cannot scroll up, item 0 is fully
                // visible, scrolling has stopped and the last movement was not downward.
                if (!recyclerView.canScrollVertically(-1) && firstVisiblePosition == 0 && newState == RecyclerView.SCROLL_STATE_IDLE && !isScrollingDown) {
                    onTopReached();
                    Log.d("baseactivity", "canScrollVertically");

                }
                // Example: with 40 items and a last completely visible position of 39, 39 + 1 ==
                // 40, so a load-more starts if hasMore is set and nothing is loading.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        // it means scrolling ended
                        && hasMore
                        && !isLoading
                        && canLoadMore()
                        // we load new items only we could load more.
                        && lastVisiblePosition + 1 == BaseRecyclerListFragment.this.recyclerView.getAdapter().getItemCount()) {

                    loadMore();

                } else if (recyclerView.computeVerticalScrollOffset() > 0 && !recyclerView.canScrollVertically(1) &&
                        newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == BaseRecyclerListFragment.this.recyclerView.getAdapter().getItemCount()) {
                    // Reached when the list is scrolled away from the top, cannot scroll further
                    // down and rests on the last item without the load-more conditions holding;
                    // the toast appears only when hasMore is false, not while a load is running.
                    if (!hasMore) {
                        ToastUtils.showMessage(activity, "没有更多了");
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isScrollingDown = dy >= 0;
                if (showTopView) {
                    // findFirstVisibleItemPosition counts partly visible items, so the button
                    // appears from the fourth item on (index 3).
                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                    // show the top button only after scrolling past the first items
                    topView.setVisibility(firstItem > 2 ? View.VISIBLE : View.INVISIBLE);
                }
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // The subclass hook runs after lastVisiblePosition has been updated.
                BaseRecyclerListFragment.this.onScrolled(recyclerView, dx, dy);
            }
        });

        // initAdapter sets the same listener, so both paths register this fragment for item
        // clicks.
        recyclerView.setOnItemClickListener(this);

        // Subclass setup runs last, after the list, the refresh layout and the empty view are
        // wired.
        initViews(inflater, view);

        return view;
    }

    /**
     * hook for subclasses, called on every scroll of the list
     */
    protected void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            // Detaching releases the list's hold on the adapter; the adapter field is kept and
            // reused by initAdapter.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (imageSwitcher != null) {

            if (hidden) {
                imageSwitcher.stopAutoSwitch();
            } else {
                imageSwitcher.startAutoSwitch();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageSwitcher != null) {
            imageSwitcher.stopAutoSwitch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads, and loadData(false, false) may serve cached data instead of
        // making a request.
        if (!hasLoaded) {
            loadData(false, false);
        }
        if (imageSwitcher != null) {
            imageSwitcher.startAutoSwitch();
        }
    }

    /**
     * use to show empty view
     */
    protected void showEmptyState(final EmptyView.State state, boolean delayed) {
        // There is only one delayed retry: the retry passes delayed=false, so if the empty view is
        // still missing after 2000 ms, nothing is shown.
        if (emptyView == null && delayed) {
            // the empty view is not there yet, try once more after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmptyState(state, false);
                }
            }, 2000);
        } else if (emptyView != null) {

            // A NullPointerException from a missing adapter is swallowed, and the list is then
            // treated as empty.
            try {
                // if item shown, do not open empty-view
                if (recyclerView.getAdapter().getItemCount() > 0) {
                    return;
                }
            } catch (NullPointerException ignored) {
            }

            // NO_DATA while offline becomes NETWORK_ERROR; this branch sets only the state and
            // leaves the visibility of the empty view and the list as they were.
            if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
                emptyView.setState(EmptyView.State.NETWORK_ERROR, networkErrorImageRes);
            } else {
                // The empty view takes the list's place; the list becomes INVISIBLE, so it keeps
                // its layout space.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setState(state, null);
                recyclerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    /**
     * stop the refresh layout progress bar
     */
    protected void stopRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * do task for loading with parameters
     */
    protected void loadData(boolean refresh, boolean loadMore) {

        if (StoragePaths.debugEnabled) {
            Log.d("Lib.Fragment", "refresh:" + refresh + "," + "loadMore:" + loadMore + "mLoaderId:" + this.loadId);
        }

        // Page arithmetic: a refresh resets to 1 and a load-more advances, for example from page 2
        // to 3; showToast moves it back if that load fails.
        if (refresh) {

            currentPage = 1;
        }

        if (loadMore) {
            currentPage++;
        }

        // check if it is necessary to do request from server
        boolean load = shouldRequest(refresh, loadMore, 0);

        // Set before the branch, so even a cached load counts as done for onResume.
        hasLoaded = true;

        if (!load) {

            // Restores the page saved by the last successful onResponse (default 1), so a later
            // load-more continues after the cached pages.
            currentPage = PrefsHelper.getRequestTimePrefs(activity).getInt("prefs_topic_list_current_page_" + loadId, 1);
            if (refresh) {
                currentPage = 1;
            }

            // The cache is fresh by time but holds nothing for the subclass, so onNoCache decides
            // what to show.
            if (!hasCache()) {
                onNoCache();
            }

        } else {
            // LOADING is shown only while the list has no items (see showEmptyState).
            showEmptyState(EmptyView.State.LOADING, false);
        }

        if (load) {

            // The flags are set before onDataReady, so a response or error that arrives from it
            // finds them already in place.
            isLoading = true;
            isLoadingMore = loadMore;
            onDataReady();
        }
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract void initViews(LayoutInflater inflater, View view);

    /**
     * parse response
     */
    protected abstract boolean parseResponse(JSONObject response);

    /**
     * use to show empty view with message
     */
    protected void showEmptyMessage(String message) {
        if (emptyView != null) {

            // A null or empty message falls back to a default placeholder text.
            if (TextUtils.isEmpty(message)) {
                message = "这里什么都没有";
            }

            // Being offline takes priority over the no-data state, and as in showEmptyState, this
            // branch does not change visibility.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {

                emptyView.setState(EmptyView.State.NETWORK_ERROR, message, networkErrorImageRes);
            } else {

                emptyView.setVisibility(View.VISIBLE);
                emptyView.setState(EmptyView.State.NO_DATA, message, noDataImageRes);
            }
        }
    }

    @Override
    protected void onResponse(JSONObject response) {

        // Every finished load ends the refresh spinner and releases isLoading, even when parsing
        // fails.
        stopRefresh();
        isLoading = false;


        // Request time and page are saved only after parseResponse succeeds, so a failed parse
        // leaves the cache stale and the next resume requests again. A body without a "result"
        // object is not parsed and counts as a failed parse.
        if (activity != null && response.optJSONObject("result") != null && parseResponse(response)) {

            // commit() writes synchronously; the page key matches the one loadData reads, and the
            // time key matches by name the one shouldRequest reads through
            // PrefsHelper.getLongPref.
            SharedPreferences.Editor editor = PrefsHelper.getRequestTimePrefs(activity).edit();
            editor.putLong("prefs_topic_list_last_request_" + loadId, System.currentTimeMillis());

            editor.putInt("prefs_topic_list_current_page_" + loadId, currentPage);
            editor.commit();
        }
    }

    @Override
    protected void showToast(String message) {
        // Used as the failure path: besides showing the message, it resets the loading state.
        super.showToast(message);

        // Undoes the increment from loadData, for example page 4 back to 3, so the next load-more
        // asks for the same page again.
        if (isLoading && isLoadingMore) {
            currentPage--;
        }
        isLoading = false;
        stopRefresh();

        // Appears only while the list is empty, since showEmptyState returns early when items
        // exist.
        showEmptyState(EmptyView.State.NETWORK_ERROR, false);
    }

    /**
     * Hook for subclasses, called when the list settles at the very top after a scroll that was
     * not downward.
     */
    protected void onTopReached() {

    }

    protected LinearLayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    /**
     * Call this after the adapter changes. With pageSize 20, 40 items gives 40 % 20 == 0, so
     * hasMore stays true; 35 items or 0 items sets it to false; a full last page leaves it true.
     */
    protected void updateFooter() {

        if (adapter.getItemCount() != 0 && adapter.getItemCount() % pageSize == 0 && canLoadMore()) {
            hasMore = true;
        } else {
            hasMore = false;
        }

        if (StoragePaths.debugEnabled) {
            Log.i("Lib.Fragment", "Footer visible: , mPageNo:" + currentPage + ", size:" + recyclerView.getAdapter().getItemCount()
                    + ",mCanLoadMore:" + canLoadMore());
        }
    }

    protected boolean canLoadMore() {
        // it can be overrode for judging whether can load more items
        return true;
    }

    /**
     * Only a plain load (neither refresh nor load-more) can skip the request; the other two kinds
     * always return true. loadData always passes 0 for defaultInterval, so the interval is chosen
     * here by connection type: 3,600,000 ms on wifi and 43,200,000 ms otherwise.
     */
    protected boolean shouldRequest(boolean refresh, boolean loadMore, long defaultInterval) {
        boolean request = true;

        if (!refresh && !loadMore) {
            // A missing time reads as 0 and forces a request. Example on wifi: a last request 30
            // minutes ago is 1,800,000 ms, under 3,600,000, so no request is made, while 90
            // minutes ago would trigger one. Math.abs makes a stored time that is ahead of the
            // clock count by its distance as well.
            long lastRequest = PrefsHelper.getLongPref(activity, "prefs_topic_list_last_request_" + loadId, 0);

            if (defaultInterval != 0) {
                // it means it use default interval, do no thing but just use it
            } else {
                // cache interval is 1 hour on wifi and 12 hours otherwise.
                if (NetworkUtils.isWifiConnected(activity)) {

                    // it means it is wifi connected.
                    defaultInterval = 60 * 60 * 1000;
                } else {

                    // the value will be 12 hours.
                    defaultInterval = 12 * 60 * 60 * 1000;
                }
            }

            // there is no request cache, request it immediately
            // or it is beyond reset time, reset it.
            if (lastRequest == 0 || Math.abs(System.currentTimeMillis() - lastRequest) > defaultInterval) {

                // need request
                request = true;
            } else {
                // no need to request again
                request = false;
            }
        }

        return request;
    }

    protected void loadMore() {
        loadData(false, true);
    }

    /**
     * refresh the current page
     */
    protected void refresh() {
        loadData(true, false);
    }
}
