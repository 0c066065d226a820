/*
 * Binds rows of a message cursor into a RecyclerView, each showing the content column as text and
 * an icon chosen from the system_type column. onCreateViewHolder inflates the item layout through
 * createHolder. onBindViewHolder casts the holder and passes the cursor to bindItem.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

public class MessageAdapter extends CursorAdapter {

    public Context context;

    public MessageAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        this.context = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        MessageHolder messageHolder = (MessageHolder) holder;
        bindItem(messageHolder, cursor);
    }

    /**
     * A null cursor leaves the holder unchanged; otherwise the text and icon are both reset from
     * the current row, so a recycled holder shows nothing from its earlier row.
     */
    public void bindItem(MessageHolder holder, Cursor cursor) {
        if (cursor != null) {
            String content = cursor.getString(cursor.getColumnIndex(
                    "content"));
            int type = cursor.getInt(cursor.getColumnIndex("system_type"));
            cursor.getInt(cursor.getColumnIndex("is_new"));
            holder.contentView.setText(content);
            // Icon choice by type: 10 or 15 gives the dynamic icon, 11 the discuss icon, 2 the
            // system icon, 1 the feedback icon. Any other value, for example 0 or 3, keeps the
            // question icon that res starts with.
            if (type == 10 || type == 15) {
                holder.iconView.setImageResource(R.drawable.icon_dynamic_msg);
            } else if (type == 11) {
                holder.iconView.setImageResource(R.drawable.icon_discuss_msg);
            } else {
                int res = R.drawable.icon_question_msg;
                if (type == 2) {//系统消息
                    res = R.drawable.icon_system_msg;
                } else if (type == 1) {//反馈消息
                    res = R.drawable.icon_feedback_msg;
                }
                holder.iconView.setImageResource(res);
            }
        }

    }

    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_message_item_layout, parent, false);
        return new MessageHolder(itemView);
    }

    /**
     * Holds the text and icon views looked up once when the item layout is inflated.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {

        TextView contentView;
        ImageView iconView;

        public MessageHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.setting_left_name);
            iconView = (ImageView) itemView.findViewById(R.id.system_left_img);
        }
    }
}
