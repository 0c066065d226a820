/*
 * Binds forum topic rows into items that show the title, content, reader and like counts formatted
 * by CommonUtils.formatCount, and a topic image loaded with Glide. The image size comes from two
 * dimension resources that are read once in the constructor and applied to each holder's image
 * view. onCreateViewHolder and onBindViewHolder hand off to newViewHolder and bindForum, which
 * must agree on the ForumViewHolder type.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

/**
 * 社区
 */
public class ForumAdapter extends CursorAdapter {

    /**
     * Pixel sizes for the topic image, fixed for the adapter's lifetime.
     */
    private int imageWidth, imageHeight;

    public ForumAdapter(Context context, Cursor cursor) {
        super(context, cursor);

        Resources resources = context.getResources();
        // getDimensionPixelOffset truncates the scaled dimension to a whole pixel count.
        imageWidth = resources.getDimensionPixelOffset(R.dimen.topic_image_width);
        imageHeight = resources.getDimensionPixelOffset(R.dimen.topic_image_height);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

        bindForum((ForumViewHolder) holder, cursor);
    }

    /**
     * Reads five string columns from the current row. The counts stay strings and go straight to
     * CommonUtils.formatCount.
     */
    public void bindForum(ForumViewHolder holder, Cursor cursor) {

        if (cursor != null) {

            String title = cursor.getString(cursor.getColumnIndex("title"));
            String readerNumber = cursor.getString(cursor.getColumnIndex("view_number"));
            String topicContent = cursor.getString(cursor.getColumnIndex("content"));
            String likeNumber = cursor.getString(cursor.getColumnIndex("like_number"));
            String url = cursor.getString(cursor.getColumnIndex("url"));

            holder.titleView.setText(title);
            holder.contentView.setText(topicContent);
            holder.readerNumberView.setText(CommonUtils.formatCount(readerNumber));
            holder.likeNumberView.setText(CommonUtils.formatCount(likeNumber));

            // The params are rewritten only when the width differs, so setLayoutParams, which
            // requests a new layout pass, runs on a holder's first bind but not on later ones. If
            // the view has no params yet, this step is skipped and the inflated size is kept.
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            if (layoutParams != null && layoutParams.width != imageWidth) {
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                holder.imageView.setLayoutParams(layoutParams);
            }
            // The placeholder shows while the image at url loads, and dontAnimate drops the
            // transition when a recycled row gets a new image.
            Glide.with(context).load(url).placeholder(R.drawable.default_loading).dontAnimate().into(holder.imageView);
        }
    }

    public class ForumViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView contentView;
        private TextView readerNumberView;
        private TextView likeNumberView;

        public ForumViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.forum_image);
            titleView = (TextView) view.findViewById(R.id.forum_topic_title);
            contentView = (TextView) view.findViewById(R.id.forum_user_content);
            readerNumberView = (TextView) view.findViewById(R.id.forum_user_reader_number);
            likeNumberView = (TextView) view.findViewById(R.id.forum_user_like_number);
        }
    }

    /**
     * Inflates the item with the parent's context and without attaching it, leaving the attaching
     * to RecyclerView.
     */
    public ForumViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_forum_item_layout, parent, false);
        return new ForumViewHolder(view);
    }
}
