/*
 * Lists invitation codes, each showing the description column in the phone view, the code, and the
 * expiry date formatted as yyyy.MM.dd. Each bind also replaces the item's layout params to set
 * vertical margins. The first row gets margins above and below, and every later row gets one only
 * below, so rows are separated by a single margin and the list starts with one.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.DeviceUtil;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

/**
 * 邀请码
 */
public class InvitationAdapter extends CursorAdapter {

    /**
     * Created once per adapter. It uses the default locale and time zone.
     */
    private SimpleDateFormat dateFormat;
    private Context mContext;
    public InvitationAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.mContext = context;
        dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindInvitation((InvitationViewHolder) holder, cursor);
    }

    /**
     * The cursor position is read before the columns because it decides which margins the row
     * gets.
     */
    public void bindInvitation(InvitationViewHolder holder, Cursor cursor) {
        if (cursor !=null){
            int position = cursor.getPosition();
            cursor.getInt(cursor.getColumnIndex("type"));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            String phone = cursor.getString(cursor.getColumnIndex("description"));
            long time = cursor.getLong(cursor.getColumnIndex("expiry_date"));
            // DateFormat.format(Object) takes a Number as milliseconds since the epoch, so
            // expiry_date must be stored in milliseconds.
            String date = dateFormat.format(time);
            holder.timeView.setText(date);
            holder.codeView.setText(code);
            holder.phoneView.setText(phone);

            // -2 is WRAP_CONTENT for both width and height. New params are built on every bind, so
            // the inflated params are never reused.
            LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(-2,-2);
            // Position 0 gets the DeviceUtil.dpToPx(30, ...) value above and below. Position 1 and
            // later get it only below, so with rows 0 and 1 the gap between them is a single
            // margin, not two.
            if (position == 0){
                mLp.setMargins(0, DeviceUtil.dpToPx(30,mContext.getResources()), 0, DeviceUtil.dpToPx(30,mContext.getResources()));
            }else{
                mLp.setMargins(0, 0, 0, DeviceUtil.dpToPx(30,mContext.getResources()));
            }
            holder.itemView.setLayoutParams(mLp);
        }
    }

    public class InvitationViewHolder extends RecyclerView.ViewHolder {

        TextView phoneView;
        TextView codeView;
        TextView timeView;

        public InvitationViewHolder(View view) {
            super(view);

            phoneView = (TextView) view.findViewById(R.id.tv_invitation_phone);
            codeView = (TextView) view.findViewById(R.id.tv_invitation_code);
            timeView = (TextView) view.findViewById(R.id.tv_invitation_time);
        }
    }

    /**
     * Inflates with the stored context and without attaching, leaving the attaching to
     * RecyclerView.
     */
    public InvitationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_invitation_layout, parent, false);
        return new InvitationViewHolder(view);
    }
}
