/*
 * Binds course rows from a Cursor to RecyclerView items, each showing name, start time, store
 * address and one status button. The joined flag, set only by the three-argument constructor,
 * chooses which columns the status button reads and what it says. bindItem stores the row's ids
 * and statuses as view tags on that button, and the holder's click handler reads those tags back
 * and passes them to the registered JoinClickListener. setListener may be called at any time,
 * because the click handler checks the listener only when a click happens.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

public class JoinCourseAdapter2 extends CursorAdapter {

    private JoinClickListener listener;
    public Context context;
    /**
     * Stays false with the two-argument constructor, so the reply_status and reply_id columns are
     * read only when the adapter was built with joined set to true.
     */
    private boolean joined;

    public JoinCourseAdapter2(Activity context, Cursor c) {
        super(context, c);
        this.context = context;
    }

    public JoinCourseAdapter2(Activity context, Cursor c, boolean joined) {
        super(context, c);
        this.context = context;
        this.joined = joined;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((JoinCourseHolder) holder, cursor);
    }

    public void setListener(JoinClickListener listener) {
        this.listener = listener;
    }

    /**
     * Fills every field from the current cursor row and does nothing when the cursor is null.
     */
    public void bindItem(JoinCourseHolder holder, Cursor cursor) {
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex("course_name"));
            String courseIds = cursor.getString(cursor.getColumnIndex("course_id"));
            String storeIds = cursor.getString(cursor.getColumnIndex("store_id"));
            String signId = cursor.getString(cursor.getColumnIndex("sign_in_id"));
            String storeAddress = cursor.getString(cursor.getColumnIndex("store_address"));
            int courseStatus = cursor.getInt(cursor.getColumnIndex("course_status"));

            if (joined) {
                int replyStatus = cursor.getInt(cursor.getColumnIndex("reply_status"));
                int replyId = cursor.getInt(cursor.getColumnIndex("reply_id"));

                // The theme colour and background are set before the branches because holders are
                // recycled; a row that showed the white "未通过" or "已抽奖" style would otherwise pass
                // that style on to the next row bound into the same holder.
                holder.statusText.setTextColor(context.getResources().getColor(R.color.theme_color));
                holder.statusText.setBackgroundResource(R.drawable.bg_join_text_color);
                if (replyStatus == 1) {
                    holder.statusText.setText("审核中");
                } else if (replyStatus == 2) {
                    holder.statusText.setText("未通过");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.white));
                    holder.statusText.setBackgroundResource(R.drawable.bg_join_text_enable_color);
                } else if (replyStatus == 5) {
                    holder.statusText.setText("已抽奖");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.white));
                    holder.statusText.setBackgroundResource(R.drawable.bg_join_text_enable_color);
                } else if (replyStatus == 0 || replyStatus == 4) {
                    holder.statusText.setText(replyStatus == 0 ? "我要点评" : "去抽奖");
                }
                // These tags let the click handler report the reply state without going back to
                // the cursor, which has moved on by the time of the click.
                holder.statusText.setTag(R.id.reply_status, replyStatus);
                holder.statusText.setTag(R.id.reply_id, replyId);
            } else {
                holder.statusText.setText(courseStatus == 1 ? "直接签到" : "我要报名");
                // -1 is stored so the click handler's int casts always find an Integer tag, even
                // when the adapter is not in joined mode.
                holder.statusText.setTag(R.id.reply_status, -1);
                holder.statusText.setTag(R.id.reply_id, -1);
            }

            holder.statusText.setTag(R.id.course_ids, courseIds);
            // In joined mode the store_id tag holds the sign_in_id column instead, so listeners
            // receive a sign-in id in the storeId argument.
            holder.statusText.setTag(R.id.store_id, joined ? signId : storeIds);
            holder.statusText.setTag(R.id.course_status, courseStatus);

            // course_time is read as a long, and SimpleDateFormat.format(Object) treats a Number
            // as epoch milliseconds in the device's default time zone.
            long courseTime = cursor.getLong(cursor.getColumnIndex("course_time"));
            String dateTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(courseTime);

            holder.courseTimeText.setText("课程开始时间: " + dateTime);
            holder.storeText.setText("门店地址: " + storeAddress);
            holder.courseNameText.setText(title);
        }
    }

    /**
     * Only the status button is clickable, and everything it reports comes from the tags bound
     * onto it.
     */
    public class JoinCourseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView courseNameText;
        private TextView courseTimeText;
        private TextView storeText;
        private TextView statusText;

        public JoinCourseHolder(View itemView) {
            super(itemView);

            courseNameText = (TextView) itemView.findViewById(R.id.join_course_name);
            courseTimeText = (TextView) itemView.findViewById(R.id.join_course_time);
            storeText = (TextView) itemView.findViewById(R.id.join_course_store);
            statusText = (TextView) itemView.findViewById(R.id.join_course_status);
            statusText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The handler reads the tags from statusText, not from the view argument, though the
            // two are the same view because only statusText has this listener.
            String courseId = (String) statusText.getTag(R.id.course_ids);
            String storeIds = (String) statusText.getTag(R.id.store_id);
            int courseStatus = (int) statusText.getTag(R.id.course_status);
            int replyStatus = (int) statusText.getTag(R.id.reply_status);
            int replyId = (int) statusText.getTag(R.id.reply_id);

            // A click with no listener, or with an empty course id or store id, does nothing.
            if (listener != null && !TextUtils.isEmpty(courseId) && !TextUtils.isEmpty(storeIds)) {
                listener.onJoinClick(courseId, courseStatus, storeIds, replyStatus, replyId);
            }
        }
    }

    public JoinCourseHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_recent_item_status, parent, false);
        JoinCourseHolder holder = new JoinCourseHolder(view);
        return holder;
    }

    public interface JoinClickListener {
        void onJoinClick(String courseId, int courseStatus, String storeId, int replyStatus, int replyId);
    }
}
