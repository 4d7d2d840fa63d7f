/*
 * Tests the survey page's media features under Robolectric. A bridge call opens the attachment
 * chooser or a helper activity, the test fakes what the other app or content provider returns, and
 * receiveResult hands that back to SurveyActivity. Attachments then appear in AttachmentStore and
 * as files under the survey's folder, and the page learns of them through the win or fail
 * callbacks given to the bridge. Helper methods run the chooser flow, write input files and find
 * stored files and attachments by id. Background copying is either awaited with Ui.waitFor or held
 * back with a paused executor and released before results are read.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.VideoView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivityTest;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Attachments, the video player, the barcode scanner and the comment box, driven from the survey page's bridge. */
public class SurveyMediaTest extends SurveyTestBase {

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	/** The page asks for an attachment (named from the template, if one is given); the chooser shows and the given row is tapped. */
	Intent chooseAttachment(int row, String... template) {
		// With a template the page's captureAttachmentWithName call is used, so the stored
		// original name derives from it. Without one, captureImage is used. Both calls pass the
		// same success and failure formats and question id q7.
		if (template.length > 0) {
			bridge.captureAttachmentWithName("win('%s','%s')", "fail('%s')", "q7", template[0]);
		} else {
			bridge.captureImage("win('%s','%s')", "fail('%s')", "q7");
		}
		Ui.idle();
		// The chooser is a fragment added after the looper runs, which is why Ui.idle comes first.
		// All three rows must be visible whichever bridge call opened it.
		AttachmentTypeDialog chooser = (AttachmentTypeDialog) activity.getSupportFragmentManager().findFragmentByTag("FileChooser");
		View rows = chooser.getView();
		for (int id : new int[] { R.id.imageLayout, R.id.videoLayout, R.id.audioLayout }) {
			assertEquals(View.VISIBLE, rows.findViewById(id).getVisibility());
		}
		rows.findViewById(row).performClick();
		Ui.idle();
		// The returned intent is the chooser started for result, not the app intent inside it.
		// Tests pass it back unchanged to receiveResult.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static File writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 64 by 48 JPEG at quality 90 is written, so that EXIF tags can be saved into
			// it and a thumbnail can be made from it.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The text is written as UTF-8, so the ASCII texts used here store one byte per
			// character. For example, "video bytes" gives a size of 11.
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	/** The explicit intent for the first app of the chooser's extra list. */
	static Intent initialIntent(Intent chooser, int index) {
		// If the chooser carries no initial intents this is null, and the indexing below throws.
		Parcelable[] intents = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		return (Intent) intents[index];
	}

	static void installApp(String action) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.media";
		info.activityInfo.name = "com.example.media.App";
		// This registers one activity for the action with the package manager, so the chooser can
		// offer it. The photo test relies on this before reading the output URI from the first
		// initial intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
	}

	File stored(String id, String suffix) {
		// The path is the storage root, then the data directory, the profile id, /S1/, the
		// attachment id and the suffix. Tests use ".txt" for the copied content, "meta.txt" for
		// the metadata and "thumb.txt" for the thumbnail.
		return new File(MobiAuditApplication.getStorageRoot() + "/" + MobiAuditApplication.getDataDirectory()
				+ profile.getId() + "/S1/" + id + suffix);
	}

	AttachmentImage attachment(String id) {
		return AttachmentStore.getInstance().loadAttachments(profile.getId(), "S1").get(id);
	}

	/** The id the page's success callback was given, for the expected type. */
	String winId(String type) throws Exception {
		// The test waits until the page has been given a win call, since storing can finish on a
		// background thread.
		Ui.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("win("));
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(js, js.endsWith("','" + type + "')"));
		// For "win('abc','image')" this returns abc, the text between "win('" and the first "','".
		return js.substring("win('".length(), js.indexOf("','"));
	}

	@Test
	public void photoFromTheCameraBecomesAnAttachmentListedThumbnailedAndDeleted() throws Exception {
		open();
		installApp(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent chooser = chooseAttachment(R.id.imageLayout);
		Uri output = initialIntent(chooser, 0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result has no data, so the app must take the photo from the EXTRA_OUTPUT
		// file, which the test fills before the result arrives.
		ExifInterface exif = new ExifInterface(writeImage(new File(output.getPath())).getPath());
		// EXIF stores latitude as degree, minute and second rationals: 40 + 26/60 + 46.30/3600 ≈
		// 40.44619. This is the value expected in the metadata below.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "40/1,26/1,4630/100");
		exif.saveAttributes();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

		String id = winId("image");
		AttachmentImage image = attachment(id);
		assertEquals("image", image.getType());
		assertEquals("q7", image.getQid());
		// The stored copy has the same length as the captured file.
		assertEquals(new File(output.getPath()).length(), stored(id, ".txt").length());
		assertEquals(40.44619, new JSONObject(org.apache.commons.io.FileUtils.readFileToString(stored(id, "meta.txt"), "UTF-8")).getDouble("latitude"), 1e-5);
		assertEquals(stored(id, "thumb.txt").getPath(), new File(bridge.getImageThumb(id)).getPath());
		// Deleting keeps the attachment in the store and marks it deleted, instead of removing it.
		bridge.deleteImage(id);
		assertTrue(attachment(id).isDeleted());
	}

	@Test
	public void videoFromTheGalleryBecomesAnAttachmentWithItsMeta() throws Exception {
		open();
		Intent chooser = chooseAttachment(R.id.videoLayout);
		File clip = write(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "clip.mp4"), "video bytes");
		PausedExecutorService background = new PausedExecutorService();
		// With AsyncTask work held in a paused executor, the store is still empty after the result
		// arrives. This shows the import runs in the background, and it only completes on runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertTrue(AttachmentStore.getInstance().loadAttachments(profile.getId(), "S1").isEmpty());
		background.runAll();

		String id = winId("video");
		assertEquals("video", attachment(id).getType());
		assertEquals("video bytes".length(), stored(id, ".txt").length());
		String meta = org.apache.commons.io.FileUtils.readFileToString(stored(id, "meta.txt"), "UTF-8");
		// The metadata writes the size as a quoted string, "11". org.json's getLong still reads it
		// as the number 11.
		assertTrue(meta.contains("\"size\": \"11\""));
		assertEquals(11, new JSONObject(meta).getLong("size"));
	}

	@Test
	public void audioRecordedInTheAppIsStoredAndPlayedToItsEnd() throws Exception {
		open();
		Intent chooser = chooseAttachment(R.id.audioLayout);
		Intent recorderIntent = initialIntent(chooser, 0);
		assertEquals(AudioHandler.class.getName(), recorderIntent.getComponent().getClassName());
		// The recorder is built from the explicit intent the chooser offered first, so its output
		// URI is the one the survey expects.
		AudioHandler recorder = Robolectric.buildActivity(AudioHandler.class, recorderIntent).setup().get();
		recorder.findViewById(R.id.audioStart).performClick();
		// The start button is pressed twice. The test then writes the recorded file itself at the
		// output URI, since no real audio is captured.
		recorder.findViewById(R.id.audioStart).performClick();
		Uri output = recorderIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(output.getPath()), "recorded sound");
		recorder.findViewById(R.id.audioDone).performClick();
		assertTrue(recorder.isFinishing());
		shadowOf(activity).receiveResult(chooser, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

		String id = winId("audio");
		assertEquals("audio", attachment(id).getType());
		// "recorded sound" is 14 characters, so the metadata reports size 14.
		assertTrue(bridge.getAudioMeta(id).contains("\"size\": \"14\""));
		assertEquals(14, new JSONObject(bridge.getAudioMeta(id)).getLong("size"));

		String path = Environment.getExternalStorageDirectory() + "/" + MobiAuditApplication.getDataDirectory()
				+ attachment(id).getFilename();
		// The media player is given a 1000 ms clip with no preparation delay. Idling the main
		// looper for 2 seconds therefore passes the end, and the page is sent playComplete().
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		bridge.playAudio(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("playComplete()"));

		// about:blank serves as a marker: if stopAudio did not suppress the completion,
		// playComplete() would be loaded over it.
		webView.loadUrl("about:blank");
		bridge.playAudio(id);
		bridge.stopAudio();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void cancelledOrPrivatePicksReachTheFailureCallback() throws Exception {
		open();
		shadowOf(activity).receiveResult(chooseAttachment(R.id.imageLayout), Activity.RESULT_CANCELED, null);
		// A cancelled pick calls the failure format with the reason "user cancel".
		assertEquals("fail('user cancel')", js());

		// The file lies in the app's own data folder, and the pick is reported to the page as no
		// image selected. The report is awaited because it arrives asynchronously.
		File own = writeImage(new File(activity.getApplicationInfo().dataDir, "private.jpg"));
		shadowOf(activity).receiveResult(chooseAttachment(R.id.imageLayout), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(own)));
		Ui.waitFor(() -> "fail('no image selected')".equals(js()));

		Intent recorderIntent = initialIntent(chooseAttachment(R.id.audioLayout), 0);
		AudioHandler recorder = Robolectric.buildActivity(AudioHandler.class, recorderIntent).setup().get();
		// Done without a recording returns RESULT_CANCELED and leaves the survey with no
		// attachments.
		recorder.findViewById(R.id.audioDone).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		assertTrue(AttachmentStore.getInstance().loadAttachments(profile.getId(), "S1").isEmpty());
	}

	@Test
	public void picksThatTheProviderHasNoRowForAreCopiedOrReported() throws Exception {
		open();
		Uri uri = Uri.parse("content://media/external/images/media/9");
		// The empty cursor means the provider has no row for the URI. With no stream registered
		// yet, the audio pick fails.
		shadowOf(activity.getContentResolver()).setCursor(uri, new RoboCursor());
		shadowOf(activity).receiveResult(chooseAttachment(R.id.audioLayout), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("fail('no audio selected')", js());
		File jpeg = writeImage(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "a.jpg"));
		// The same URI with an input stream lets the image pick be copied from the stream, even
		// though the cursor still has no row.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg));
		shadowOf(activity).receiveResult(chooseAttachment(R.id.imageLayout), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("image", attachment(winId("image")).getType());
	}

	@Test
	public void aNamedAttachmentIsNumberedPastOneWithoutExtension() throws Exception {
		open();
		File memo = write(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "memo"), "sound");
		// This first pick stores an attachment from a file named memo, without an extension.
		shadowOf(activity).receiveResult(chooseAttachment(R.id.audioLayout), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(memo)));
		winId("audio");
		File take = write(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "take.m4a"), "sound");
		shadowOf(activity).receiveResult(chooseAttachment(R.id.audioLayout, "memo"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(take)));
		// The named pick takes the template name memo, adds the number _1, and keeps the picked
		// file's extension, .m4a.
		assertEquals("memo_1.m4a", attachment(winId("audio")).getOriginalName());
	}

	/** A microphone that another app holds: start() fails, and stop() fails as on a device when nothing started. */
	@Implements(MediaRecorder.class)
	public static class ShadowBusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("microphone busy");
		}

		@Implementation
		protected void stop() {
			// Because start() always throws, the state never reaches recording, so this stop()
			// throws too.
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException("not recording");
			}
		}
	}

	@Test
	@Config(shadows = ShadowBusyMicrophone.class)
	public void aRecorderThatCouldNotStartClosesWithBack() {
		// The recorder is opened without the survey. The test checks only that Back still finishes
		// it after the failed start.
		AudioHandler recorder = Robolectric.buildActivity(AudioHandler.class, new Intent()).setup().get();
		recorder.findViewById(R.id.audioStart).performClick();
		recorder.onBackPressed();
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void aClipRecordingWhenTheScreenTurnsIsKept() {
		ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class, new Intent()).setup();
		recorder.get().findViewById(R.id.audioStart).performClick();
		// The recreated recorder must still treat the recording as in progress, so Done returns
		// RESULT_OK.
		AudioHandler turned = recorder.recreate().get();
		turned.findViewById(R.id.audioDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
	}

	@Test
	public void severalGalleryImagesBecomeOneAttachmentEach() throws Exception {
		open();
		Intent chooser = chooseAttachment(R.id.imageLayout);
		File jpeg = writeImage(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "a.jpg"));
		Uri first = Uri.parse("content://media/external/images/media/1");
		Uri second = Uri.parse("content://media/external/images/media/2");
		for (Uri uri : new Uri[] { first, second }) {
			// Each URI gets its own stream, because a stream is consumed by one copy.
			shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg));
		}
		ClipData clip = ClipData.newRawUri("images", first);
		clip.addItem(new ClipData.Item(second));
		Intent data = new Intent();
		data.setClipData(clip);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
		// Two clip items must produce two attachments. The success callback is checked only for a
		// non-empty id.
		Ui.waitFor(() -> AttachmentStore.getInstance().loadAttachments(profile.getId(), "S1").size() == 2);
		assertTrue(winId("image").length() > 0);
	}

	@Test
	public void videoPlayedToItsEndAnswersTheCallbackWithItsPosition() {
		open();
		bridge.playVideo("{\"filePath\":\"/sdcard/intro.mp4\",\"startTime\":2000,\"callback\":\"videoDone\"}");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		// The shadow VideoView's listeners are fired by hand: first prepared, then completed.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		// The callback gets a JSON result of completed, with the position equal to the requested
		// start time, 2000.
		assertEquals("videoDone({\"result\":\"completed\",\"currentPosition\":2000})", js());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void scannedBarcodeComesBackInTheCallbacksFormat() throws Exception {
		open();
		bridge.scanBarcode("code('%s')");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, started).setup().get();
		Camera camera = SimpleScannerActivityTest.cameraOf(scanner);
		// The helper feeds the scanner a camera frame showing SHOP-42, and the scanner reports it
		// as QR_CODE.
		shadowOf(camera).invokePreviewCallback(SimpleScannerActivityTest.frameShowing(camera, "SHOP-42"));
		assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
		shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// Only the scanned text fills the format string.
		assertEquals("code('SHOP-42')", js());
	}

	@Test
	public void commentTypedInTheBoxReturnsToTheScriptsCallback() {
		open();
		bridge.textBox("old", "<b>Comment</b>", "done('%s')", "{\"ruleType\":0,\"doneString\":\"OK\"}");
		Ui.idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		TextBoxActivity box = Robolectric.buildActivity(TextBoxActivity.class, started).setup().get();
		MyEditText text = (MyEditText) box.findViewById(R.id.textBox);
		// Appended text makes "old and new ". Done trims it, and the page's callback receives a
		// call to getCommentReturnValue, not the text itself.
		text.getEditableText().append(" and new ");
		box.findViewById(R.id.buttonDone).performClick();
		shadowOf(activity).receiveResult(started, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		assertEquals("done(MobiAudit.getCommentReturnValue())", js());
		assertEquals("old and new", bridge.getCommentReturnValue());
	}
}
