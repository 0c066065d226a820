/*
 * Builds a video view entirely in code and drives the one player held by VideoPlayerManager. The
 * manager's currentPlayer field marks which JCVideoPlayer owns playback. Clicks move the view
 * through the state constants: a fresh start calls prepare and shows the spinner, and the
 * package-private callbacks onPrepared, onCompletion, onBufferingUpdate and onError advance the
 * state. setState refreshes the controls and starts or stops a 500 ms progress poll. Entering
 * fullscreen records this view in the static inlinePlayer and opens JCFullScreenActivity;
 * quitFullscreen later hands currentPlayer and the surface back to that view.
 */
package com.valrara.chunyu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.support.libs.utils.ToastUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * 视频播放控件：画面、播放/暂停按钮、进度条和全屏按钮。
 * 播放由VideoPlayerManager中唯一的MediaPlayer完成；全屏时由JCFullScreenActivity里的播放器接手。
 */
public class JCVideoPlayer extends FrameLayout implements View.OnClickListener, SurfaceHolder.Callback,
        SeekBar.OnSeekBarChangeListener {

    /**
     * In updateViews, PREPAREING hides the play button and shows the spinner. Only PLAYING and
     * PAUSE enable seeking. NORMAL and ERROR reset progress and time to zero, and OVER fills the
     * bar.
     */
    public static final int CURRENT_STATE_PREPAREING = 0;
    public static final int CURRENT_STATE_PAUSE = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_OVER = 3;
    public static final int CURRENT_STATE_NORMAL = 4;
    public static final int CURRENT_STATE_ERROR = 5;

    /**
     * 全屏页面是否正在显示
     */
    public static boolean fullscreenShowing = false;

    /**
     * 进入全屏前的小窗播放器，退出全屏时把播放交还给它
     */
    private static JCVideoPlayer inlinePlayer;

    /**
     * Called just before a fresh start. It is not called when pausing, when resuming from pause,
     * or when a click is ignored during preparing.
     */
    public interface OnStartClickListener {
        void onStartClick();
    }

    /**
     * isFullscreen switches the button label and shows the title. Only setUpForFullscreen sets it,
     * and this class never sets it back to false.
     */
    public View playButton;
    public boolean isFullscreen = false;

    /**
     * setUp replaces null url or title with an empty string, so the isEmpty checks and setText
     * here never see null.
     */
    private int state = CURRENT_STATE_NORMAL;
    private String url = "";
    private String title = "";
    /**
     * surfaceReady is true between surfaceCreated and surfaceDestroyed. A holder is passed to the
     * manager only while it is true; otherwise null is passed.
     */
    private boolean surfaceReady;

    private ResizeSurfaceView surfaceView;
    private ProgressBar loadingBar;
    private LinearLayout bottomLayout;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView fullscreenButton;
    private TextView titleText;
    private OnStartClickListener onStartClickListener;

    /**
     * Reposts itself every 500 ms only while state is PLAYING, so any other state ends the polling
     * chain on its next run.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (state == CURRENT_STATE_PLAYING) {
                postDelayed(this, 500);
            }
        }
    };

    public JCVideoPlayer(Context context) {
        super(context);
        initViews(context);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The result is truncated: 8 dp at density 1.33125 is 10.65, returned as 10.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Children are added in drawing order: surface at the bottom, then title, spinner and play
     * button, with the control bar on top.
     */
    private void initViews(Context context) {
        setBackgroundColor(Color.BLACK);

        surfaceView = new ResizeSurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // The surface wraps its content and is centered, so its own measurement decides the
        // picture size inside the black background.
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(this);

        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setSingleLine(true);
        titleText.setPadding(dp(12), dp(8), dp(12), dp(8));
        addView(titleText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        loadingBar = new ProgressBar(context);
        loadingBar.setIndeterminate(true);
        addView(loadingBar, new LayoutParams(dp(40), dp(40), Gravity.CENTER));

        ImageView playImage = new ImageView(context);
        playImage.setImageResource(android.R.drawable.ic_media_play);
        playImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playImage.setOnClickListener(this);
        playButton = playImage;
        addView(playButton, new LayoutParams(dp(56), dp(56), Gravity.CENTER));

        bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        bottomLayout.setBackgroundColor(0x66000000);
        bottomLayout.setPadding(dp(8), 0, dp(8), 0);

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeText.setText("00:00/00:00");
        bottomLayout.addView(timeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // A maximum of 100 makes progress a percentage of duration, the same scale that
        // onBufferingUpdate writes to secondary progress.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        bottomLayout.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        fullscreenButton = new TextView(context);
        fullscreenButton.setTextColor(Color.WHITE);
        fullscreenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        fullscreenButton.setPadding(dp(8), dp(8), 0, dp(8));
        fullscreenButton.setOnClickListener(this);
        bottomLayout.addView(fullscreenButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(bottomLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40), Gravity.BOTTOM));

        // Shows the NORMAL appearance before any setUp call.
        updateViews();
    }

    /**
     * 设置视频地址和标题，回到初始状态（正在播放的不受影响）
     */
    public void setUp(String url, String title) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        // A view that currently owns playback keeps its state, so calling setUp on it again does
        // not reset an active display.
        if (VideoPlayerManager.getInstance().currentPlayer != this) {
            state = CURRENT_STATE_NORMAL;
        }
        updateViews();
    }

    /**
     * 全屏页面里的播放器
     */
    public void setUpForFullscreen(String url, String title) {
        // Set before setUp so the updateViews inside setUp already shows the fullscreen label and
        // title.
        isFullscreen = true;
        setUp(url, title);
    }

    public void setOnStartClickListener(OnStartClickListener listener) {
        this.onStartClickListener = listener;
    }

    public void setState(int state) {
        this.state = state;
        // Pending runs are removed before posting, so at most one polling chain exists; leaving
        // PLAYING stops it at once.
        removeCallbacks(progressTask);
        if (state == CURRENT_STATE_PLAYING) {
            post(progressTask);
        }
        updateViews();
    }

    /**
     * 按当前状态刷新按钮、加载框、进度条和全屏按钮
     */
    public void updateViews() {
        ((ImageView) playButton).setImageResource(state == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playButton.setVisibility(state == CURRENT_STATE_PREPAREING ? View.INVISIBLE : View.VISIBLE);
        loadingBar.setVisibility(state == CURRENT_STATE_PREPAREING ? View.VISIBLE : View.GONE);
        // Seeking needs prepared media, so PREPAREING, OVER, NORMAL and ERROR all disable the bar.
        boolean started = state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE;
        seekBar.setEnabled(started);
        if (state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_ERROR) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            timeText.setText("00:00/00:00");
        } else if (state == CURRENT_STATE_OVER) {
            seekBar.setProgress(100);
        }
        fullscreenButton.setText(isFullscreen ? "退出全屏" : "全屏");
        titleText.setText(title);
        titleText.setVisibility(isFullscreen && !TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            clickPlay();
        } else if (v == fullscreenButton) {
            if (isFullscreen) {
                quitFullscreen();
            } else {
                enterFullscreen();
            }
        } else if (v == this) {
            // A tap elsewhere on the view toggles the control bar. INVISIBLE keeps its space, so
            // the layout does not shift.
            bottomLayout.setVisibility(bottomLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The play button acts three ways. It pauses when this view owns the player and is PLAYING,
     * and resumes when it owns it and is PAUSE. Otherwise it starts over: a PLAYING or PAUSE state
     * on a view that no longer owns the player also restarts. A click while PREPAREING is ignored.
     */
    private void clickPlay() {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showMessage(getContext(), "视频地址为空");
            return;
        }
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        if (state == CURRENT_STATE_PLAYING && manager.currentPlayer == this) {
            manager.pause();
            setState(CURRENT_STATE_PAUSE);
        } else if (state == CURRENT_STATE_PAUSE && manager.currentPlayer == this) {
            manager.start();
            setState(CURRENT_STATE_PLAYING);
        } else if (state != CURRENT_STATE_PREPAREING) {
            if (onStartClickListener != null) {
                onStartClickListener.onStartClick();
            }
            startPlay();
        }
    }

    private void startPlay() {
        try {
            // When the surface does not exist yet, prepare gets null, and surfaceCreated attaches
            // the holder later if this view is current.
            VideoPlayerManager.getInstance().prepare(this, url, surfaceReady ? surfaceView.getHolder() : null);
            // If prepare throws, this line is skipped and onError shows ERROR instead of the
            // spinner.
            setState(CURRENT_STATE_PREPAREING);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            onError();
        }
    }

    /**
     * Does nothing without a url. The current state is passed to the fullscreen page, and this
     * view is recorded so quitFullscreen can return playback here.
     */
    private void enterFullscreen() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        inlinePlayer = this;
        fullscreenShowing = true;
        JCFullScreenActivity.start(getContext(), state, url, title);
    }

    /**
     * 退出全屏：播放交还给进入全屏前的小窗播放器，然后关闭全屏页面
     */
    public void quitFullscreen() {
        fullscreenShowing = false;
        JCFullScreenActivity.skipFinish = true;
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        removeCallbacks(progressTask);
        // A handoff happens only when this fullscreen view owns playback. The inline view receives
        // this state, so a fullscreen PAUSE comes back as PAUSE, and setState restarts polling
        // there if it is PLAYING.
        if (manager.currentPlayer == this) {
            if (inlinePlayer != null && inlinePlayer != this) {
                manager.currentPlayer = inlinePlayer;
                if (inlinePlayer.surfaceReady) {
                    manager.setDisplay(inlinePlayer.surfaceView.getHolder());
                }
                inlinePlayer.setState(state);
            } else {
                releaseAll();
            }
        }
        // Cleared on every path, so a later fullscreen session must record its inline view again.
        inlinePlayer = null;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    /**
     * 本控件不再显示播放内容（MediaPlayer不停止，可由别的播放器接手）
     */
    public void release() {
        removeCallbacks(progressTask);
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        // Once currentPlayer no longer points here, updateProgress, the surface callbacks and
        // seeking all ignore this view.
        if (manager.currentPlayer == this) {
            manager.currentPlayer = null;
        }
        setState(CURRENT_STATE_NORMAL);
    }

    /**
     * 停止播放并释放MediaPlayer
     */
    public static void releaseAll() {
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        manager.releaseMediaPlayer();
        inlinePlayer = null;
        // The owner is detached before its state is reset, so the view that was playing returns to
        // NORMAL, its display cleared.
        if (manager.currentPlayer != null) {
            JCVideoPlayer player = manager.currentPlayer;
            manager.currentPlayer = null;
            player.setState(CURRENT_STATE_NORMAL);
        }
    }

    void onPrepared() {
        setState(CURRENT_STATE_PLAYING);
    }

    void onCompletion() {
        setState(CURRENT_STATE_OVER);
    }

    /**
     * percent goes straight into secondary progress because the bar's maximum is 100.
     */
    void onBufferingUpdate(int percent) {
        seekBar.setSecondaryProgress(percent);
    }

    void onError() {
        setState(CURRENT_STATE_ERROR);
        ToastUtils.showMessage(getContext(), "视频播放失败");
    }

    /**
     * Requests a new layout so the surface can measure again for the new video size.
     */
    void onVideoSizeChanged() {
        surfaceView.requestLayout();
    }

    private void updateProgress() {
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        if (manager.currentPlayer != this) {
            return;
        }
        int position = manager.getCurrentPosition();
        int duration = manager.getDuration();
        // A duration of 0 or less leaves the bar untouched. The long multiply keeps large
        // positions from overflowing: 90,000 ms of 300,000 gives 9,000,000 / 300,000 = 30.
        if (duration > 0) {
            seekBar.setProgress((int) (position * 100L / duration));
        }
        timeText.setText(formatTime(position) + "/" + formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Minutes are not capped at 59: 3,725,000 ms is 3725 s, shown as 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The surface is attached to the player only when this view owns playback; otherwise it is
        // just marked ready.
        if (VideoPlayerManager.getInstance().currentPlayer == this) {
            VideoPlayerManager.getInstance().setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Detaches the display from the player before the surface goes away, but only for the
        // owning view.
        if (VideoPlayerManager.getInstance().currentPlayer == this) {
            VideoPlayerManager.getInstance().setDisplay(null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        if (manager.currentPlayer == this) {
            // Progress is turned back into a time: 30 on the bar with a duration of 300,000 ms
            // seeks to 90,000 ms, and the long cast avoids overflow.
            manager.seekTo((int) ((long) seekBar.getProgress() * manager.getDuration() / 100));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops polling when the view leaves the window; playback in the shared player is not
        // stopped here.
        removeCallbacks(progressTask);
    }
}
