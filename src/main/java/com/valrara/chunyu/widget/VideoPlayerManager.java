/*
 * Keeps one process-wide MediaPlayer and forwards its events to whichever JCVideoPlayer currently
 * owns it. prepare() hands ownership to a new player, releasing a previous different one. It then
 * builds a fresh MediaPlayer with this object as every listener and prepares it asynchronously.
 * When preparation completes, onPrepared marks the player ready, starts playback itself and
 * notifies the owner. Control calls do nothing and getters return 0 until then. setDisplay moves
 * the picture to another surface without restarting, and callbacks from a MediaPlayer already
 * replaced are ignored.
 */
package com.valrara.chunyu.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 视频播放管理：全局只有一个MediaPlayer，播放事件交给当前的JCVideoPlayer（currentPlayer）。
 * 小窗与全屏切换时只换currentPlayer和显示的Surface，播放不中断。
 */
public class VideoPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Created lazily and only inside the synchronized getInstance.
     */
    private static VideoPlayerManager instance;

    /**
     * 当前显示播放内容的播放器
     */
    public JCVideoPlayer currentPlayer;
    /**
     * 视频尺寸，ResizeSurfaceView按它保持宽高比
     */
    public int videoWidth;
    public int videoHeight;

    private MediaPlayer mediaPlayer;
    /**
     * Set true only in onPrepared and cleared on release or error. It gates every call that needs
     * a prepared MediaPlayer.
     */
    private boolean prepared;

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    private VideoPlayerManager() {
    }

    /**
     * 由player开始播放url，之前的播放器交出播放
     */
    void prepare(JCVideoPlayer player, String url, SurfaceHolder holder) throws IOException {
        // Preparing again with the same player does not call its release; only a different
        // previous owner is told to give up playback.
        if (currentPlayer != null && currentPlayer != player) {
            currentPlayer.release();
        }
        currentPlayer = player;
        // After the old MediaPlayer is released, its late callbacks fail the mp == mediaPlayer
        // checks below.
        releaseMediaPlayer();
        // Size is unknown until onVideoSizeChanged reports the new video.
        videoWidth = 0;
        videoHeight = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(url);
        // The surface may not exist yet. A later setDisplay call can attach it once it does.
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            mediaPlayer.setDisplay(holder);
        }
        mediaPlayer.prepareAsync();
    }

    void setDisplay(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    void start() {
        // A start request made while still preparing is dropped; onPrepared starts playback
        // anyway.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    int getCurrentPosition() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.getCurrentPosition() : 0;
    }

    int getDuration() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.getDuration() : 0;
    }

    /**
     * 停止并释放MediaPlayer
     */
    void releaseMediaPlayer() {
        // Cleared first so getters return 0 even before the player is released.
        prepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // 还没准备好时stop会抛异常，直接释放
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a preparation finishing on a MediaPlayer that prepare() has already replaced.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        mp.start();
        if (currentPlayer != null) {
            currentPlayer.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer && currentPlayer != null) {
            currentPlayer.onCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == mediaPlayer && currentPlayer != null) {
            currentPlayer.onBufferingUpdate(percent);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            prepared = false;
            if (currentPlayer != null) {
                currentPlayer.onError();
            }
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Stored before the owner is notified, so its onVideoSizeChanged can read the new values.
        videoWidth = width;
        videoHeight = height;
        if (currentPlayer != null) {
            currentPlayer.onVideoSizeChanged();
        }
    }
}
