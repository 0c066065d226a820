/*
 * Recycler list fragment backed by an in-memory CopyOnWriteArrayList instead of a cursor. onCreate
 * reads tagId and creates an empty list. onActivityCreated lets the subclass fill it through
 * initData and then redraws the adapter. Taps are converted from adapter positions to list indexes
 * by toDataPosition, which skips headers and out-of-range rows. The index and its element then go
 * to onDataItemClick or onDataItemLongClick. parseResponse always returns false.
 */
package com.support.libs.fragment;

import android.os.Bundle;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 数据列表渲染
 */
public abstract class BaseDataListFragment<T> extends BaseRecyclerListFragment {
    /**
     * 唯一标签ID
     */
    protected String tagId;
    /**
     * A copy-on-write list, so iteration works on a snapshot and is not broken by writes made from
     * another thread.
     */
    protected CopyOnWriteArrayList<T> dataList;

    /**
     * 为Fragment设置参数
     * @param loaderId 默认Loader Id
     * @param fragmentClazz Fragment实例
     * @return 设置好参数的Fragment
     */
    public static BaseDataListFragment newInstance(int loaderId, String tagId, int layoutResId, BaseDataListFragment fragmentClazz) {
        // Only tagId is read by this class; layoutResId is read by BaseFragment.onCreate.
        BaseDataListFragment t = fragmentClazz;
        if (t != null) {
            Bundle args = new Bundle(3);
            args.putString("tagId", tagId);
            args.putInt("load_id", loaderId);
            args.putInt("layoutResId", layoutResId);
            t.setArguments(args);
        }
        return t;
    }

    /**
     * 初始化数据
     */
    protected abstract void initData();

    protected abstract void onDataItemClick(int position, T t);

    protected void onDataItemLongClick(int position, T t) {
    }

    /**
     * With two headers and three items, adapter position 4 maps to index 2, position 5 gives 3,
     * which is past the end, and position 1 gives -1; both of those return -1.
     */
    protected int toDataPosition(int adapterPosition, int headerCount) {
        adapterPosition -= headerCount;
        if(dataList == null || adapterPosition < 0 || adapterPosition > dataList.size() - 1) {
            return -1;
        }
        return adapterPosition;
    }

    @Override
    protected boolean parseResponse(JSONObject jsonResult) {
        return false;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        position = toDataPosition(position, recyclerView.getHeaderSize());
        // -1 marks a header or out-of-range tap, which is ignored.
        if (position != -1) {
            onDataItemClick(position, dataList.get(position));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        position = toDataPosition(position, recyclerView.getHeaderSize());
        if (position != -1) {
            onDataItemLongClick(position, dataList.get(position));
        }
    }

    /**
     * 当前是否有缓存数据
     * @return 数据列表不为空时返回true
     */
    @Override
    protected boolean hasCache() {
        return dataList != null && dataList.size() > 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        // Exceptions are swallowed, for example when no adapter is attached yet.
        try {
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        tagId = args.getString("tagId");
        // Created here, so dataList is never null after onCreate; initData runs later and fills
        // it.
        dataList = new CopyOnWriteArrayList<>();
    }

}
