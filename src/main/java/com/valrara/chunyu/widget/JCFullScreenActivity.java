/*
 * Shows a video player fullscreen in landscape with immersive navigation hiding. start() passes
 * nothing in the Intent, so the URL, title and play state travel through static fields that
 * onCreate reads. When startedByClick is false, the new player is marked fullscreen, refreshed and
 * registered as VideoPlayerManager's current player after the previous one is released. When it is
 * true, the play button is clicked instead. On pause the activity releases all players and
 * finishes itself unless skipFinish is set.
 */
package com.valrara.chunyu.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valrara.chunyu.R;

/**
 * 全屏播放Activity
 */
public class JCFullScreenActivity extends Activity {
	
	public static String videoUrl = null;// 恢复videoUrl
	public static String videoTitle = null;// 恢复videoTitle
	public static int playState = -1;// 播放状态
	JCVideoPlayer player;
	static boolean startedByClick = false;
	public static boolean skipFinish = false;//skipFinish 用来控制onPause的时候是否finish掉该activity

	/**
	 * Writes the static fields before launching and always resets startedByClick to false.
	 */
	static void start(Context context, int playState, String videoUrl, String videoTitle) {
		JCFullScreenActivity.playState = playState;
		JCFullScreenActivity.videoUrl = videoUrl;
		JCFullScreenActivity.videoTitle = videoTitle;
		startedByClick = false;
		context.startActivity(new Intent(context, JCFullScreenActivity.class));
	}

	@Override
	public void onBackPressed() {
		// super is not called, so leaving fullscreen is left entirely to player.quitFullscreen().
		JCVideoPlayer.fullscreenShowing = false;
		player.quitFullscreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		setContentView(R.layout.activity_fullscreen);

		player = (JCVideoPlayer) findViewById(R.id.jcvideoplayer);
		player.setUpForFullscreen(videoUrl, videoTitle);
		player.setState(playState);
		// Reset on each creation, so a pause finishes this instance unless skipFinish is set again
		// afterwards.
		skipFinish  = false;

		if (startedByClick) {
			player.playButton.performClick();
		} else {
			player.isFullscreen = true;
			player.updateViews();
			// Releases the player that was current before taking its place, so only one player
			// stays registered.
			if (VideoPlayerManager.getInstance().currentPlayer != null) {
				VideoPlayerManager.getInstance().currentPlayer.release();
			}
			VideoPlayerManager.getInstance().currentPlayer = player;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!skipFinish){
			JCVideoPlayer.fullscreenShowing = false;
			JCVideoPlayer.releaseAll();
			finish();
		}
	}

}
