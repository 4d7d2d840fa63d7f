package com.cylara.mobiaudit.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one audio file at a time and tells the completion listener when it has played to the end.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";

	private MediaPlayer player;
	private String source;
	private MediaPlayer.OnCompletionListener completionListener;

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setSource(String path) {
		source = path;
	}

	/** Plays the source from its start, stopping what was playing before. */
	public void start() {
		stop();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				if (completionListener != null) {
					completionListener.onCompletion(mp);
				}
			}
		});
		try {
			player.setDataSource(source);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot play " + source, e);
			stop();
		}
	}

	/** Stops and releases the player; does nothing when nothing plays. */
	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
