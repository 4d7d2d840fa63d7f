/*
 * Starts VideoPlayerActivity under Robolectric with a file path, a stop flag and a callback name
 * in its intent. It then drives the VideoView's error listener and the back key, and checks the
 * result code and the extras the activity finishes with.
 */
package com.cylara.mobiaudit.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's error and stop rules (its end is covered through the survey bridge). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	/**
	 * canBeStopped decides whether back may end playback, and the callback name must be echoed in
	 * the result intent.
	 */
	private static VideoPlayerActivity start(boolean canBeStopped) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
				.putExtra("filePath", "/sdcard/clip.mp4")
				.putExtra("canBeStopped", canBeStopped)
				.putExtra("callback", "onVideo");
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
	}

	@Test
	public void playbackErrorReturnsCanceledWithWhatAndExtra() {
		VideoPlayerActivity activity = start(true);
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		// Calls the listener the activity set on the VideoView directly, with no MediaPlayer. The
		// values 1 and -1004 must come back unchanged as the error and extra fields of the result.
		shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("onVideo", result.getStringExtra("callback"));
		assertEquals("error", result.getStringExtra("result"));
		assertEquals(1, result.getIntExtra("error", 0));
		assertEquals(-1004, result.getIntExtra("extra", 0));
	}

	@Test
	public void backStopsOnlyAStoppableVideo() {
		VideoPlayerActivity locked = start(false);
		// With canBeStopped false, back is ignored and the activity keeps running.
		locked.onBackPressed();
		assertFalse(locked.isFinishing());

		VideoPlayerActivity stoppable = start(true);
		stoppable.onBackPressed();
		assertTrue(stoppable.isFinishing());
		// A stoppable video ends with RESULT_OK and the result "stopped", unlike the error path's
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(stoppable).getResultCode());
		assertEquals("stopped", shadowOf(stoppable).getResultIntent().getStringExtra("result"));
	}
}
