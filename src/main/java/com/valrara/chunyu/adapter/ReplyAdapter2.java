/*
 * Shows replies in a thread. Each item has the reply content, the author's name with an optional
 * position, a head image and, when the reply quotes another, a box with the quoted text and a
 * colored "name 回复 quoted name" header. A reply button is shown only to an expert, and only on
 * replies by other users that quote nothing. Each bind stores the row's name, user id and reply id
 * as tags on that button, and the holder's single click handler reads them back and passes them to
 * the listener. The colors and two shared spans are built once in the constructor.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;

/**
 * Function :其他人回复
 */
public class ReplyAdapter2 extends CursorAdapter {

    /**
     * May be null.
     */
    private OnReplyClickListener mListener;
    /**
     * Resolved once from resources; mHintColor is also used to build a fresh span for each quoted
     * name.
     */
    private int mThemeColor,mHintColor;
    /**
     * Shared by every bind. Each bind builds a new SpannableStringBuilder, so each of these
     * objects is set at most once per text.
     */
    private ForegroundColorSpan mHintSpan,mThemeSpan;

    public ReplyAdapter2(Activity context, Cursor cursor) {
        super(context, cursor);

        Resources resources = context.getResources();
        mThemeColor = resources.getColor(R.color.theme_color);
        mHintColor = resources.getColor(R.color.color_hint_text);

        mHintSpan = new ForegroundColorSpan(mHintColor);
        mThemeSpan = new ForegroundColorSpan(mThemeColor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindReply((ReplyViewHolder)holder, cursor);
    }

    public void setListener(OnReplyClickListener listener) {
        mListener = listener;
    }

    /**
     * Reads eleven columns from the current row. It then builds the display name, sets the content
     * and time, decides the reply button, formats the header, stores the tags, loads the image and
     * shows or hides the quote box, in that order.
     */
    public void bindReply(ReplyViewHolder holder, Cursor cursor) {
        if (cursor != null) {

            String content = cursor.getString(cursor.getColumnIndex("reply_content"));
            String quoteContent = cursor.getString(cursor.getColumnIndex("quote_content"));
            long time = cursor.getLong(cursor.getColumnIndex("created_at"));
            String date = CommonUtils.formatTimeAgo(time);
            String name = cursor.getString(cursor.getColumnIndex("user_name"));
            String headerUrl = cursor.getString(cursor.getColumnIndex("header_url"));
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String replyId = cursor.getString(cursor.getColumnIndex("reply_id"));
            String quoteName = cursor.getString(cursor.getColumnIndex("quote_user_name"));
            String userPosition = cursor.getString(cursor.getColumnIndex("user_position"));
            String quotePosition = cursor.getString(cursor.getColumnIndex("quote_user_position"));

            // Appends the position after two spaces, so name "A" with position "B" becomes "A  B".
            // The tags and the header below use this combined name.
            if (!TextUtils.isEmpty(userPosition)) {
                name += "  " + userPosition;
            }
            if (!TextUtils.isEmpty(quotePosition)) {
                quoteName += "  " + quotePosition;
            }


            // The two-argument overload is used here, with no text size passed.
            SpannableString span = SpannableUtils.toSpannable(context, content);
            holder.contentView.setText(span);

            holder.timeView.setText(date);
            holder.nameView.setText(name);
            // The button starts hidden on every bind so that a recycled holder does not keep it
            // visible. It is shown only for a reply by someone else that quotes nothing, and only
            // when the current user is an expert.
            holder.replyButton.setVisibility(View.GONE);
            if (!TextUtils.equals(userId, AccountManager.getUserId())) {
                if (TextUtils.isEmpty(quoteContent)){
                    if (AccountManager.getCurrentUser().isExpert == 1){
                        holder.replyButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (!TextUtils.isEmpty(quoteName)) {
                // Worked example: with name "A" and quoteName "B", the text is "A 回复 B" (length
                // 6). The hint span covers 0–1 ("A"), the theme span covers 2–4 ("回复"), and the
                // second hint span covers 4–6 (" B"). The offsets assume the fixed " 回复 "
                // separator and would shift if it changed.
                String text = name+" 回复 "+quoteName;
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                ssb.setSpan(mHintSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(mThemeSpan, name.length() + 1, name.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // a span object can only cover one range per text, so the quoted name needs its own
                ssb.setSpan(new ForegroundColorSpan(mHintColor), name.length() + 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(ssb);
            } else {
                holder.nameView.setText(name);
                // In the quoted branch, the spans cover every visible character, so the base color
                // set here never shows through there even on a recycled holder.
                holder.nameView.setTextColor(context.getResources().getColor(R.color.color_share_title));
            }
            // Set on every bind, even while the button is hidden, so a tap always reads this row's
            // values. The name includes any appended position.
            holder.replyButton.setTag(R.id.reply_name, name);
            holder.replyButton.setTag(R.id.reply_user_id, userId);
            holder.replyButton.setTag(R.id.reply_reply_id, replyId);

            // The default header shows until header_url loads, and dontAnimate avoids a transition
            // on recycled rows.
            Glide.with(context).load(headerUrl).dontAnimate().placeholder(R.drawable.default_header).into(holder.headerImage);

            // Both quote views are hidden first, and this reset keeps a recycled holder from
            // showing the previous row's quote.
            holder.repliedView.setVisibility(View.GONE);
            holder.replyLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(quoteContent)) {
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.repliedView.setVisibility(View.VISIBLE);
                holder.replyContentView.setText(quoteContent);
            }

        }
    }

    /**
     * Inflates with the adapter's context and without attaching, leaving the attaching to
     * RecyclerView.
     */
    public ReplyViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_expert_detail_layout, parent, false);
        return new ReplyViewHolder(view);
    }

    /**
     * Receives the tagged name, user id and reply id of the row whose reply button was tapped.
     */
    public interface OnReplyClickListener {
        void onReplyClick(String name, String userId, String replyId);
    }

    /**
     * One holder serves as the click listener for its own reply button, so no new listener is
     * created per bind.
     */
    public class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView contentView, timeView, nameView, replyContentView, replyButton, repliedView;

        LinearLayout replyLayout;

        ImageView headerImage;

        public ReplyViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.question_name);
            timeView = (TextView) view.findViewById(R.id.question_time);
            contentView = (TextView) view.findViewById(R.id.question_content);
            replyLayout = (LinearLayout) view.findViewById(R.id.layout_reply_reply);
            replyContentView = (TextView) view.findViewById(R.id.text_reply_reply_content);
            replyButton = (TextView) view.findViewById(R.id.tv_reply);
            repliedView = (TextView) view.findViewById(R.id.text_replyed);

            headerImage = (ImageView) view.findViewById(R.id.header_image);

            replyButton.setOnClickListener(this);

            // The button starts hidden until a bind decides whether to show it.
            replyButton.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
        }

        /**
         * Reads the three tags written by bindReply. Any exception, such as a tag of another type
         * or no listener set, is caught and its stack trace printed, so the tap then does nothing.
         */
        @Override
        public void onClick(View v) {
            try {
                String userId = (String) v.getTag(R.id.reply_user_id);
                String name = (String) v.getTag(R.id.reply_name);
                String replyId = (String) v.getTag(R.id.reply_reply_id);
                mListener.onReplyClick(name, userId, replyId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
