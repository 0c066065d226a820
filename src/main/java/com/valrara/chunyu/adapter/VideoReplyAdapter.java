/*
 * Shows video replies from a cursor: an avatar, a user name, a relative time, and content turned
 * into spannable text by SpannableUtils. The avatar box is set from the video_reply_header
 * dimension in both directions. The sizes are read once in the constructor and applied when each
 * holder is built.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

/**
 * 视频回复列表
 */

public class VideoReplyAdapter extends CursorAdapter {

    public Context context;
    private int imageWidth, imageHeight;

    public VideoReplyAdapter(Activity context, Cursor c) {
        super(context, c);
        this.context = context;
        Resources resources = this.context.getResources();
        // Width and height come from the same dimension, so the avatar is always square.
        imageWidth = resources.getDimensionPixelOffset(R.dimen.video_reply_header);
        imageHeight = resources.getDimensionPixelOffset(R.dimen.video_reply_header);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((VideoReplyAdapter.VideoReplyHolder) holder, cursor);
    }

    public void bindHolder(VideoReplyAdapter.VideoReplyHolder holder, Cursor cursor) {
        if (cursor != null) {
            String content = cursor.getString(cursor.getColumnIndex("reply_content"));
            long time = cursor.getLong(cursor.getColumnIndex("created_at"));
            String name = cursor.getString(cursor.getColumnIndex("user_name"));
            String headerUrl = cursor.getString(cursor.getColumnIndex("header_url"));
            // SpannableUtils.init runs in the application's onCreate, which runs before any
            // activity that could create this adapter.
            SpannableString spannable = SpannableUtils.toSpannable(context, content);
            holder.content.setText(spannable);
            // created_at goes to formatTimeAgo for a time relative to now.
            holder.time.setText(CommonUtils.formatTimeAgo(time));
            holder.name.setText(name);

            // Shows default_header until the avatar loads, with animations off.
            Glide.with(context).load(headerUrl).placeholder(R.drawable.default_header).dontAnimate().into(holder.header);
        }
    }

    public class VideoReplyHolder extends RecyclerView.ViewHolder {
        ImageView header;
        TextView name;
        TextView time;
        TextView content;

        public VideoReplyHolder(View view) {
            super(view);
            header = (ImageView) view.findViewById(R.id.iv_header);
            // Overrides the avatar's layout size with the precomputed square.
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageHeight;
            header.setLayoutParams(lp);
            name = (TextView) view.findViewById(R.id.tv_name);
            time = (TextView) view.findViewById(R.id.tv_time);
            content = (TextView) view.findViewById(R.id.tv_content);
        }
    }

    public VideoReplyAdapter.VideoReplyHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_reply_list_item, parent, false);
        return new VideoReplyAdapter.VideoReplyHolder(itemView);
    }
}
