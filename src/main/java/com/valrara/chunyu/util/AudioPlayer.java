/*
 * Wraps one MediaPlayer for streaming audio. The constructor creates the player and registers this
 * object as its buffering, prepared and completion listener. play() resets the player, loads the
 * URI and prepares it in the background, and onPrepared then starts playback. At the end of a
 * track, onCompletion passes the event on to the completion listener. stop() releases the player
 * and clears the field, so isPlaying reports false after that.
 */
package com.valrara.chunyu.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private Context context;
    /**
     * Called from onCompletion; while it is null, the end of playback is ignored.
     */
    private OnPlaybackCompleteListener completionListener;

    public AudioPlayer(Context context) {
        this.context = context;
        try {
            mediaPlayer = new MediaPlayer();
			// Sends playback through the music stream, so the media volume controls it; this is
			// set before any data source is loaded.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Log.e("tag", "error", e);
        }
    }

    public void play(String uri) {

        try {
            Uri myUri = Uri.parse(uri);
            // reset puts the player back to idle, which setDataSource requires when a track was
            // already loaded or playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, myUri);
            // Returns at once; playback begins only when onPrepared fires, so play() never waits
            // on buffering.
            mediaPlayer.prepareAsync();// prepare

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        // The null check covers the state after stop(), which releases the player and clears this
        // field.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        if (completionListener != null) {
            completionListener.onPlaybackComplete();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback as soon as the player is prepared, which finishes the sequence begun in
        // play().
        mp.start();
    }

    public interface OnPlaybackCompleteListener {
        void onPlaybackComplete();
    }
}
