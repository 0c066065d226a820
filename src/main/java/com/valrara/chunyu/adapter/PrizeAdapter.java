/*
 * Binds prize records from a cursor into list rows. Each row shows the gift name, the creation
 * date, an activity label and a received or not-received icon. onCreateViewHolder builds a
 * PrizeHolder from the prize item layout. onBindViewHolder passes it with the cursor to bindItem,
 * which reads every column it needs from the current row.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

public class PrizeAdapter extends CursorAdapter {

    private Context context;
    private SimpleDateFormat dateFormat;

    public PrizeAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        this.context = activity;
        // Uses the default locale and time zone and formats created_at as year年month月day日.
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        PrizeHolder prizeHolder = (PrizeHolder) holder;
        bindItem(prizeHolder, cursor);
    }

    public void bindItem(PrizeHolder holder, Cursor cursor) {
        if (cursor != null) {
            // The icon state comes from the description column and the activity label from
            // level_name.
            String giftName = cursor.getString(cursor.getColumnIndex("name"));
            String levelName = cursor.getString(cursor.getColumnIndex("level_name"));
            String status = cursor.getString(cursor.getColumnIndex("description"));
            // created_at is read as epoch milliseconds and boxed for DateFormat.format.
            long createTime = cursor.getLong(cursor.getColumnIndex("created_at"));
            String timeStr = dateFormat.format(createTime);
            holder.nameView.setText(giftName);
            holder.timeView.setText(timeStr);
            // Only a level_name of exactly "1" shows the consecutive-login lottery label; any
            // other value, null included, shows the salon review label.
            if (TextUtils.equals("1", levelName)) {
                holder.typeView.setText("连续登录抽奖活动");
            } else {
                holder.typeView.setText("沙龙点评活动");
            }
            // "0" shows the not-received icon; anything else, for example "1" or null, shows the
            // received icon.
            if (TextUtils.equals(status, "0")) {
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_not_receive));
            } else {
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_received));
            }
        }
    }

    public PrizeHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with the activity context captured in the constructor.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_prize_layout, parent, false);
        return new PrizeHolder(itemView);
    }

    public class PrizeHolder extends RecyclerView.ViewHolder {

        TextView timeView, nameView, typeView;
        ImageView statusImage;

        public PrizeHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.text_prize_time);
            nameView = (TextView) itemView.findViewById(R.id.text_prize_name);
            typeView = (TextView) itemView.findViewById(R.id.text_prize_type);
            statusImage = (ImageView) itemView.findViewById(R.id.img_prize_status);
        }
    }
}
