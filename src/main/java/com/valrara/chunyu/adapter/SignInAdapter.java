/*
 * Binds sign-in rows from a cursor. Each row shows the course name, the store address and the
 * course time, read by column name from the cursor's current row. The time is formatted with a
 * Chinese date pattern. Every row also shows the right-side code image.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

/**
 * 签到 列表
 */

public class SignInAdapter extends CursorAdapter {

    private Context context;
    private SimpleDateFormat sdf;

    public SignInAdapter(Activity context, Cursor c) {
        super(context, c);
        this.context = context;
        // Created once and reused on every bind. The pattern gives year, month and day with
        // Chinese unit characters, then a 24-hour hour:minute time.
        sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((SignInHolder) holder, cursor);
    }

    public void bindHolder(SignInHolder holder, final Cursor cursor) {
        if (cursor != null) {
            String courseName = cursor.getString(cursor.getColumnIndex("course_name"));
            String storeName = cursor.getString(cursor.getColumnIndex("store_address"));
            // Passing a long to SimpleDateFormat.format boxes it as a Long, which DateFormat
            // treats as epoch milliseconds.
            long courseTime = cursor.getLong(cursor.getColumnIndex("course_time"));
            String time = sdf.format(courseTime);
            holder.courseTime.setText(time);
            holder.courseName.setText(courseName);
            holder.storeName.setText(storeName);
        }
    }

    public class SignInHolder extends RecyclerView.ViewHolder {
        TextView storeName;
        TextView courseName;
        TextView courseTime;
        ImageView codeImage;
        ImageView codeRight;

        public SignInHolder(View view) {
            super(view);
            storeName = (TextView) view.findViewById(R.id.text_stores_name);
            courseName = (TextView) view.findViewById(R.id.text_course_name);
            courseTime = (TextView) view.findViewById(R.id.text_course_time);
            codeImage = (ImageView) view.findViewById(R.id.img_course_code);
            codeRight = (ImageView) view.findViewById(R.id.img_code_right);
            // Forced visible on every holder created.
            codeRight.setVisibility(View.VISIBLE);
        }
    }

    public SignInHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's. attachToRoot is
        // false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_sign_in_layout, parent, false);
        return new SignInHolder(itemView);
    }
}
