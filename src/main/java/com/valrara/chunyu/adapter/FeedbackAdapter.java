/*
 * Lists feedback entries, each showing the user's problem with its time and, once an answer
 * exists, an answer section with the reply time. A time of 0 counts as absent and hides its date
 * view. On an answered entry the question date is hidden, so only the reply date shows. Every view
 * whose visibility can change is set on each bind, so a recycled holder does not keep the state of
 * its previous row.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

/**
 * 意见反馈
 */
public class FeedbackAdapter extends CursorAdapter {

    /**
     * Used to inflate item views in newViewHolder.
     */
    private Context mContext;

    public FeedbackAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

        bindFeedback((FeedbackViewHolder) holder, cursor);
    }

    /**
     * Reads two strings and two long timestamps from the current row, then sets the question part
     * first and the answer part second. Both steps depend on this order because the answer step
     * can hide the question date.
     */
    public void bindFeedback(FeedbackViewHolder holder, Cursor cursor) {

        if (cursor != null) {

            String problem = cursor.getString(cursor.getColumnIndex("problem"));
            String answer = cursor.getString(cursor.getColumnIndex("answer"));
            long createdTime = cursor.getLong(cursor.getColumnIndex("created_at"));
            long replyTime = cursor.getLong(cursor.getColumnIndex("reply_at"));

            holder.questionView.setText(problem);
            // For example, a created_at of 0 hides the question date, and any non-zero value is
            // formatted by CommonUtils.formatTimeAgo.
            if (createdTime != 0) {
                holder.questionDateView.setVisibility(View.VISIBLE);
                holder.questionDateView.setText(CommonUtils.formatTimeAgo(createdTime));
            } else{
                holder.questionDateView.setVisibility(View.GONE);
            }

            // Reset to hidden on every bind so that a holder last used for an answered row does
            // not show a stale answer on an unanswered one.
            holder.answerLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(answer)) {
                // Overrides the visibility chosen above, so an answered entry shows only its reply
                // date.
                holder.questionDateView.setVisibility(View.GONE);
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.answerView.setText(answer);
                if (replyTime != 0) {
                    holder.answerDateView.setVisibility(View.VISIBLE);
                    holder.answerDateView.setText(CommonUtils.formatTimeAgo(replyTime));
                } else{
                    holder.answerDateView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inflates with the adapter's stored context rather than the parent's context.
     */
    public FeedbackViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_record_layout, parent, false);
        return new FeedbackViewHolder(view);
    }

    /**
     * Caches the five child views of one feedback item.
     */
    public class FeedbackViewHolder extends RecyclerView.ViewHolder {

        private TextView questionView;

        private TextView questionDateView;

        private LinearLayout answerLayout;

        private TextView answerView;

        private TextView answerDateView;

        public FeedbackViewHolder(View view) {
            super(view);

            questionView = (TextView) view.findViewById(R.id.feedback_questions);
            questionDateView = (TextView) view.findViewById(R.id.feedback_questions_date);
            answerLayout = (LinearLayout) view.findViewById(R.id.feedback_answer_layout);
            answerView = (TextView) view.findViewById(R.id.feedback_answer);
            answerDateView = (TextView) view.findViewById(R.id.feedback_answer_date);
        }
    }
}
