/*
 * Binds ranking rows into items that show a head image, a name, points followed by " 分", and a
 * rank mark. The _id column serves as the rank. Ranks 1 to 3 show medal images, and every other
 * rank shows a number like "12." whose text size shrinks as the number gets more digits. Each bind
 * sets the visibility of both rank views, so recycled holders switch cleanly between medal rows
 * and numbered rows.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

/**
 * 排行榜
 */
public class RankingAdapter extends CursorAdapter {

    public RankingAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindRanking((RankingViewHolder) holder, cursor);
    }

    /**
     * Reads the rank, name, points and image URL from the current row, then chooses the rank mark
     * from the rank value.
     */
    public void bindRanking(RankingViewHolder holder, Cursor cursor) {

        if (cursor != null) {

            // The _id value is shown to the user as the rank, so its order and numbering must
            // match the ranking itself.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String points = cursor.getString(cursor.getColumnIndex("points"));
            String imgUrl = cursor.getString(cursor.getColumnIndex("head_url"));

            // The default header image shows until the head_url image loads, and dontAnimate drops
            // the transition on recycled rows.
            Glide.with(context).load(imgUrl).placeholder(R.drawable.default_header).dontAnimate().into(holder.headerImage);
            holder.nameView.setText(name);

            holder.pointsView.setText(points+" 分");
            // INVISIBLE rather than GONE keeps the index view's space, so the rest of the row
            // stays aligned with the numbered rows.
            if (id == 1) {
                holder.indexView.setVisibility(View.INVISIBLE);
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.ranking_list_1);
            } else if (id == 2) {
                holder.indexView.setVisibility(View.INVISIBLE);
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.ranking_list_2);
            } else if (id == 3) {
                holder.indexView.setVisibility(View.INVISIBLE);
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.ranking_list_3);
            } else {
                // Numbered rows set both views again because this holder may last have shown a
                // medal.
                holder.indexView.setVisibility(View.VISIBLE);
                holder.medalImage.setVisibility(View.INVISIBLE);
                holder.indexView.setText(id + ".");
                // The size is set on every numbered bind so a recycled holder does not keep the
                // last row's size. For example, rank 7 shows "7." at 27dp, 42 shows "42." at 20dp,
                // and 150 shows "150." at 15dp.
                if (id >= 100) {
                    holder.indexView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                } else if (id >= 10) {
                    holder.indexView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                } else {
                    holder.indexView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
                }
            }
        }
    }

    /**
     * Caches the five child views of one ranking item.
     */
    public class RankingViewHolder extends RecyclerView.ViewHolder {

        private ImageView headerImage;
        private ImageView medalImage;
        private TextView nameView;
        private TextView pointsView;
        private TextView indexView;

        public RankingViewHolder(View view) {
            super(view);
            headerImage = (ImageView) view.findViewById(R.id.ranking_info_header);
            medalImage = (ImageView) view.findViewById(R.id.ranking_info_img);
            nameView = (TextView) view.findViewById(R.id.ranking_info_name);
            pointsView = (TextView) view.findViewById(R.id.ranking_info_point);
            indexView = (TextView) view.findViewById(R.id.tv_index);
        }
    }

    /**
     * Inflates with the parent's context and without attaching, leaving the attaching to
     * RecyclerView.
     */
    public RankingViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ranking_item_layout, parent, false);
        return new RankingViewHolder(view);
    }
}
