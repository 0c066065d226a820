/*
 * Shows the replies to a topic as a RecyclerView list bound to a Cursor, with avatar, name, time,
 * content and reply count. When a reply has no rating yet and the current user owns the topic, the
 * row offers a rating panel. Opening that panel may scroll the list so the panel can be seen, and
 * confirming a non-zero star count posts the rating to the server. A successful response writes
 * the rating into the local reply table through the ContentResolver. A tap on the row itself is
 * passed to ReplyClickListener, unless the tap only closes an open rating panel.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.MyRecyclerView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.widget.RatingBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuestionHeaderAdapter extends CursorAdapter {

    private ReplyClickListener replyListener;
    /**
     * Used only to scroll the list when a rating panel opens near the bottom of the visible area,
     * and it may be null.
     */
    private MyRecyclerView recyclerView;
    public Context context;

    public QuestionHeaderAdapter(Activity context, Cursor c, MyRecyclerView recyclerView) {
        super(context, c);
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((QuestionHeaderHolder) holder, cursor);
    }

    public void setReplyListener(ReplyClickListener listener) {
        replyListener = listener;
    }

    /**
     * The cursor values are final so the row click listener created below can capture them.
     */
    public void bindItem(final QuestionHeaderHolder holder, Cursor cursor) {
        if (cursor != null) {
            final String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));
            final int replyId = cursor.getInt(cursor.getColumnIndex("reply_id"));
            final int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
            final int topicId = cursor.getInt(cursor.getColumnIndex("topic_id"));
            final int rating = cursor.getInt(cursor.getColumnIndex("rating"));
            final int topicUserId = cursor.getInt(cursor.getColumnIndex("topic_user_id"));
            final String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String position = cursor.getString(cursor.getColumnIndex("user_position"));
            String headerUrl = cursor.getString(cursor.getColumnIndex("header_url"));
            String replyNumber = cursor.getString(cursor.getColumnIndex("reply_number"));
            String dateTime = CommonUtils.formatTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at")));

            SpannableString text = SpannableUtils.toSpannable(context, replyContent, (int) holder.contentText.getTextSize());
            holder.contentText.setText(text);
            holder.replyNumberText.setText(CommonUtils.formatCount(replyNumber));
            holder.timeText.setText(dateTime);
            holder.nameText.setText(userName);
            // When a position is present it is appended after two spaces, so for example name "ab"
            // and position "cd" become "ab  cd".
            if(!TextUtils.isEmpty(position)){
                holder.nameText.setText(userName + "  " + position);
            }
            Glide.with(context).load(headerUrl).dontAnimate()
                    .placeholder(R.drawable.default_header).into(holder.headerImage);

            // "0" is the default for recycled holders; it is replaced only in the rated branch
            // below.
            holder.scoreText.setText("0");
            // A rating of 0 means not rated yet, and only the topic owner, matched by comparing
            // topic_user_id with the parsed account id, gets the rating entry. Every branch hides
            // scoreLayout, so each bind starts with the panel closed.
            if (rating == 0) {
                holder.scoreLayout.setVisibility(View.GONE);
                if (topicUserId == CommonUtils.parseInt(AccountManager.getUserId())) {
                    holder.replyScoreLayout.setVisibility(View.VISIBLE);
                    holder.replyScoredLayout.setVisibility(View.GONE);
                    // The open/close target, the adapter position and whether this is the cursor's
                    // last row are stored on the entry view for the holder's scroll logic.
                    holder.replyScoreLayout.setTag(R.id.reply_status, holder.scoreLayout);
                    holder.replyScoreLayout.setTag(R.id.position, cursor.getPosition());
                    holder.replyScoreLayout.setTag(R.id.bottom_position, cursor.getPosition() == (cursor.getCount() - 1));
                    // The confirm button carries its own references, because its click handler
                    // reads the rating bar, ids and panel only from these tags. The topic id is
                    // stored under the R.id.reply_id key and the reply id under
                    // R.id.reply_reply_id.
                    holder.ensureText.setTag(R.id.reply_score, holder.ratingBar);
                    holder.ensureText.setTag(R.id.reply_reply_id, replyId);
                    holder.ensureText.setTag(R.id.reply_id, topicId);
                    holder.ensureText.setTag(R.id.reply_status, holder.scoreLayout);
                } else {
                    holder.replyScoreLayout.setVisibility(View.GONE);
                    holder.replyScoredLayout.setVisibility(View.GONE);
                }
            } else {
                holder.replyScoreLayout.setVisibility(View.GONE);
                holder.replyScoredLayout.setVisibility(View.VISIBLE);
                holder.scoreText.setVisibility(View.VISIBLE);
                holder.scoreText.setText(String.valueOf(rating));
                holder.scoreLayout.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (replyListener != null) {
                        // While the rating panel is open, a tap on the row only closes it and does
                        // not open the reply.
                        if (holder.scoreLayout.getVisibility() == View.VISIBLE) {
                            holder.scoreLayout.setVisibility(View.GONE);
                        } else {
                            replyListener.onReplyClick(String.valueOf(replyId), String.valueOf(userId));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the token, topic, reply and star count as string parameters to the rating endpoint.
     * The result is handled by the shared ratingCallback, which knows which row it answers only
     * through the parameters it receives back.
     */
    private void submitRating(int topicId, int replyId, int rating, final RelativeLayout scoreLayout) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        params.put("topic_id", String.valueOf(topicId));
        params.put("reply_id", String.valueOf(replyId));
        params.put("rating", String.valueOf(rating));
        ActivityApi.request(context, "https://api.example/mei/api/v1/topic/topic_reply_rating", params,
                ratingCallback, false);
    }

    /**
     * One callback instance serves all rows; a response code of "0" counts as success and any
     * other code shows the server's message.
     */
    JsonCallback ratingCallback = new JsonCallback() {
        @Override
        public void onError(String error) {
        }

        @Override
        public void onSuccess(JSONObject result, Map<String, String> params) {
            JSONObject resultObject = result.optJSONObject("result");
            if (TextUtils.equals("0", resultObject.optString("code"))) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("rating", params.get("rating"));
                ToastUtils.showMessage(context, "评级成功!");
                // The local update targets the rows whose topic_id and reply_id match the values
                // in the params argument, and it stores the rating taken from those same params.
                context.getContentResolver().update(ChunyuContract.ReplyTable.contentUri, contentValues,
                        "topic_id =? AND reply_id =? ", new String[]{params.get("topic_id"), params.get("reply_id")});
            } else {
                String msg = resultObject.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, msg);
            }
        }
    };

    public class QuestionHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView headerImage;
        TextView nameText;
        TextView timeText;
        TextView contentText;
        TextView replyNumberText;
        RelativeLayout replyLayout;
        View lineView;
        RelativeLayout scoreLayout;
        RatingBar ratingBar;
        TextView ensureText;
        TextView scoreText;
        TextView allText;
        TextView replyScoreText;
        LinearLayout replyScoreLayout;
        LinearLayout replyScoredLayout;

        public QuestionHeaderHolder(View itemView) {
            super(itemView);
            headerImage = (ImageView) itemView.findViewById(R.id.header_image);
            nameText = (TextView) itemView.findViewById(R.id.question_name);
            timeText = (TextView) itemView.findViewById(R.id.question_time);
            contentText = (TextView) itemView.findViewById(R.id.question_content);
            replyLayout = (RelativeLayout) itemView.findViewById(R.id.reply_layout);
            replyNumberText = (TextView) itemView.findViewById(R.id.reply_number);
            lineView = itemView.findViewById(R.id.adapter_line_view);
            replyLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            allText = (TextView) itemView.findViewById(R.id.header_all_text);
            allText.setVisibility(View.GONE);
            scoreLayout = (RelativeLayout) itemView.findViewById(R.id.score_layout);
            replyScoreLayout = (LinearLayout) itemView.findViewById(R.id.reply_score_layout);
            replyScoredLayout = (LinearLayout) itemView.findViewById(R.id.reply_scored_layout);
            ratingBar = (RatingBar) itemView.findViewById(R.id.apply_use_rating_bar);
            ensureText = (TextView) itemView.findViewById(R.id.score_notice_ensure);
            replyScoreText = (TextView) itemView.findViewById(R.id.reply_score_text);
            scoreText = (TextView) itemView.findViewById(R.id.score_text);
            // Sets up the custom RatingBar and the default visibilities, and routes clicks on the
            // rating entry and on the confirm button to this holder.
            ratingBar.setIntegerMark(true);
            replyScoreLayout.setVisibility(View.VISIBLE); // 显示评分图标
            scoreLayout.setVisibility(View.GONE);
            replyScoreLayout.setOnClickListener(this);
            ensureText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both clickable views carry the panel under the R.id.reply_status tag, so the panel
            // is read once here for either case.
            RelativeLayout status = (RelativeLayout) v.getTag(R.id.reply_status);
            switch (v.getId()) {
                case R.id.reply_score_layout:
                    int position = (int) v.getTag(R.id.position);
                    boolean bottom = (boolean) v.getTag(R.id.bottom_position);
                    if (status != null) {
                        status.setVisibility(status.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                    // The row at position 0 never causes a scroll when its panel opens.
                    if (position != 0) {
                        if (status.getVisibility() == View.VISIBLE) {
                            if (recyclerView != null) {
                                // The last row jumps to the position after it so the panel is
                                // fully visible. Otherwise the list scrolls by the panel height,
                                // but only when the row is at or beyond the layout manager's last
                                // completely visible position.
                                if (bottom) {
                                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position + 1, 0);
                                } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == position + 1) {
                                    // When the panel reports zero height, 144 is used. Example:
                                    // with position 5 and last completely visible position 6, a
                                    // 200-pixel panel scrolls the list by 200.
                                    int height = status.getHeight() == 0 ? 144 : status.getHeight();
                                    recyclerView.scrollBy(0, height);
                                } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() < position + 1) {
                                    // Here the scroll adds 20 to a measured height, so a 200-pixel
                                    // panel scrolls by 220, but a zero height still falls back to
                                    // 144 with nothing added.
                                    int height = status.getHeight() == 0 ? 144 : status.getHeight() + 20;
                                    recyclerView.scrollBy(0, height);
                                }
                            }
                        }
                    }
                    break;
                case R.id.score_notice_ensure:
                    // The confirm step needs a non-zero reply id, a non-zero topic id, the rating
                    // bar and the panel; if any is missing the tap does nothing.
                    RatingBar ratingBar = (RatingBar) v.getTag(R.id.reply_score);
                    int replyId = (int) v.getTag(R.id.reply_reply_id);
                    int topicId = (int) v.getTag(R.id.reply_id);
                    if (replyId != 0 && topicId != 0 && ratingBar != null && status != null) {
                        // The star mark is truncated to an int, so only whole stars are sent.
                        int rating = (int) ratingBar.getStarMark();
                        if (rating != 0) {
                            submitRating(topicId, replyId, rating, status);
                        } else {// 未评分情况下
                            status.setVisibility(status.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }

    public QuestionHeaderHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_header_question_layout, parent, false);
        QuestionHeaderHolder holder = new QuestionHeaderHolder(view);
        return holder;
    }

    public interface ReplyClickListener {
        void onReplyClick(String replyId, String userId);
    }
}
