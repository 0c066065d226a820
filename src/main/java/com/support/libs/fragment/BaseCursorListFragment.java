/*
 * Fills a RecyclerView from cursor loaders. onCreate reads tagId, load_id and layoutResId from the
 * Bundle built by newInstance and adds DeviceUtil.hash(tagId) to the id, so fragments sharing a
 * load_id but not a tag get separate loaders. onActivityCreated runs initAdapter, which starts the
 * main loader through loadFirstPage. Results for loadId go to showCursorData, which swaps the
 * adapter's cursor and switches between list and empty view. Results for other ids are stored in
 * cursorMap and passed to onCursorLoadedById. Clicks move the cursor to the tapped row before
 * calling the subclass hooks.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.widgets.EmptyView;

import java.util.Map;

/**
 * Cursor列表渲染
 */
public abstract class BaseCursorListFragment extends BaseRecyclerListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /***
     * 参数中的 loaderId
     */
    protected int argLoadId;
    /**
     * 唯一标签ID
     */
    protected String tagId;
    protected Cursor cursor;
    protected CursorAdapter cursorAdapter;
    /**
     * Both maps are created only when usesCursorMap returns true, and the callbacks below use them
     * for every id other than loadId, so a subclass running extra loaders must override
     * usesCursorMap; this class only reads adapterMap.
     */
    protected Map<Integer, Cursor> cursorMap;
    protected Map<Integer, CursorAdapter> adapterMap;

    /**
     * 为Fragment设置参数
     * @param loaderId 默认Loader Id
     * @param fragmentClazz Fragment实例
     * @return 设置好参数的Fragment
     */
    public static BaseCursorListFragment newInstance(int loaderId, String tagId, int layoutResId, BaseCursorListFragment fragmentClazz) {
        // Arguments go on the given instance, and a null instance is returned unchanged; the keys
        // must match those read in onCreate, and this uses "load_id", not BaseCursorFragment's
        // "loaderId".
        BaseCursorListFragment t = fragmentClazz;
        if (t != null) {
            Bundle args = new Bundle(3);
            args.putString("tagId", tagId);
            args.putInt("load_id", loaderId);
            args.putInt("layoutResId", layoutResId);
            t.setArguments(args);
        }
        return t;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = createLoader(id, args);
        // createLoader must return a CursorLoader for this cast, and the 300 ms throttle limits
        // reloads caused by content changes.
        if (loader != null) {
            ((CursorLoader)loader).setUpdateThrottle(300L);
        }
        return loader;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        cursorAdapter = newAdapter();
        return cursorAdapter;
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        if (usesCursorMap()) {
            cursorMap = new ArrayMap<>();
            adapterMap = new ArrayMap<>();
        }
        // cursorAdapter is assigned only in createAdapter, so that must have run before this line.
        cursorAdapter.setRecyclerView(recyclerView);
        loadFirstPage();
    }

    /**
     * 重启指定的Loader
     * @param loaderId  Loader id
     */
    public void restartLoader(int loaderId) {
        try {
            // Replaces any existing loader with this id, so onCreateLoader runs again with fresh
            // data; failures are only logged.
            getLoaderManager().restartLoader(loaderId, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建数据Loader
     */
    @SuppressWarnings("EmptyMethod")
    protected abstract Loader<Cursor> createLoader(int loaderId, Bundle args);

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A secondary loader clears only its own adapter; if none is registered for that id,
        // control falls through and the main adapter's cursor is cleared.
        if (loader.getId() != loadId) {
            CursorAdapter loaderAdapter = adapterMap.get(loader.getId());
            if (loaderAdapter != null) {
                loaderAdapter.changeCursor((Cursor) null);
                return;
            }
        }
        if (cursorAdapter != null) {
            cursorAdapter.changeCursor((Cursor) null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() != loadId) {
            // Secondary results are stored even when null, replacing any earlier cursor for that
            // id.
            cursorMap.put(loader.getId(), data);
            onCursorLoadedById(loader.getId(), data);
        } else {
            // A null main cursor is ignored, keeping the last rows on screen.
            if (data != null) {
                cursor = data;
                showCursorData(data);
            }
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (moveToItem(cursor, position, recyclerView.getHeaderSize())) {
            onCursorLoaded(cursor);
        }
    }

    /**
     * Cursor加载完成
     * @param data Cursor数据
     */
    protected abstract void onCursorLoaded(Cursor data);

    /**
     * Cursor加载完成/根据loader标识回调区分
     * @param data Cursor数据
     */
    @SuppressWarnings("EmptyMethod")
    protected void onCursorLoadedById(int id, Cursor data) {
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (moveToItem(cursor, position, recyclerView.getHeaderSize())) {
            onCursorRefresh(cursor);
        }
    }

    protected void onCursorRefresh(Cursor cursor) {
    }

    protected boolean moveToItem(Cursor cursor, int position, int headerSize) {
        // Positions inside the header area select no record.
        position = position - headerSize;
        // With one header, position 3 selects row 2 and position 0 gives -1, so false is returned
        // and the cursor does not move; moveToPosition also returns false past the last row.
        return cursor != null && position >= 0 && cursor.moveToPosition(position);
    }

    protected boolean usesCursorMap() {
        return false;
    }

    protected void showCursorData(Cursor cursor) {
        if (cursor != null) {
            cursorAdapter.changeCursor(cursor);
            // With an empty cursor, the empty view is shown only once a load has finished and none
            // is running; otherwise the LOADING state is shown so the list does not flash "no
            // data".
            if (cursor.getCount() == 0) {
                if (StoragePaths.debugEnabled) {
                    Log.d("Lib.Fragment", "loadFinish count is 0, mLoading:" + isLoading + ",mInitialize:" + hasLoaded);
                }
                if (!isLoading && hasLoaded) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    onNoCache();

                } else {
                    showEmptyState(EmptyView.State.LOADING, false);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                updateFooter();
            }
            try {
                // Notifies whichever adapter the RecyclerView actually holds, which may differ
                // from cursorAdapter; errors are only logged.
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for both empty and non-empty results, so the refresh indicator always stops
            // once a main cursor arrives.
            stopRefresh();
        }
    }


    protected abstract CursorAdapter newAdapter();

    /**
     * 当前是否有缓存数据
     * @return Cursor 不为空且有记录时返回true
     */
    @Override
    protected boolean hasCache() {
        return cursor != null && cursor.getCount() > 0;
    }

    protected void loadFirstPage() {
        // initLoader reuses an existing loader with this id, so a recreated fragment receives the
        // data already loaded instead of querying again.
        getLoaderManager().initLoader(loadId, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        argLoadId = args.getInt("load_id");
        layoutResId = args.getInt("layoutResId", layoutResId);
        tagId = args.getString("tagId");
        // For load_id 10 and a tag that hashes to 5, loadId becomes 15; the click and reset paths
        // compare loader ids against this value.
        loadId = argLoadId + DeviceUtil.hash(tagId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursorAdapter != null) {
            // Detaches the cursor from the adapter so it is no longer referenced after the
            // fragment is destroyed.
            cursorAdapter.changeCursor((Cursor) null);
        }
    }

}
