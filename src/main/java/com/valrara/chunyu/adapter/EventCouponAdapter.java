/*
 * Binds rows of a coupon cursor into a RecyclerView list. onCreateViewHolder inflates the item
 * layout through createHolder, and onBindViewHolder casts the holder and hands the cursor to
 * bindItem. Each row shows an expiry line. Depending on the row's type column, the row then shows
 * either an image loaded by URL with Glide, or a fixed drawable under a visible code name. The
 * context and date formatter are set once in the constructor and shared by every bind.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

import java.text.SimpleDateFormat;

/**
 * 活动优惠券Adapter
 */
public class EventCouponAdapter extends CursorAdapter {

    private Context context;
    /**
     * Shared by all binds; uses the default locale and time zone and renders a millisecond
     * timestamp as year年month月day日.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Pixel sizes converted from 400 dp and 230 dp with the activity's resources when the adapter
     * is built.
     */
    private int imageWidth, imageHeight;

    public EventCouponAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        this.context = activity;
        Resources resources = this.context.getResources();
        imageWidth = CommonUtils.dpToPx(400.0f, resources);
        imageHeight = CommonUtils.dpToPx(230.0f, resources);
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        EventCouponHolder couponHolder = (EventCouponHolder) holder;
        bindItem(couponHolder, cursor);
    }

    /**
     * Reads type, name and expiry_date from the cursor's current row; a null cursor leaves the
     * holder as it was. expiry_date is taken as epoch milliseconds and boxed into a Long, which
     * DateFormat.format accepts as a Number, giving the text 有效期至 followed by the formatted day.
     */
    public void bindItem(EventCouponHolder holder, Cursor cursor) {
        if (cursor != null) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String codeName = cursor.getString(cursor.getColumnIndex("name"));
            long expiryTime = cursor.getLong(cursor.getColumnIndex("expiry_date"));
            String dateStr = dateFormat.format(expiryTime);
            holder.expiryView.setText("有效期至" + dateStr);
            // Only type 14 hides the code name and reads the url column; a null or empty URL skips
            // the load and leaves the image view unchanged. Every other type shows the name and
            // the fixed exchange drawable.
            if (type == 14) {//图片优惠券
                holder.codeNameView.setVisibility(View.GONE);
                String imageUrl = cursor.getString(cursor.getColumnIndex("url"));
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Glide shows the loading placeholder until the image arrives, and dontAnimate
                    // skips the fade-in.
                    Glide.with(context)
                            .load(imageUrl)
                            .dontAnimate()
                            .placeholder(R.drawable.default_loading)
                            .into(holder.couponImage);
                }
            } else {//兑换码优惠图片
                holder.codeNameView.setVisibility(View.VISIBLE);
                holder.codeNameView.setText(codeName);
                Drawable defaultDraw = context.getResources().getDrawable(R.drawable.deafult_exchange_image);
                holder.couponImage.setImageDrawable(defaultDraw);
            }
        }
    }

    public EventCouponHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_event_coupon_item_layout, parent, false);
        return new EventCouponHolder(itemView);
    }

    /**
     * Looks up the three child views once per inflated item so that each bind only sets values.
     */
    public class EventCouponHolder extends RecyclerView.ViewHolder {

        ImageView couponImage;
        TextView expiryView, codeNameView;


        public EventCouponHolder(View itemView) {
            super(itemView);

            couponImage = (ImageView) itemView.findViewById(R.id.iv_image);
            expiryView = (TextView) itemView.findViewById(R.id.tv_time);
            codeNameView = (TextView) itemView.findViewById(R.id.exchange_code_name);
        }
    }
}
