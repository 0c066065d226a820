/*
 * Shows a list of rewards from a cursor, each with a name, a description, an optional points cost
 * and an exchange button. The button's selected state decides whether a tap reaches the listener.
 * In mode "1", passed to the constructor, only unexchanged rewards the user can afford are
 * selected, judged against points stored in preferences; in any other mode every button is
 * selected. bindItem writes the reward id and exchange mode as tags on the button, and the
 * holder's click handler reads them back and calls onExchange.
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
import android.widget.Button;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;

public class RewardAdapter extends CursorAdapter{

    public Context context;
    /**
     * Compared with "1"; null or any other value takes the branch where every row is selectable.
     */
    private String rewardMode;
    /**
     * Null until setRewardListener is called; clicks are ignored while it is null.
     */
    private OnRewardExchangeListener rewardListener;

    public RewardAdapter(Activity activity, String mode, Cursor cursor) {
        super(activity, cursor);
        this.context = activity;
        rewardMode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        RewardHolder rewardHolder = (RewardHolder) holder;
        bindItem(rewardHolder, cursor);
    }

    public void setRewardListener(OnRewardExchangeListener listener) {
        this.rewardListener = listener;
    }

    public void bindItem(RewardHolder holder, Cursor cursor) {
        if (cursor != null) {
            // The reward_id and exchange columns become the button's tags, which a click later
            // sends to the listener.
            String rewardName = cursor.getString(cursor.getColumnIndex("reward_name"));
            cursor.getString(cursor.getColumnIndex("rank"));
            String wardId = cursor.getString(cursor.getColumnIndex("reward_id"));
            int point = cursor.getInt(cursor.getColumnIndex("point"));
            String describe = cursor.getString(cursor.getColumnIndex("describe"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String exchangeMode = cursor.getString(cursor.getColumnIndex("exchange"));
            int exchangStatus = cursor.getInt(cursor.getColumnIndex("status"));
            // Only type 17 shows the points cost, so a point value of 50 reads 50积分; other types
            // hide it.
            if (type == 17) {//积分
                holder.pointView.setVisibility(View.VISIBLE);
                holder.pointView.setText(point + "积分");
            } else {
                holder.pointView.setVisibility(View.GONE);
            }
            holder.nameView.setText(rewardName);
            holder.descView.setText(describe);

            if (TextUtils.equals("1", rewardMode)) {
                // The user's balance is read as a string stored under the user id followed by
                // my_point. An empty value leaves the button unselected; a non-numeric one makes
                // Integer.parseInt throw NumberFormatException.
                if (exchangStatus == 0) {//0未兑换,1已兑换
                    holder.exchangeButton.setSelected(false);
                    holder.exchangeButton.setText("兑换");
                    String myPoint = PrefsUtil.getString2(context, AccountManager.getUserId() + "my_point", "");
                    if (!TextUtils.isEmpty(myPoint)) {
                        int score = Integer.parseInt(myPoint);
                        // A stored balance of "120" against a cost of 100 selects the button and
                        // sets its tags; a balance of "80" leaves it unselected.
                        if (score >= point) {//积分足够兑换
                            holder.exchangeButton.setSelected(true);
                            holder.exchangeButton.setTag(R.id.position, wardId);
                            holder.exchangeButton.setTag(R.id.exchange_mode, exchangeMode);
                        } else {//积分不够
                            holder.exchangeButton.setSelected(false);
                        }
                    }
                } else {
                    // Any status other than 0 leaves the button unselected; 1 shows 已兑换 and other
                    // values show 兑换.
                    holder.exchangeButton.setSelected(false);
                    String exchangeStr = exchangStatus == 1 ? "已兑换" : "兑换";
                    holder.exchangeButton.setText(exchangeStr);
                }
            } else {
                // Outside mode "1", every row is selectable regardless of its status or points.
                holder.exchangeButton.setSelected(true);
                holder.exchangeButton.setTag(R.id.position, wardId);
                holder.exchangeButton.setTag(R.id.exchange_mode, exchangeMode);
            }
        }
    }

    public RewardHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_join_reward_layout, parent, false);
        return new RewardHolder(itemView);
    }

    public class RewardHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        Button exchangeButton;
        TextView nameView, pointView, descView;

        public RewardHolder(View itemView) {
            super(itemView);
            exchangeButton = (Button) itemView.findViewById(R.id.btn_exchange);
            // Starts selected; bindItem then sets the state for each row.
            exchangeButton.setSelected(true);
            nameView = (TextView) itemView.findViewById(R.id.tv_reward_name);
            pointView = (TextView) itemView.findViewById(R.id.tv_reward_point);
            descView = (TextView) itemView.findViewById(R.id.tv_reward_des);
            exchangeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap calls onExchange only when a listener is set, both tags are non-empty and the
            // button is selected; otherwise it does nothing.
            String rewardId = (String) v.getTag(R.id.position);
            String exChangeMode = (String) v.getTag(R.id.exchange_mode);
            if (rewardListener != null && !TextUtils.isEmpty
                    (rewardId) && !TextUtils.isEmpty(exChangeMode)) {
                if (exchangeButton.isSelected()) {
                    rewardListener.onExchange(rewardId, exChangeMode);
                }
            }
        }
    }

    public interface OnRewardExchangeListener{
        void onExchange(String rewardId, String exchangeMode);
    }
}
