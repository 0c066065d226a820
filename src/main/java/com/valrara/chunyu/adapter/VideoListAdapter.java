/*
 * Shows a two-column video list from a cursor. Each card has a square cover, a title, a view count
 * capped at "10k+", a minutes:seconds duration, a dotted creation date and an original badge.
 * Cover and card sizes are computed once from screen width and margins and applied when each
 * holder is built.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

/**
 * 视频列表适配器
 */
public class VideoListAdapter extends CursorAdapter {

    /**
     * Public so code outside the adapter can read it.
     */
    public Context context;
    private int imageWidth, imageHeight;

    public VideoListAdapter(Activity context, Cursor c) {
        super(context, c);
        this.context = context;
        Resources resources = this.context.getResources();
        //图片宽高
        imageWidth = (resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.video_list_left_margin) * 2
                - resources.getDimensionPixelOffset(R.dimen.video_list_mid_margin)) / 2;
        // The cover is square. Example: a 1080 px screen, a 15 px side margin and a 10 px middle
        // gap give (1080 - 30 - 10) / 2 = 520 px each way.
        imageHeight = (int) (imageWidth * 1.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((VideoListHolder) holder, cursor);
    }

    public void bindHolder(VideoListHolder holder, Cursor cursor) {
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String viewCount = cursor.getString(cursor.getColumnIndex("view_number"));
            // Treated as seconds. Example: 125 splits into 125 / 60 = 2 minutes and 125 % 60 = 5
            // seconds. Zero shows "未知" instead.
            int duration = cursor.getInt(cursor.getColumnIndex("video_length"));
            int original = cursor.getInt(cursor.getColumnIndex("original"));
            long createTime = cursor.getLong(cursor.getColumnIndex("created_at"));

            // Zero hides the original badge; any other value shows it.
            holder.originalBadge.setVisibility(original == 0 ? View.GONE : View.VISIBLE);

            holder.title.setText(title);
            // Counts of 10000 or more show "10k+". Smaller counts show the raw string unchanged.
            if(CommonUtils.parseInt(viewCount) >= 10000){
                holder.viewCount.setText("10k+");
            }else{
                holder.viewCount.setText(viewCount);
            }

            if(duration == 0){
                holder.duration.setText("未知");
            }else{
                holder.duration.setText(CommonUtils.formatMinutesSeconds(duration / 60, duration % 60));
            }
            // created_at goes to formatTime with a year.month.day pattern.
            holder.createTime.setText(CommonUtils.formatTime(createTime, "yyyy.MM.dd"));
            Glide.with(context).load(url).placeholder(R.color.video_list_loading_color).dontAnimate().into(holder.cover);
        }
    }

    public class VideoListHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        ImageView originalBadge;
        TextView title;
        TextView viewCount;
        TextView duration;
        TextView createTime;
        LinearLayout pressLayout;

        public VideoListHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.iv_bg);
            pressLayout = (LinearLayout) view.findViewById(R.id.ll_press);
            ViewGroup.LayoutParams lp = pressLayout.getLayoutParams();
            ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            lp.width = imageWidth;
            // The press layout is taller than the cover. Example: 520 * 253 / 162 = 812 px.
            // Multiplying first keeps integer precision.
            lp.height = imageWidth * 253 / 162;
            cover.setLayoutParams(layoutParams);
            title = (TextView) view.findViewById(R.id.tv_title);
            originalBadge = (ImageView) view.findViewById(R.id.iv_original);
            pressLayout.setLayoutParams(lp);
            createTime = (TextView) view.findViewById(R.id.tv_create_time);
            duration = (TextView) view.findViewById(R.id.tv_time);
            viewCount = (TextView) view.findViewById(R.id.tv_view_number);
        }
    }

    public VideoListHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        return new VideoListHolder(itemView);
    }
}
