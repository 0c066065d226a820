/*
 * Records a voice message while the button is long-pressed and reports the finished file to an
 * AudioFinishListener. A long click starts the recorder. The recorder's start callback posts to
 * uiHandler, which shows the dialog, sets recording and starts a timer thread. That thread adds
 * 0.1 s to recordSeconds every 100 ms and posts volume updates back to uiHandler. Touch moves
 * switch between recording and cancel states, and release delivers, discards or rejects the clip
 * as too short. recording, recordSeconds and countdownPending are shared between the timer thread
 * and the handler's thread.
 */
package com.valrara.chunyu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.audio.AudioRecorder;
import com.valrara.chunyu.R;

/**
 * 发送语音按钮
 */
public class AudioSendButton extends Button {

    /**
     * Message codes handled by uiHandler; they only need to be distinct from each other.
     */
    private static final int MSG_START_RECORD = 272;
    private static final int MSG_UPDATE_VOLUME_LEVEL = 273;
    private static final int MSG_STOP_RECORD = 274;
    private static final int MSG_DISCARD_RECORD = 275;
    private static final int MSG_START_COUNTDOWN = 276;

    /**
     * 准备录制
     */
    private static final int STATE_NORMAL = 1;

    /**
     * 正在录制
     */
    private static final int STATE_RECORDING = 2;

    /**
     * 取消录制
     */
    private static final int STATE_CANCEL_RECORDING = 3;

    /**
     * 当前录制状态
     */
    private int recordState = STATE_NORMAL;

    /**
     * 是否正在录制中
     */
    private boolean recording = false;
    
    /**
     * 是否尚未进入倒计时
     */
    private boolean countdownPending = true;

    /**
     * 录制对话框
     */
    private Dialog recordDialog;

    /**
     * 录制音频时长
     */
    private float recordSeconds;

    /**
     * 是否为长按模式
     */
    private boolean longPressed;

    /**
     * 录音工具类
     */
    private AudioRecorder recorder;

    /**
     * 录音完成回调
     */
    private AudioFinishListener finishListener;

    public AudioSendButton(Context context) {
        this(context, null);
    }

    /**
     * The recorder comes from AudioRecorder.getInstance(). Its start callback only posts
     * MSG_START_RECORD, so the dialog and the timer thread are started on the handler's thread.
     */
    public AudioSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        recorder = AudioRecorder.getInstance();
        recorder.setListener(new AudioRecorder.RecordListener() {
            @Override
            public void onRecordStarted() {
                uiHandler.sendEmptyMessage(MSG_START_RECORD);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                longPressed = true;
                // Returning false leaves the long press unconsumed. Release is then handled in
                // onTouchEvent with longPressed already true.
                recorder.start();
                return false;
            }
        });
    }

    /**
     * 判断触摸区域是否滑出
     */
    private boolean isOutOfRange(int x, int y) {
        // x must lie within [0, width], while y may go 50 px past the top or bottom edge. With
        // height 100, y = -60 is out of range but y = 140 is still in.
        return x < 0 || x > getWidth() || y < -50 || y > (getHeight() + 50);
    }

    /**
     * 设置录制状态
     */
    private void setState(int state) {
        // Acts only on a real state change. STATE_NORMAL has no case, so resetting never touches
        // the dialog. The cancel hint is shown only once recording is true, because ACTION_DOWN
        // arrives before the recorder has started.
        if (recordState != state) {
            recordState = state;
            switch (state) {
                case STATE_CANCEL_RECORDING:
                    showReleaseHint();
                    break;
                case STATE_RECORDING:
                    if (recording) {
                        showCancelHint();
                    }
                    break;

            }
        }
    }

    /**
     * 重置录制状态
     */
    private void resetRecording() {
        // Clearing recording makes the timer thread leave its loop at its next check.
        recording = false;
        // countdownPending is not reset here; the countdown reaching 0 or a long-press release
        // sets it back to true.
        recordSeconds = 0.0f;
        longPressed = false;
        setState(STATE_NORMAL);
    }

    /**
     * recordSeconds is a sum of 0.1f ticks, not a clock reading. When its integer part first reads
     * 49, after about 490 ticks, a countdown message carrying 10 is posted with a 1 s delay. The
     * countdown therefore shows 10 at about 50 s and reaches 0 about ten seconds later.
     * countdownPending is cleared at once, so the countdown is started only once per recording.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            while (recording) {
                try {
                    Thread.sleep(100);
                    recordSeconds += 0.1f;
                    if (((int)recordSeconds) == 49 && countdownPending){
                    	countdownPending = false;
                    	Message countdownMsg = new Message();
						Bundle data = new Bundle();
						data.putInt("number", 10);
						countdownMsg.setData(data);
						countdownMsg.what = MSG_START_COUNTDOWN;
						uiHandler.sendMessageDelayed(countdownMsg, 1000);
                    }
                    uiHandler.sendEmptyMessage(MSG_UPDATE_VOLUME_LEVEL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handler built with the no-argument constructor, so it runs messages on the looper of the
     * thread that constructed the view. Posts from the timer thread are handled there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    showDialog();
                    // recording must be true before the thread starts, or its while loop would
                    // exit immediately.
                    recording = true;
                    new Thread(timerTask).start();
                    super.handleMessage(msg);
                    break;
                case MSG_UPDATE_VOLUME_LEVEL:
                    // updateVolume maps only levels 0 to 3; any other level falls back to the
                    // audio_record_0 image.
                    updateVolume(recorder.getAmplitudeLevel(7));
                    super.handleMessage(msg);
                    break;
                case MSG_STOP_RECORD:
                    dismissDialog();
                    super.handleMessage(msg);
                    break;
                // Posted one second after ACTION_CANCEL. It discards only if the dialog is still
                // showing, so a recording already finished or cancelled is left alone.
                case MSG_DISCARD_RECORD:
                    if (recordDialog != null && recordDialog.isShowing()) {
                        recordDialog.dismiss();
                        recordDialog = null;
                        recorder.discard();
                        resetRecording();
                    }
                    super.handleMessage(msg);
                    break;
                // Each step swaps the volume icon for the number and then either finishes at 0 or
                // schedules number - 1 one second later.
                case MSG_START_COUNTDOWN:
                	volumeIcon.setVisibility(GONE);
                	countdownText.setVisibility(VISIBLE);
                	
                	int number = msg.getData().getInt("number");
                	countdownText.setText(String.valueOf(number));
                	// At 0 the recording is stopped and delivered exactly as on a normal release
                	// inside the button, provided the dialog is still up.
                	if (number == 0){
                		countdownPending = true;
                		
                        if (recordDialog != null && recordDialog.isShowing()) {
                            recordDialog.dismiss();
                            recordDialog = null;
                            recorder.stopRecorder();
                            // Drops any countdown step still queued so no further numbers are
                            // shown.
                            uiHandler.removeMessages(MSG_START_COUNTDOWN); 
                            if (finishListener != null) {
                                 finishListener.onAudioFinished(recordSeconds, recorder.getOutputPath());
                            }
                        }
                	} else {
                		Message countdownMsg = new Message();
						Bundle data = new Bundle();
						data.putInt("number", number-1);
						countdownMsg.setData(data);
						countdownMsg.what = MSG_START_COUNTDOWN;
						uiHandler.sendMessageDelayed(countdownMsg, 1000);
                	} 
                    break;
            }
        }
    };

    /**
     * These are looked up in showDialog and stay null until the dialog has been built once.
     */
    private TextView countdownText;
    private ImageView volumeIcon;
    private TextView hintLabel;
    
    /**
     * Builds the dialog lazily and caches its views. Every dismiss path nulls recordDialog, so
     * each recording inflates a fresh dialog.
     */
    public void showDialog() {
        if (recordDialog == null) {
            recordDialog = new Dialog(getContext(), R.style.ThemeRequestDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recorder_layout, null);
            recordDialog.setContentView(view);
            countdownText = (TextView) view.findViewById(R.id.text_count_down);
            volumeIcon = (ImageView) view.findViewById(R.id.id_recorder_dialog_icon);
            hintLabel = (TextView) view.findViewById(R.id.id_recorder_dialog_label);
        }
        recordDialog.show();
    }

    public void updateVolume(int level) {
        if (recordDialog != null && recordDialog.isShowing()) {
            // Volume updates are ignored in the cancel state and during the countdown, so the
            // cancel icon and the countdown number are not overwritten.
            if (recordState != STATE_CANCEL_RECORDING && countdownPending) {
                int volumeLevelDrawable = R.drawable.audio_record_0;
                switch (level) {
                    case 0:
                        volumeLevelDrawable = R.drawable.audio_record_0;
                        break;
                    case 1:
                        volumeLevelDrawable = R.drawable.audio_record_1;
                        break;
                    case 2:
                        volumeLevelDrawable = R.drawable.audio_record_2;
                        break;
                    case 3:
                        volumeLevelDrawable = R.drawable.audio_record_3;
                        break;
                }
                volumeIcon.setImageResource(volumeLevelDrawable);
            }
        }
    }

    public void showCancelHint() {
        if (recordDialog != null && recordDialog.isShowing()) {
        	// While the countdown runs, the number stays visible in place of the volume icon.
        	countdownText.setVisibility(countdownPending ? GONE : VISIBLE);
        	volumeIcon.setVisibility(countdownPending ? VISIBLE : GONE);
            hintLabel.setVisibility(View.VISIBLE);
            volumeIcon.setImageResource(R.drawable.audio_record_0);
            hintLabel.setText("手指上滑取消发送");
            hintLabel.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    public void showReleaseHint() {
        if (recordDialog != null && recordDialog.isShowing()) {
        	countdownText.setVisibility(countdownPending ? GONE : VISIBLE);
        	volumeIcon.setVisibility(countdownPending ? VISIBLE : GONE);
            volumeIcon.setImageResource(R.drawable.audio_record_cancel);
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText("松开手指取消发送");
            hintLabel.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    public void showTooShortHint() {
        if (recordDialog != null && recordDialog.isShowing()) {
        	volumeIcon.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText("录音时间过短");
        }
    }

    public void dismissDialog() {
        if (recordDialog != null && recordDialog.isShowing()) {
            recordDialog.dismiss();
            recordDialog = null;
        }
    }

    /**
     * ACTION_DOWN only records the state, because recording starts later from the long click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    if (isOutOfRange(x, y)) {
                        setState(STATE_CANCEL_RECORDING);
                    } else {
                        setState(STATE_RECORDING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without a long press resets state and leaves the normal Button click
                // handling to super.
                if (!longPressed) {
                    resetRecording();
                    return super.onTouchEvent(event);
                } else {
                    // Delivery needs recording to be true and at least 1.5 s counted; a 1.4 s clip
                    // takes the too-short branch. A release in the recording state stops and
                    // delivers the clip, while a release in the cancel state discards it.
                    if (recording && !(recordSeconds < 1.5f)) {
                        if (recordState == STATE_RECORDING) {
                            if (recordDialog != null && recordDialog.isShowing()) {
                                recordDialog.dismiss();
                                recordDialog = null;
                                recorder.stopRecorder();
                                if (finishListener != null) {
                                    finishListener.onAudioFinished(recordSeconds, recorder.getOutputPath());
                                }
                            }
                        } else if (recordState == STATE_CANCEL_RECORDING) {
                            dismissDialog();
                            recorder.discard();
                        }
                    } else {
                        showTooShortHint();
                        recorder.discard();
                        // The too-short hint stays up for one second before MSG_STOP_RECORD
                        // dismisses the dialog.
                        uiHandler.sendEmptyMessageDelayed(MSG_STOP_RECORD, 1000);
                    }
                    // Cancels any pending countdown and re-arms countdownPending so the next
                    // recording can count down again.
                    uiHandler.removeMessages(MSG_START_COUNTDOWN);
                    countdownPending = true;
                    resetRecording();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                uiHandler.sendEmptyMessageDelayed(MSG_DISCARD_RECORD, 1000);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setAudioFinishListener(AudioFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Receives the counted seconds and the path from recorder.getOutputPath().
     */
    public static interface AudioFinishListener {
        public void onAudioFinished(float seconds, String filePath);
    }

}
