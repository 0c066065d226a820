/*
 * Binds expert rows from a cursor into list items that show the name, years of clinical
 * experience, a description and a head image loaded with Glide. Tapping an item's question button
 * passes that expert's id to the listener. onCreateViewHolder builds an ExpertViewHolder through
 * newViewHolder, and onBindViewHolder casts the holder back to that type, so the two must stay
 * paired. The listener is read at tap time rather than at bind time, so a listener set after the
 * rows are bound still receives taps.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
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
import com.valrara.chunyu.manager.AccountManager;

public class ExpertAdapter extends CursorAdapter {

    /**
     * May stay null, in which case taps on the question button do nothing.
     */
    private OnExpertClickListener listener;
    private Context mContext;

    public ExpertAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindExpert((ExpertViewHolder) holder, cursor);
    }

    public void setListener(OnExpertClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads five string columns from the cursor's current row. Cursor.getColumnIndex returns -1
     * for a column the cursor lacks, so every column named here must be in the query. A null
     * cursor leaves the holder showing whatever it held before.
     */
    public void bindExpert(ExpertViewHolder holder, Cursor cursor) {

        if (cursor != null) {

            String name = cursor.getString(cursor.getColumnIndex("expert_name"));
            // Declared final because the click listener below captures it and runs after this
            // method returns.
            final String expertId = cursor.getString(cursor.getColumnIndex("expert_id"));
            String headUrl = cursor.getString(cursor.getColumnIndex("expert_head"));
            String experience = cursor.getString(cursor.getColumnIndex("experience"));
            String description = cursor.getString(cursor.getColumnIndex("expert_des"));

            holder.nameView.setText(name);
            // The column value is followed by a fixed suffix, so "8" is shown as "8年临床经验".
            holder.experienceView.setText(experience + "年临床经验");
            holder.descriptionView.setText(description);

            // dontAnimate makes a recycled row swap straight to the new image without a
            // transition. The placeholder shows until the load finishes.
            Glide.with(context).load(headUrl).dontAnimate().placeholder(R.drawable.default_loading).into(holder.headerImage);

            // A new listener is attached on every bind, so the captured id always belongs to the
            // row now shown in this recycled holder.
            holder.questionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExpertClick(expertId);
                    }
                }
            });
        }
    }

    /**
     * Passing false for attachToRoot keeps the parent's layout params without attaching the view;
     * RecyclerView attaches it itself.
     */
    public ExpertViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hime_expert_layout, parent, false);
        return new ExpertViewHolder(view);
    }

    public interface OnExpertClickListener {
        void onExpertClick(String expertId);
    }

    /**
     * Looks up its child views once so that later binds only set values.
     */
    public class ExpertViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView experienceView;
        TextView descriptionView;
        TextView questionButton;

        ImageView headerImage;

        public ExpertViewHolder(View view) {
            super(view);

            headerImage = (ImageView) view.findViewById(R.id.img_expert_header);
            nameView = (TextView) view.findViewById(R.id.text_expert_name);
            experienceView = (TextView) view.findViewById(R.id.text_expert_experience);
            descriptionView = (TextView) view.findViewById(R.id.text_expert_description);
            questionButton = (TextView) view.findViewById(R.id.text_expert_question);

            // The user is checked once, when the holder is created, not on each bind. An expert
            // gets no question button and the description gets four lines.
            if (AccountManager.getCurrentUser().isExpert == 1){
                questionButton.setVisibility(View.GONE);
                descriptionView.setLines(4);
            }
        }
    }

}
