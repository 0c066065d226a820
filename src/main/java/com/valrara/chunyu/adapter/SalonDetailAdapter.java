/*
 * Binds salon reply rows from a Cursor to RecyclerView items showing avatar, name, relative time,
 * content and a review-state label. The reply button is always hidden, and its click handler has
 * no body. The label text and visibility depend only on the row's floor column.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

public class SalonDetailAdapter extends CursorAdapter {

    private int themeColor, hintColor;
    private ForegroundColorSpan hintSpan, themeSpan;

    /**
     * Reads the theme and hint colours once and wraps each in a ForegroundColorSpan.
     */
    public SalonDetailAdapter(Activity context, Cursor c) {
        super(context, c);
        Resources resources = context.getResources();
        themeColor = resources.getColor(R.color.theme_color);
        hintColor = resources.getColor(R.color.color_hint_text);
        hintSpan = new ForegroundColorSpan(hintColor);
        themeSpan = new ForegroundColorSpan(themeColor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((SalonDetailHolder) holder, cursor);
    }

    /**
     * Fills every field from the current cursor row and does nothing when the cursor is null.
     */
    public void bindItem(SalonDetailHolder holder, Cursor cursor) {
        if (cursor != null) {
            String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));
            String dateTime = CommonUtils.formatTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at")));
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String headerUrl = cursor.getString(cursor.getColumnIndex("header_url"));
            int floor = cursor.getInt(cursor.getColumnIndex("floor"));

            SpannableString text = SpannableUtils.toSpannable(context, replyContent);
            holder.contentText.setText(text);
            holder.timeText.setText(dateTime);
            holder.nameText.setText(userName);
            holder.replyText.setVisibility(View.GONE);
            holder.nameText.setText(userName);
            // The name colour is set on every bind so recycled holders always show the hint
            // colour.
            holder.nameText.setTextColor(context.getResources().getColor(R.color.color_hint_text));

            Glide.with(context).load(headerUrl).dontAnimate()
                    .placeholder(R.drawable.default_header).into(holder.headerImage);

            // floor 2 hides the label; floor 0 shows "审核中...", and any other value, for example 1,
            // shows "未通过审核".
            holder.statusText.setVisibility(floor == 2 ? View.GONE : View.VISIBLE);
            holder.statusText.setText(floor == 0 ? "审核中..." : "未通过审核");
        }
    }

    public class SalonDetailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText, timeText, contentText, replyText, statusText;
        ImageView headerImage;

        public SalonDetailHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.question_name);
            timeText = (TextView) itemView.findViewById(R.id.question_time);
            contentText = (TextView) itemView.findViewById(R.id.question_content);
            replyText = (TextView) itemView.findViewById(R.id.tv_reply);
            headerImage = (ImageView) itemView.findViewById(R.id.header_image);
            statusText = (TextView) itemView.findViewById(R.id.text_status);

            replyText.setOnClickListener(SalonDetailHolder.this);
            replyText.setVisibility(View.GONE);
        }

        public void onClick(View v) {

        }
    }

    public SalonDetailHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's; the new view is not
        // attached to the parent at this point.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_salon_detail_layout, parent, false);
        SalonDetailHolder holder = new SalonDetailHolder(view);
        return holder;
    }

}
