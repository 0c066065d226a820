/*
 * Lists point tasks from a cursor, showing each row's name and a +N积分 label. In the default
 * display mode it also shows a date taken from current_times. setDisplayMode changes the mode
 * field that bindItem reads on every bind, so rows already on screen keep their old layout until
 * they are bound again. onCreateViewHolder goes through createHolder, and onBindViewHolder casts
 * the holder and calls bindItem.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PointTaskAdapter extends CursorAdapter {

    public Context context;
    /**
     * 0 shows the date line; any other value hides it.
     */
    private int displayMode = 0;
    private SimpleDateFormat dateFormat;

    public PointTaskAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        this.context = activity;
        // Fixed to the Chinese locale so the yyyy.MM.dd text does not follow the device's locale
        // setting.
        dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        PointTaskHolder returnHolder = (PointTaskHolder) holder;
        bindItem(returnHolder, cursor);
    }

    public void bindItem(PointTaskHolder holder, Cursor cursor) {
        if (cursor != null) {
            String taskName;
            String taskNumber;
            if (displayMode == 0) {
                taskName = cursor.getString(cursor.getColumnIndex("name"));
                taskNumber = cursor.getString(cursor.getColumnIndex("points"));
                // current_times is read as epoch milliseconds and boxed into a Long, which
                // DateFormat.format accepts as a Number.
                Long time = cursor.getLong(cursor.getColumnIndex("current_times"));
                String timeStr = dateFormat.format(time);
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setText(timeStr);
            } else {
                taskName = cursor.getString(cursor.getColumnIndex("name"));
                taskNumber = cursor.getString(cursor.getColumnIndex("points"));
                holder.detailView.setVisibility(View.GONE);
            }
            // points is read as a string, so a value of 5 shows as +5积分.
            holder.numberView.setText("+" + taskNumber + "积分");
            holder.titleView.setText(taskName);
        }
    }

    public PointTaskHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.point_task_item_layout, parent, false);
        return new PointTaskHolder(itemView);
    }

    /**
     * Takes effect on the next bind; visible rows keep their current layout until rebound.
     */
    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public class PointTaskHolder extends RecyclerView.ViewHolder {

        TextView titleView, numberView, detailView;

        public PointTaskHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.point_task_title);
            numberView = (TextView) itemView.findViewById(R.id.point_task_number);
            detailView = (TextView) itemView.findViewById(R.id.point_task_item_tv);
        }
    }
}
