/*
 * Lays out the items of a wrapped RecyclerView adapter as rows of a fixed number of columns, each
 * row a horizontal LinearLayout of cell holders made by the wrapped adapter. Binding row r binds
 * items r*columns up to r*columns+columns-1 through the wrapped adapter and hides cells past the
 * last item. Each bound cell carries its item index in the R.id.position tag, which the click
 * handlers read and shift by itemOffset before calling the listener. setSpacing and setItemSize
 * are read when rows are built, so they must be called before the RecyclerView creates rows.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.support.libs.R;

public class GridAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private int dividerSize;
    private int itemWidth;
    private int itemHeight;
    private RecyclerView.Adapter wrapped;
    private int columns;
    private int paddingLeft = 0;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * Set by setItemListener; HeaderFooterAdapter passes its listener and header count here when
     * it creates a holder from this adapter.
     */
    public HeaderFooterAdapter.ItemClickListener itemListener = null;
    private int itemOffset;

    public GridAdapter(Context context, int columns, RecyclerView.Adapter wrapped) {
        this.context = context;
        this.wrapped = wrapped;
        this.columns = columns;
    }

    @Override
    public int getItemCount() {
        // Rows are rounded up: 7 items in 3 columns give ceil(7/3) = 3 rows, the last with one
        // filled cell.
        return wrapped != null ? (int) Math.ceil(wrapped.getItemCount() * 1.0f / columns) : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    public void setSpacing(int left, int right, int top, int bottom, int divider) {
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingTop = top;
        this.paddingBottom = bottom;
        this.dividerSize = divider;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindRow((RowHolder) holder, position);
    }

    /**
     * 设置回调接口，点击事件通过这个回调接口返回。
     */
    public void setItemListener(HeaderFooterAdapter.ItemClickListener listener, int offset) {
        this.itemListener = listener;
        this.itemOffset = offset;
    }

    public void bindRow(RowHolder holder, int position) {
        int length = holder.cells.length;
        for (int i = 0; i < length; ++i) {
            if (holder.cells[i] != null) {
                // With 3 columns, row 2, cell 1 maps to item 7.
                int index = position * this.columns + i;

                if (wrapped != null && index < wrapped.getItemCount()) {
                    holder.cells[i].itemView.setVisibility(View.VISIBLE);

                    holder.cells[i].itemView.setTag(R.id.position, index);

                    wrapped.onBindViewHolder(holder.cells[i], index);

                } else {
                    // Cells past the end are gone rather than invisible, so they take no space in
                    // the last row.
                    holder.cells[i].itemView.setVisibility(View.GONE);

                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position is passed straight to the wrapped adapter.
        return wrapped != null ? wrapped.getItemId(position) : -1;
    }

    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public RowHolder createRow(ViewGroup parent, int viewType) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // A transparent drawable dividerSize wide shown between cells spaces them without drawing
        // anything; with 0 no divider is set.
        if (dividerSize != 0) {
            GradientDrawable divider = new GradientDrawable();
            divider.setSize(dividerSize, itemHeight);
            divider.setColor(Color.TRANSPARENT);

            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            linearLayout.setDividerDrawable(divider);
        }
        linearLayout.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        return new RowHolder(linearLayout, parent, viewType);
    }

    @Override
    public void onClick(View view) {
        // The tag is the wrapped item index set in bindRow; itemOffset shifts it, e.g. index 4
        // with 2 headers reports position 6.
        int position = (Integer) view.getTag(R.id.position);

        if (itemListener != null) {
            itemListener.onItemClick(view, position + itemOffset);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag(R.id.position);
        if (itemListener != null) {
            itemListener.onItemLongClick(view, position + itemOffset);
        }
        // Returning true consumes the long press.
        return true;
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        public RecyclerView.ViewHolder[] cells;

        public RowHolder(LinearLayout linearLayout, ViewGroup parent, int viewType) {
            super(linearLayout);
            // Every row holds the same number of cells, all created with the row's view type.
            this.cells = new RecyclerView.ViewHolder[columns];
            for (int i = 0; i < columns; ++i) {
                RowHolder.this.cells[i] = wrapped.createViewHolder(parent, viewType);

                ViewGroup.LayoutParams params = cells[i].itemView.getLayoutParams();
                params = params != null ? params : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Each cell is forced to itemWidth by itemHeight; both stay 0 until setItemSize is
                // called.
                params.width = itemWidth;
                params.height = itemHeight;

                cells[i].itemView.setOnClickListener(GridAdapter.this);
                cells[i].itemView.setOnLongClickListener(GridAdapter.this);
                cells[i].itemView.setLayoutParams(params);

                linearLayout.addView(cells[i].itemView);
            }
        }
    }
}
