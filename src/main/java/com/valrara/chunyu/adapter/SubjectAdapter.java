/*
 * Shows expert entries from a cursor, each with a name and a head image loaded by Glide. The image
 * box is computed once in the constructor from the screen width and applied to every holder, so
 * all rows share the same 2:1 box.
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

/**
 * 专题 列表
 */

public class SubjectAdapter extends CursorAdapter {

    private Context context;
    private int imageWidth, imageHeight;

    public SubjectAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        Resources resources = this.context.getResources();
        // Width is the screen width minus adapter_img_left on both sides. For example, 1080 px
        // with a 30 px inset gives 1020.
        imageWidth = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.adapter_img_left) * 2;
        // imageWidth / 2 is integer division done before the float multiply, so an odd width
        // rounds down. For example, 1021 gives 510.
        imageHeight = (int) (imageWidth / 2 * 1.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((SubjectHolder) holder, cursor);
    }

    public void bindHolder(SubjectHolder holder, final Cursor cursor) {
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex("expert_name"));
            String picture = cursor.getString(cursor.getColumnIndex("expert_head"));
            holder.name.setText(name);
            // Shows default_loading until the head image arrives, with animations off.
            Glide.with(context).load(picture).dontAnimate().placeholder(R.drawable.default_loading).into(holder.picture);
        }
    }

    public class SubjectHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        TextView name;

        public SubjectHolder(View view) {
            super(view);
            picture = (ImageView) view.findViewById(R.id.img_subject_picture);
            name = (TextView) view.findViewById(R.id.text_subject_name);
            ViewGroup.LayoutParams lp = picture.getLayoutParams();
            // Sets the precomputed size, overriding whatever the layout declares.
            lp.width = imageWidth;
            lp.height = imageHeight;
            picture.setLayoutParams(lp);
        }
    }

    public SubjectHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_subject_layout, parent, false);
        return new SubjectHolder(itemView);
    }
}
