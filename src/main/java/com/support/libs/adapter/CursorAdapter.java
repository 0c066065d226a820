/*
 * Feeds a RecyclerView from a database Cursor whose "_id" column supplies stable item ids. The
 * constructor always registers a content observer and a data-set observer on the cursor. A content
 * change requeries the cursor, and the data-set callbacks flip dataValid and notify the adapter
 * currently attached to the RecyclerView given to setRecyclerView. swapCursor moves both observers
 * to the new cursor and hands back the old one, which changeCursor closes. Binding moves the
 * cursor to the row and delegates to the abstract onBindViewHolder(holder, cursor).
 */
package com.support.libs.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.FilterCallback {
    protected boolean dataValid;
    protected Cursor cursor;
    protected Context context;
    protected int reserved;
    protected int idColumn;
    protected CursorFilter filter;
    protected CursorAdapter<VH>.SelfContentObserver contentObserver;
    protected DataSetObserver dataSetObserver;
    protected FilterQueryProvider filterQueryProvider;
    protected RecyclerView recyclerView;
    protected int flags;

    public CursorAdapter(Context context, Cursor c) {
        // Flag 2 makes init create the two observers, so every instance built here watches its
        // cursor.
        this.init(context, c, 2);
    }

    @Override
    public int getItemCount() {
        // Zero while the cursor is missing or marked invalid, so RecyclerView asks for no rows to
        // bind.
        return this.dataValid && this.cursor != null ? this.cursor.getCount() : 0;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Without a FilterQueryProvider, filtering leaves the current cursor in place.
        return this.filterQueryProvider != null ? this.filterQueryProvider.runQuery(constraint) : this.cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    void init(Context context, Cursor c, int flags) {
        boolean cursorPresent = c != null;
        this.cursor = c;
        this.dataValid = cursorPresent;
        this.context = context;
        // getColumnIndexOrThrow throws if the cursor has no "_id" column, so a cursor without it
        // cannot be used here or in swapCursor.
        this.idColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        if ((flags & 2) == 2) {
            this.contentObserver = new CursorAdapter.SelfContentObserver();
            this.dataSetObserver = new CursorAdapter.ChangeDataObserver();
        } else {
            this.contentObserver = null;
            this.dataSetObserver = null;
        }

        if (cursorPresent) {
            if (this.contentObserver != null) {
                c.registerContentObserver(this.contentObserver);
            }

            if (this.dataSetObserver != null) {
                c.registerDataSetObserver(this.dataSetObserver);
            }
        }
        // Stable ids hold only because getItemId returns each row's "_id" value.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (this.cursor.moveToPosition(position)) {
            this.onBindViewHolder(holder, this.cursor);
        }
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public long getItemId(int position) {
        if (this.dataValid && this.cursor != null) {
            if (this.cursor.moveToPosition(position)) {
                return this.cursor.getLong(this.idColumn);
            }
        }
        // 0 is returned when the cursor is absent, invalid or cannot reach the position.
        return 0;
    }

    @Override
    public Cursor getCursor() {
        return this.cursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // swapCursor returns null when the same cursor is passed again, so the live cursor is not
        // closed.
        Cursor old = this.swapCursor(cursor);
        if (old != null) {
            old.close();//close cursor
        }
    }

    /**
     * @return old Cursor
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Observers are moved off the old cursor before the field changes so it stops calling back
        // into this adapter.
        if (newCursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            if (oldCursor != null) {
                if (this.contentObserver != null) {
                    oldCursor.unregisterContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(this.dataSetObserver);
                }
            }

            this.cursor = newCursor;
            if (newCursor != null) {
                if (this.contentObserver != null) {
                    newCursor.registerContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    newCursor.registerDataSetObserver(this.dataSetObserver);
                }

                this.idColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;

                this.notifyDataSetChanged();
            } else {
                this.idColumn = -1;
                this.dataValid = false;

                this.notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    private class SelfContentObserver extends ContentObserver {
        public SelfContentObserver() {
            // The Handler ties change callbacks to the looper of the thread that builds the
            // adapter, so construction must run on a thread with a Looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            CursorAdapter.this.requeryCursor();
        }
    }

    private class ChangeDataObserver extends DataSetObserver {
        private ChangeDataObserver() {
        }

        @Override
        public void onChanged() {
            CursorAdapter.this.dataValid = true;
            try {
                // getAdapter returns whatever adapter the RecyclerView holds, so a wrapping
                // adapter is the one notified; if setRecyclerView was never called the exception
                // is caught and no notification happens.
                CursorAdapter.this.recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        @Override
        public void onInvalidated() {
            CursorAdapter.this.dataValid = false;
            try {
                CursorAdapter.this.recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
            }

        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    protected void requeryCursor() {
        if (this.cursor != null && !this.cursor.isClosed()) {
            // requery returns false on failure, which marks the data invalid so getItemCount drops
            // to 0 until a valid cursor arrives.
            this.dataValid = this.cursor.requery();
        }

    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused afterwards.
        if (this.filter == null) {
            this.filter = new CursorFilter(this);
        }

        return this.filter;
    }
}
