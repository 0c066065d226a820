/*
 * Shows a list of consultation questions with a relative time, a formatted answer count and the
 * question text, where every literal occurrence of the row's keyword is colored in the theme
 * color. When the adapter is built with showRaffle set, each item also gets a review-status line.
 * For approved questions that line can carry a clickable raffle link, which reports the question
 * id to the listener. Both the theme color and showRaffle are fixed at construction.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 咨询记录
 */
public class QuestionAdapter extends CursorAdapter {

    /**
     * Used to build the spannable question text and the link color during binds.
     */
    public Context mContext;

    /**
     * When false, bindQuestion never touches statusView, so its look comes only from the layout.
     */
    private boolean showRaffle;
    private OnRaffleClickListener listener;

    /**
     * Resolved once so that highlighting does not look up the resource on every bind.
     */
    private int themeColor;

    /**
     * Builds an adapter without the review and raffle status line.
     */
    public QuestionAdapter(Activity context, Cursor cursor) {
        this(context, cursor, false);
    }

    public QuestionAdapter(Activity context, Cursor cursor, boolean showRaffle) {
        super(context, cursor);

        this.mContext = context;
        themeColor = context.getResources().getColor(R.color.theme_color);
        this.showRaffle = showRaffle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindQuestion((QuestionViewHolder) holder, cursor);
    }

    public void setListener(OnRaffleClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Reads the row, sets the time, count and highlighted question, and then runs the status logic
     * only when showRaffle is set.
     */
    public void bindQuestion(QuestionViewHolder holder, Cursor cursor) {

        if (cursor != null) {

            String question = cursor.getString(cursor.getColumnIndex("question"));
            final int questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
            String answerNumber = cursor.getString(cursor.getColumnIndex("answer_number"));
            String keyWord = cursor.getString(cursor.getColumnIndex("key_word"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            final int isRaffle = cursor.getInt(cursor.getColumnIndex("is_raffle"));
            long time = cursor.getLong(cursor.getColumnIndex("question_time"));
            String date = CommonUtils.formatTimeAgo(time);
            holder.timeView.setText(date);

            holder.answerNumberView.setText(CommonUtils.formatCount(answerNumber));
            // The question is first turned into a spannable sized to the view's text size. The
            // keyword color spans are then added on top of that result.
            SpannableString questionText = SpannableUtils.toSpannable(mContext, question, (int) holder.questionText.getTextSize());
            // The contains check skips building a pattern when the keyword is absent. find()
            // resumes after each match, so matches never overlap: with keyword "ab", the question
            // "ab ab" gets spans over 0–2 and 3–5, and with keyword "aa", "aaa" gets a span only
            // over 0–2.
            if (!TextUtils.isEmpty(keyWord) && question.contains(keyWord)) {
                // the keyword is matched literally, not as a regular expression
                Matcher matcher = Pattern.compile(Pattern.quote(keyWord)).matcher(question);
                while (matcher.find()) {
                    String match = matcher.group();
                    if (question.contains(match)) {
                        questionText.setSpan(new ForegroundColorSpan(themeColor), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            holder.questionText.setText(questionText);
            
            if (showRaffle) {

                // Hidden first, and each status branch below then decides visibility. This reset
                // keeps a recycled holder from showing the previous row's status.
                holder.statusView.setVisibility(View.GONE);

                // An is_raffle value of 2 gives the label "已抽奖", and any other value gives "去抽奖".
                SpannableString raffle = new SpannableString(isRaffle == 2 ? "已抽奖" : "去抽奖");
                raffle.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Draws the link in the theme color with an underline, so it reads as
                        // tappable.
                        ds.setColor(mContext.getResources().getColor(R.color.theme_color));
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                        // Only is_raffle 1 reaches the listener, so tapping the "已抽奖" label of a
                        // value-2 row does nothing.
                        if (isRaffle == 1) {
                            if (listener != null) {
                                listener.onRaffleClick(questionId);
                            }
                        }
                    }
                }, 0, raffle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Status 0 and 2 get fixed texts, and any other status value takes the approved
                // branch.
                if (status == 0) {//审核中
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("审核中...");
                } else if (status == 2) {//未通过审核
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("未通过审核");
                } else {//审核通过
                    // An approved row with is_raffle 0 shows no status line. Otherwise the line
                    // reads "审核通过," followed by the raffle link.
                    holder.statusView.setVisibility(isRaffle == 0 ? View.GONE : View.VISIBLE);
                    if (isRaffle != 0) {
                        holder.statusView.setText("审核通过,");
                        holder.statusView.append(raffle);
                        // Without LinkMovementMethod, a TextView does not deliver taps to a
                        // ClickableSpan.
                        holder.statusView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
			}
        }
    }

    public QuestionViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expert_question_new_item_layout, parent, false);
        return new QuestionViewHolder(view);
    }

    /**
     * Receives the question_id of a row whose raffle link was tapped while is_raffle was 1.
     */
    public interface OnRaffleClickListener {
        void onRaffleClick(int questionId);
    }

    /**
     * Caches the four text views of one question item.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        TextView timeView, answerNumberView, questionText, statusView;

        public QuestionViewHolder(View view) {
            super(view);

            questionText = (TextView) view.findViewById(R.id.ask_content);
            answerNumberView = (TextView) view.findViewById(R.id.answer_number_text);
            timeView = (TextView) view.findViewById(R.id.expert_question_time);
            statusView = (TextView) view.findViewById(R.id.text_status);
        }
    }
}
