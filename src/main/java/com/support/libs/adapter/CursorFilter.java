/*
 * Adapts a cursor-backed list to Android's Filter. The query runs on the filter's worker thread
 * through the callback, and the resulting cursor is handed back to the callback on the UI thread.
 * The callback supplies the query, the current cursor and the cursor swap, so this class keeps no
 * state besides the callback.
 */
package com.support.libs.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * 按条件重新查询游标，结果交回给适配器
 */
public class CursorFilter extends Filter {

    public interface FilterCallback {
        CharSequence convertToString(Cursor cursor);

        Cursor runQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    private final FilterCallback client;

    public CursorFilter(FilterCallback client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = client.runQuery(constraint);
        FilterResults results = new FilterResults();
        // A null cursor is reported as zero results with no values, and publishResults then leaves
        // the current cursor in place.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = client.getCursor();
        // The swap is skipped when the query returned the same cursor object already shown, so
        // changeCursor never receives the cursor it already holds.
        if (results.values != null && results.values != oldCursor) {
            client.changeCursor((Cursor) results.values);
        }
    }
}
