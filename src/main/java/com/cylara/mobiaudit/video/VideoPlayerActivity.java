/*
 * onCreate reads the extras, sets up the window, the loading view and the controller, then hands
 * the source to the VideoView. onPrepared hides the loading view, seeks and starts playback.
 * Completion, back or an error each end the activity with a result intent that echoes the caller's
 * callback.
 */
package com.cylara.mobiaudit.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

/**
 * Plays one video, from a file path or a URL, as the extras ask. On its end, or when the user
 * stops it, it returns RESULT_OK with the "callback" it was given, a "result" and the
 * "currentPosition" in ms; a playback error returns RESULT_CANCELED with "error" and "extra".
 */
public class VideoPlayerActivity extends Activity
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private VideoView videoView;
	private View loading;
	private int startTime;
	private boolean canBeStopped;
	private String callback;
	private String whatToDoInTheEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String filePath = intent.getStringExtra("filePath");
		// Milliseconds into the video; only a value above 0 causes a seek once the player is
		// prepared.
		startTime = intent.getIntExtra("startTime", 0);
		canBeStopped = intent.getBooleanExtra("canBeStopped", true);
		callback = intent.getStringExtra("callback");
		whatToDoInTheEnd = intent.getStringExtra("whatToDoInTheEnd");

		if (intent.getBooleanExtra("showInFullScreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.video_player);
		videoView = (VideoView) findViewById(R.id.videoView);
		loading = findViewById(R.id.videoLoading);
		// The loading view stays visible until onPrepared hides it.
		loading.setVisibility(intent.getBooleanExtra("showLoading", true) ? View.VISIBLE : View.GONE);
		if (intent.getBooleanExtra("showInImmersiveMode", true)) {
			videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		if (intent.getBooleanExtra("showMediaController", true)) {
			final boolean autoHide = intent.getBooleanExtra("mediaControllerAutoHide", true);
			// The second argument shows the fast-forward and rewind buttons; with autoHide false,
			// hide calls are ignored and the controller stays on screen.
			MediaController controller = new MediaController(this, intent.getBooleanExtra("shouldHaveFF", true)) {
				@Override
				public void hide() {
					if (autoHide) {
						super.hide();
					}
				}
			};
			videoView.setMediaController(controller);
		}
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// Text containing "://" is treated as a URI, such as an http or content address; anything
		// else, including null, is passed on as a file path.
		if (filePath != null && filePath.contains("://")) {
			videoView.setVideoURI(Uri.parse(filePath));
		} else {
			videoView.setVideoPath(filePath);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		loading.setVisibility(View.GONE);
		if (startTime > 0) {
			videoView.seekTo(startTime);
		}
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Any other end action keeps the last frame until the user goes back.
		if (whatToDoInTheEnd == null || "closeActivity".equals(whatToDoInTheEnd)) {
			finishWith(RESULT_OK, "completed");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so the VideoView shows no error dialog of its
		// own and onCompletion is not called; no position is reported here.
		Intent data = resultIntent("error");
		data.putExtra("error", what);
		data.putExtra("extra", extra);
		setResult(RESULT_CANCELED, data);
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back does nothing when the video can't be
		// stopped.
		if (canBeStopped) {
			finishWith(RESULT_OK, "stopped");
		}
	}

	private Intent resultIntent(String result) {
		Intent data = new Intent();
		data.putExtra("callback", callback);
		data.putExtra("result", result);
		return data;
	}

	private void finishWith(int resultCode, String result) {
		Intent data = resultIntent(result);
		// The position is read before stopPlayback releases the player.
		data.putExtra("currentPosition", videoView.getCurrentPosition());
		videoView.stopPlayback();
		setResult(resultCode, data);
		finish();
	}
}
