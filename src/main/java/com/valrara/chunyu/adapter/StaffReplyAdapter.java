/*
 * Binds staff reply rows from a Cursor to RecyclerView items showing name, relative time, content
 * and a reply button. Names get the poster's position appended, and a quoted reply shows "name 回复
 * quoted name" with coloured spans. The reply button appears only on replies by other users. The
 * button carries the row's name, user id and reply id as tags, and its click handler passes them
 * to the StaffReplyClickListener.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;

public class StaffReplyAdapter extends CursorAdapter {

    private int themeColor, hintColor;
    private ForegroundColorSpan hintSpan, themeSpan;
    private StaffReplyClickListener listener;

    public StaffReplyAdapter(Activity context, Cursor c) {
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
        bindItem((StaffReplyHolder) holder, cursor);
    }

    public void setListener(StaffReplyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Fills every field from the current cursor row and does nothing when the cursor is null.
     */
    public void bindItem(StaffReplyHolder holder, Cursor cursor) {
        if (cursor != null) {
            String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));
            String dateTime = CommonUtils.formatTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at")));
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String replyId = cursor.getString(cursor.getColumnIndex("reply_id"));
            String quoteName = cursor.getString(cursor.getColumnIndex("quote_user_name"));
            String userPosition = cursor.getString(cursor.getColumnIndex("user_position"));
            String quotePosition = cursor.getString(cursor.getColumnIndex("quote_user_position"));

            // Positions are appended after two spaces, so the span offsets below count the
            // position as part of the name.
            if (!TextUtils.isEmpty(userPosition)) {
                userName += "  " + userPosition;
            }
            if (!TextUtils.isEmpty(quotePosition)) {
                quoteName += "  " + quotePosition;
            }

            SpannableString text = SpannableUtils.toSpannable(context, replyContent);
            holder.contentText.setText(text);
            holder.timeText.setText(dateTime);
            holder.nameText.setText(userName);
            // The button is hidden first so a recycled holder does not keep it. It is shown again
            // only when user_id differs from the account's id, compared as strings.
            holder.replyText.setVisibility(View.GONE);
            if (!TextUtils.equals(userId, AccountManager.getUserId())) {
                holder.replyText.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(quoteName)) {
                String replyName = userName + " 回复 " + quoteName;
                SpannableStringBuilder builder = new SpannableStringBuilder(replyName);
                builder.setSpan(hintSpan, 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The separator is a space, the two characters 回复, then a space, so the theme span
                // covers only 回复. For example, name "ab" gives "ab 回复 cd", and the span runs from
                // index 3 to 5.
                builder.setSpan(themeSpan, userName.length() + 1, userName.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(hintSpan, userName.length() + 3, replyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(builder);
            } else {
                holder.nameText.setText(userName);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.color_hint_text));
            }

            // The stored name includes any appended position, because userName was changed above.
            holder.replyText.setTag(R.id.reply_name, userName);
            holder.replyText.setTag(R.id.reply_user_id, userId);
            holder.replyText.setTag(R.id.reply_reply_id, replyId);
        }
    }

    public class StaffReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView timeText;
        TextView contentText;
        TextView replyText;

        public StaffReplyHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.staff_reply_name);
            timeText = (TextView) itemView.findViewById(R.id.staff_reply_time);
            contentText = (TextView) itemView.findViewById(R.id.staff_reply_content);
            replyText = (TextView) itemView.findViewById(R.id.staff_reply_text);

            replyText.setOnClickListener(StaffReplyHolder.this);
            replyText.setVisibility(View.GONE);
        }

        /**
         * Any exception here, such as a missing listener or a tag of another type, is caught and
         * its stack trace printed, so the tap does nothing instead of ending the app.
         */
        public void onClick(View v) {
            try {
                String userId = (String) v.getTag(R.id.reply_user_id);
                String userName = (String) v.getTag(R.id.reply_name);
                String replyId = (String) v.getTag(R.id.reply_reply_id);
                listener.onReplyClick(userName, userId, replyId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates with the adapter's context rather than the parent's; the new view is not attached
     * to the parent at this point.
     */
    public StaffReplyHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_reply_item_layout, parent, false);
        StaffReplyHolder holder = new StaffReplyHolder(view);
        return holder;
    }

    public interface StaffReplyClickListener {
        void onReplyClick(String userName, String userId, String replyId);
    }
}
