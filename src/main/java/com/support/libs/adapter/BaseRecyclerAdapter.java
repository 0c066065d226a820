/*
 * RecyclerView adapter base that keeps its rows in a CopyOnWriteArrayList and treats a null list
 * as empty. It sends the matching change notifications when rows are cleared or removed.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected CopyOnWriteArrayList<T> items;
    protected Context context;

    public BaseRecyclerAdapter(Context context, CopyOnWriteArrayList<T> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        if (items != null) {
            // The size is read before clearing so the removed range covers every former row, e.g.
            // 5 rows notify positions 0 to 4.
            int size = items.size();
            items.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public void remove(int position) {
        // Positions at or past the end are ignored.
        if (items != null && items.size() > position) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public T getItem(int position) {
        return items != null && position < items.size() && position != -1 ? items.get(position) : null;
    }
}
