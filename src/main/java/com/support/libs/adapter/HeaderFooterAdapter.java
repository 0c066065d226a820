/*
 * Wraps another RecyclerView adapter with fixed header views before its items and footer views
 * after them, mapping positions and view types between the combined list and the wrapped one.
 * Headers and footers get negative view types and plain holders; every other type goes to the
 * wrapped adapter, so its view types must be 0 or above. Item clicks are reported with the
 * combined position through ItemClickListener, either from this adapter's own handlers or, for a
 * GridAdapter, through the listener handed to it.
 */
package com.support.libs.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.R;

import java.util.ArrayList;

public class HeaderFooterAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private RecyclerView.Adapter wrapped;
    private ArrayList<View> headers;
    private ArrayList<View> footers;
    private int lastPosition;
    public ItemClickListener listener = null;

    public HeaderFooterAdapter(ArrayList<View> headers, ArrayList<View> footers, RecyclerView.Adapter wrapped) {
        this.wrapped = wrapped;

        // A null list is replaced by the shared empty list, so its count is 0.
        if (headers == null) this.headers = EMPTY_VIEWS;
        else this.headers = headers;

        if (footers == null) this.footers = EMPTY_VIEWS;
        else this.footers = footers;
    }

    @Override
    public int getItemCount() {
        if (wrapped != null)
            return getHeaderCount() + getFooterCount() + wrapped.getItemCount();
        else
            return getHeaderCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {

        lastPosition = position;

        int headersCount = getHeaderCount();
        // Header i gets type -1-i: with 2 headers, types -1 and -2.
        if (position < headersCount) return -1 - position; /* Headers are reserved views with negative view types */

        position -= headersCount;

        int wrappedCount = 0;
        if (wrapped != null) {
            wrappedCount = wrapped.getItemCount();
            if (position < wrappedCount) return wrapped.getItemViewType(position);
        }

        // Footer f gets -1-headersCount-f: with 2 headers and 5 wrapped items, position 7 gives
        // position 5 here and 5-1-(5+2) = -3, footer 0.
        return wrappedCount + (-1) - (position + headersCount); /* Footers are reserved views with negative view types below the header ones */
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        int headersCount = getHeaderCount();
        // Reverses getItemViewType: with 2 headers, -3 gives footer -1-2+3 = 0, while -1 and -2
        // give headers 0 and 1.
        if (viewType <= -1 - headersCount) { /* Id <= -1 - totalHeaderCount => this is a footer view type*/
            holder = new HeaderFooterHolder(footers.get(-1 - headersCount - viewType));
        } else if (viewType <= -1) { /* Else if id <= -1 => this is a header view type*/
            holder = new HeaderFooterHolder(headers.get(-1 - viewType));
        } else { /* Else this is a view type handled by the wrapped adapter*/
            // A grid reports cell clicks itself, so it receives the listener and the header count
            // as offset; the listener is copied at holder creation, so setItemClickListener must
            // come before holders are made.
            holder = wrapped.onCreateViewHolder(parent, viewType);
            //设置点击事件，相当于在Item中设置点击事件
            if (wrapped instanceof GridAdapter) {
                ((GridAdapter) wrapped).setItemListener(listener, getHeaderCount());
            } else {
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        int headerCount = getHeaderCount();

        /* Bind only if it is the wrapped adapter item */
        if (position >= headerCount) {
            // The tag holds the combined position, header rows included, which onClick reports
            // unchanged.
            holder.itemView.setTag(R.id.position, position);
            position -= headerCount;
            if (wrapped != null && position < wrapped.getItemCount())
                wrapped.onBindViewHolder(holder, position);
        }
    }

    /**
     * 设置点击事件
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        int headerCount = getHeaderCount();
        // Headers, footers and a missing wrapped adapter all give -1.
        if (wrapped == null || position < headerCount) return -1;
        else {
            position -= headerCount;
            if (position < wrapped.getItemCount()) return wrapped.getItemId(position);
            else return -1;
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag(R.id.position);
        if (listener != null) listener.onItemClick(view, position);
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag(R.id.position);
        if (listener != null) listener.onItemLongClick(view, position);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Shared by every instance built without headers or footers.
     */
    static final ArrayList<View> EMPTY_VIEWS = new ArrayList<View>();

    private static class HeaderFooterHolder extends RecyclerView.ViewHolder {
        public HeaderFooterHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }
}
