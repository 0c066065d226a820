/*
 * Base fragment that runs one cursor loader whose id comes from the "loaderId" argument. onCreate
 * reads that id, so arguments must be set before it runs. A subclass calls initLoader, which leads
 * to onCreateLoader; that delegates to buildLoader and throttles updates. Non-null results are
 * kept in cursor and passed to onCursorLoaded. A loader reset calls loadData.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;

public abstract class  BaseCursorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /***
     * 默认的 loaderId
     */
    protected int loaderId;
    protected Cursor cursor;
    /**
     * 创建一个默认定义的Loader
     * @param loaderId loader Id
     * @param args 参数值
     * @return Loader
     */
    @SuppressWarnings("EmptyMethod")
    protected abstract Loader<Cursor> buildLoader(int loaderId, Bundle args);

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = buildLoader(id, args);
        // The cast requires buildLoader to return a CursorLoader, and another Loader type throws
        // ClassCastException; the throttle allows at most one content-change reload per 300 ms.
        if (loader != null) {
            ((CursorLoader)loader).setUpdateThrottle(300L);
        }
        return loader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        loaderId = args.getInt("loaderId");
    }

    protected void initLoader() {
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * 加载数据
     */
    protected abstract void loadData();

    /**
     * Cursor加载完成
     * @param data Cursor数据
     */
    protected abstract void onCursorLoaded(Cursor data);

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset means the old cursor is gone, so the subclass is asked to load again.
        loadData();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null result is ignored and the previously delivered cursor stays in place.
        if (data != null) {
            cursor = data;
            onCursorLoaded(data);
        }
    }
}
