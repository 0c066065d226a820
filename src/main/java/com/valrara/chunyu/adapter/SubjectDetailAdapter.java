/*
 * Lists the items of a subject from a cursor. Each row shows a title, a cover image, and view,
 * reply and like counts formatted by CommonUtils.formatCount. Rows whose category_id is "2" hide
 * the like section and show a play icon. Cover size is fixed at construction: the screen width
 * less two adapter_img_left insets, with height half of that.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
 * 专题 列表
 */

public class SubjectDetailAdapter extends CursorAdapter {

    private Context context;
    private int imageWidth, imageHeight;

    public SubjectDetailAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        Resources resources = this.context.getResources();
        // Example: a 1080 px screen with a 30 px inset gives 1020 x 510. An odd width is halved
        // with integer division before the cast.
        imageWidth = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.adapter_img_left) * 2;
        imageHeight = (int) (imageWidth / 2 * 1.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((SubjectDetailHolder) holder, cursor);
    }

    public void bindHolder(SubjectDetailHolder holder, Cursor cursor) {
        if (cursor != null) {
            // Compared with TextUtils.equals, so a null category counts as not "2" and gets the
            // like section but no play icon. Both visibilities are set on every bind, so a
            // recycled holder never keeps another row's state.
            String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String replyNumber = cursor.getString(cursor.getColumnIndex("reply_number"));
            String viewNumber = cursor.getString(cursor.getColumnIndex("view_number"));
            String likeNumber = cursor.getString(cursor.getColumnIndex("like_number"));

            //视频不显示 喜欢按钮
            holder.likeLayout.setVisibility(TextUtils.equals(categoryId, "2") ? View.GONE : View.VISIBLE);
            //视频显示 播放按钮
            holder.videoIcon.setVisibility(TextUtils.equals(categoryId, "2") ? View.VISIBLE : View.GONE);

            holder.title.setText(title);
            // Counts are passed to formatCount as the raw strings read from the cursor.
            holder.readCount.setText(CommonUtils.formatCount(viewNumber));
            holder.replyCount.setText(CommonUtils.formatCount(replyNumber));
            holder.likeCount.setText(CommonUtils.formatCount(likeNumber));
            // Loads url as the cover with default_loading as the placeholder, animations off.
            Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.default_loading).into(holder.picture);
        }
    }

    public class SubjectDetailHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        ImageView videoIcon;
        TextView title;
        TextView readCount;
        TextView replyCount;
        TextView likeCount;
        LinearLayout likeLayout;

        public SubjectDetailHolder(View view) {
            super(view);
            picture = (ImageView) view.findViewById(R.id.img_subject_picture);
            videoIcon = (ImageView) view.findViewById(R.id.img_subject_video);
            title = (TextView) view.findViewById(R.id.subject_name);
            readCount = (TextView) view.findViewById(R.id.forum_user_reader_number);
            replyCount = (TextView) view.findViewById(R.id.forum_user_reply_number);
            likeCount = (TextView) view.findViewById(R.id.forum_user_like_number);
            likeLayout = (LinearLayout) view.findViewById(R.id.layout_like);

            // Overrides the layout's declared size with the precomputed cover box.
            ViewGroup.LayoutParams lp = picture.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageHeight;
            picture.setLayoutParams(lp);
        }
    }

    public SubjectDetailHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_subject_detail_layout, parent, false);
        return new SubjectDetailHolder(itemView);
    }
}
