/*
 * Base list-view adapter over a List that leaves view creation and filling to subclasses. getView
 * creates a view only when the list hands back no recycled one, then binds it on every call, so
 * bindView must set every field a recycled view may still show. A null list counts as empty.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * Built from the context given to the constructor; subclasses inflate layoutRes with it.
     */
    protected final LayoutInflater inflater;
    protected int itemSize;
    protected int layoutRes;
    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null && i < items.size() && i > -1 ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = createView(i);
        bindView(view, i);
        return view;
    }

    protected abstract View createView(int position);

    protected abstract void bindView(View view, int position);
}
