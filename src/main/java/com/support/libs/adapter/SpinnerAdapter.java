/*
 * Shows each item's toString in a single-label row, highlighting the row at selectedPosition with
 * a fixed background colour and cutting long labels short.
 */
package com.support.libs.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.R;

public class SpinnerAdapter<T> extends BaseRecyclerAdapter<T, RecyclerView.ViewHolder> {


    private int selectedPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spinner_item_layout,
                parent, false);
        return new ItemHolder(v);
    }

    protected SpinnerAdapter() {
        // Starts with no context and no list, so the item count is 0 until items is set.
        super(null, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions outside the list are left unbound.
        if (position > (items.size() - 1) || position < 0) return;
        if (holder == null) return;
        ItemHolder holder1 = (ItemHolder) holder;
        holder1.label.setBackgroundColor(selectedPosition == position ? Color.parseColor("#f6f6f6") : Color.TRANSPARENT);
        String str = items.get(position).toString();
        // A label longer than 10 bytes whose first char lies outside 0x4E00 up to below 0x9FA5 is
        // cut to 4 chars plus "...": "abcdefghijk" (11 bytes) becomes "abcd...".
        if (!TextUtils.isEmpty(str) && str.getBytes().length > 10) {
            char c = str.charAt(0);
            if ((c < 0x4E00) || (c >= 0x9FA5)) {
                str = str.substring(0, 4) + "...";
            }
        }
        holder1.label.setText(str);
    }

    public void setSelectedPosition(int position) {
        // Sends no notification, so the highlight moves only on the next bind.
        selectedPosition = position;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView label;

        public ItemHolder(View v) {
            super(v);
            label = (TextView) v.findViewById(android.R.id.text1);
        }

    }
}
