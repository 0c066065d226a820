/*
 * Shows one of three placeholder states for an empty list: a spinner while loading, or an optional
 * icon for a network error or no data, each with a line of message text. The constructor builds
 * the progress bar, icon and text in code as stacked, centered children. Every setState overload
 * funnels into the three-argument form, which chooses the default message when none is given and
 * switches the children's visibility.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表空白页：加载中显示进度条，网络错误和无数据时显示图标和提示文字
 */
public class EmptyView extends LinearLayout {

    public enum State {
        LOADING, NETWORK_ERROR, NO_DATA
    }

    private State state;
    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView messageText;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // dp truncates to whole pixels; at density 2.0 this is 32 pixels, used in full left and
        // right and halved at top and bottom.
        int padding = dp(16);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(dp(36), dp(36)));

        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextColor(Color.parseColor("#999999"));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setPadding(padding, padding / 2, padding, padding / 2);
        addView(messageText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public State getState() {
        return state;
    }

    /**
     * 显示状态对应的默认提示，图标为0时不显示图标
     */
    public void setState(State state, int iconRes) {
        // Passing null forces the state's default message.
        setState(state, null, iconRes);
    }

    /**
     * 显示提示文字（为空时用状态对应的默认提示），不显示图标
     */
    public void setState(State state, String message) {
        // Icon 0 hides the icon even for error or no-data states.
        setState(state, message, 0);
    }

    public void setState(State state, String message, int iconRes) {
        this.state = state;
        // A null or empty message falls back to the state's default text.
        if (TextUtils.isEmpty(message)) {
            message = getDefaultMessage(state);
        }
        messageText.setText(message);
        // Loading always hides the icon, so iconRes is ignored for LOADING.
        if (state == State.LOADING) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            if (iconRes != 0) {
                iconView.setImageResource(iconRes);
                iconView.setVisibility(VISIBLE);
            } else {
                // Clearing the drawable as well as hiding the view drops the reference to the
                // previous image.
                iconView.setImageDrawable(null);
                iconView.setVisibility(GONE);
            }
        }
    }

    /**
     * Any state other than LOADING or NETWORK_ERROR, including null, gets the no-data text.
     */
    private static String getDefaultMessage(State state) {
        if (state == State.LOADING) {
            return "正在加载...";
        } else if (state == State.NETWORK_ERROR) {
            return "网络不给力，点击重新加载";
        }
        return "这里什么都没有";
    }
}
