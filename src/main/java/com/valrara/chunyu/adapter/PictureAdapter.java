/*
 * Shows a list of picture URLs in which the special entry "0" acts as an add-picture tile. The
 * caller's list is kept by reference and read by position, and taps are reported through
 * OnPictureClickListener with showPic false for the add tile and true for a real picture. The
 * showDelete flag is fixed at construction. It decides whether the delete icon is visible, the
 * holder's top margin, and the side inset used to size each square picture.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

import java.util.List;

/**
 * 上传照片列表 适配器
 */
public class PictureAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself is stored, not a copy. Item count follows its size, so the caller
     * must notify the adapter after changing it.
     */
    private List<String> pictures;
    private Context context;
    /**
     * Stays true when the two-argument constructor is used.
     */
    private boolean showDelete = true;

    private PictureAdapter.OnPictureClickListener listener;

    public PictureAdapter(Context context, List<String> pictures) {
        this.pictures = pictures;
        this.context = context;
    }

    public PictureAdapter(Context context, List<String> pictures, boolean showDelete) {
        this.pictures = pictures;
        this.context = context;
        this.showDelete = showDelete;
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PictureAdapter.PictureHolder) holder, position);
    }

    public void bindHolder(final PictureAdapter.PictureHolder holder, final int position) {
        // Out-of-range positions and a null holder return early, leaving the view exactly as it
        // was last bound.
        if (position > pictures.size() - 1 || position < 0 || holder == null) {
            return;
        }
        String url = pictures.get(position);
        // An entry equal to "0" is the add tile. It hides the delete icon, shows the add image,
        // and reports showPic false when tapped.
        if (TextUtils.equals(url, "0")) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.picture.setImageResource(R.drawable.icon_add_image);
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPictureClick(position, false);
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            holder.picture.setOnClickListener(null);
            String pictureUrl = pictures.get(position);
            // Empty strings and the literal text "null" skip the Glide load entirely, so the view
            // keeps its current drawable.
            if (!TextUtils.isEmpty(pictureUrl) && !pictureUrl.equals("null")) {
                Glide.with(context)
                        .load(pictureUrl)
                        .placeholder(R.drawable.bg_default_img)
                        .dontAnimate()
                        .into(holder.picture);
            }
            // Each bind replaces the click listener. The captured position therefore always
            // matches the most recent bind of this holder.
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPictureClick(position, true);
                    }
                }
            });
        }
    }

    public void setListener(PictureAdapter.OnPictureClickListener listener) {
        this.listener = listener;
    }

    public class PictureHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        ImageView deleteButton;
        RelativeLayout container;

        public PictureHolder(View view) {
            super(view);
            picture = (ImageView) view.findViewById(R.id.iv_image);
            deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
            container = (RelativeLayout) view.findViewById(R.id.add_picture_layout);

            // Reads the adapter's context and showDelete, so the holder can only be created
            // through an adapter instance.
            Resources resources = context.getResources();

            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Top margin is 5dp when delete icons are shown, otherwise 3dp, converted to pixels by
            // dpToPx.
            if (showDelete) {
                containerParams.setMargins(0,
                        CommonUtils.dpToPx(5.0F, resources),
                        0, 0);
            } else {
                containerParams.setMargins(0,
                        CommonUtils.dpToPx(3.0F, resources),
                        0, 0);
            }
            container.setLayoutParams(containerParams);

            //图片的边长
            // 计算公式　： 图片宽度 = （屏幕宽度 - 空隙宽度） /3
            ViewGroup.LayoutParams lp = picture.getLayoutParams();
            // Example: a 1080 px screen, a water_horizontal_margin of 10 px and a side inset of 20
            // px give (1080 - 40 - 40) / 3 = 333 px per side. Integer division drops any
            // remainder.
            int width = resources.getDisplayMetrics().widthPixels;
            width = (width
                    - resources.getDimensionPixelOffset(R.dimen.water_horizontal_margin) * 4
                    - resources.getDimensionPixelOffset(showDelete?R.dimen.water_horizontal_margin_new:R.dimen.adapter_dynamic_img_left) * 2) / 3;
            lp.width = width;
            lp.height = width;
            picture.setLayoutParams(lp);
        }
    }

    public PictureAdapter.PictureHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_public_dynamic_layout, parent, false);
        return new PictureAdapter.PictureHolder(itemView);
    }

    public interface OnPictureClickListener {
        /**
         * position is the adapter position captured at bind time.
         */
        void onPictureClick(int position, boolean showPic);
    }
}
