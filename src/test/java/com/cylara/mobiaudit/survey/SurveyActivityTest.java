/*
 * Drives SurveyActivity under Robolectric the way the survey page would. Each test stores survey
 * S1 through the base class, opens the screen, then calls the page's bridge or the activity's
 * lifecycle and key methods directly. Results are read back from the shadowed WebView (the last
 * loaded URL, or the last evaluated script as unescaped by js()), and also from dialogs, the
 * activity's result code, and the files and logs the screen writes. store must run before open.
 * Ui.idle follows any bridge call whose effect is posted to the main looper, before anything is
 * asserted.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.surveyNotClosedDetection.NotClosedDetector;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StorageFiles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The survey screen: opening, dialogs, event callbacks and closing, driven as the script drives them. */
public class SurveyActivityTest extends SurveyTestBase {

	@Test
	public void openingLoadsThePageRegistersBridgesAndCountsTime() {
		// A GenerationVersion of 3 selects the OSM start page checked below. The next test stores
		// no such field and gets index.html.
		store(",\"GenerationVersion\":\"3\"");
		open(false);
		assertEquals("file:///android_asset/www/OSM/OSMinit.html", shadowOf(webView).getLastLoadedUrl());
		assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
		for (String name : new String[]{"MobiAuditSurvey", "Geo", "JSNativeQuotas"}) {
			assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
		}
		Survey survey = (Survey) shadowOf(webView).getJavascriptInterface("MobiAuditSurvey");
		// Both timers start when the screen opens. NotClosedDetector now names S1 as open, which
		// the reopening test depends on.
		assertNotNull(survey.activeTimeStart);
		assertNotNull(survey.totalTimeStart);
		assertEquals("S1", new NotClosedDetector(activity).getSurveyId());

		// Pausing clears the active start stamp and keeps the elapsed time in activeTime. Resuming
		// sets a new stamp.
		controller.pause();
		assertNull(survey.activeTimeStart);
		assertNotNull(survey.activeTime);
		controller.resume();
		assertNotNull(survey.activeTimeStart);
	}

	@Test
	public void otherGenerationsLoadIndexAndPracticeIsNotMarkedOpen() {
		store("");
		open(true);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// A practice run is not recorded by the detector, so nothing is detected.
		assertFalse(new NotClosedDetector(activity).isDetected());
	}

	@Test
	public void aSurveyLeftOpenIsReportedAtTheNextOpening() {
		// The first screen is never closed, so S1 is still marked open when the second one starts.
		// Ui.idle lets the posted error fragment be added before the lookup.
		open();
		open(false);
		Ui.idle();
		assertTrue(AuditLog.readLog(profile.getId()).contains("Detected survey not properly closed: S1"));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("showSurveyKilledErrorMessage"));
	}

	@Test
	public void anUnknownSurveyOrAReturnFromTheHeartbeatClosesTheScreenAtOnce() {
		store("");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
				.putExtra("EXTRAKEY_SURVEY_ID", "nope").putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
		// A survey id missing from the inbox makes onCreate finish the activity. The heartbeat
		// extra does the same even for the known S1.
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, intent).create().get().isFinishing());
		intent.putExtra("EXTRAKEY_SURVEY_ID", "S1").putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void dialogsAnswerThroughTheirCallbacks() {
		open();
		bridge.setAlertTitle("Note");
		bridge.setAlertOkButton("Fine");
		// The empty anonymous subclass gives onJsAlert a result object that has no real WebView
		// behind it.
		JsResult result = new JsResult(null) {};
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Hello", result);
		android.support.v7.app.AlertDialog alert = Ui.latestDialog();
		// The configured OK text appears on the negative button.
		assertEquals("Fine", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Hello", Ui.message(alert));

		bridge.confirmThreeOptions("{\"message\":\"Keep?\",\"positive\":\"Yes\",\"neutral\":\"Later\",\"negative\":\"No\",\"callback\":\"answer\"}");
		// Pressing neutral calls the callback named in the JSON, with the button's name as a
		// quoted argument.
		Ui.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("answer(\"neutral\")", js());

		bridge.showTimePicker("t(%d,%d)", 10, 30);
		Ui.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("t(10,30)", js());
		bridge.showDatePicker("d(%d,%d,%d)", 2024, 1, 29);
		Ui.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Neutral on the date picker reports 888888 and two zeros instead of a date. Cancelling
		// reports 999999 the same way, so the script can tell the two apart.
		assertEquals("d(888888,0,0)", js());
		bridge.showDatePicker("d(%d,%d,%d)", 2024, 1, 29);
		Ui.idle();
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("d(999999,0,0)", js());

		bridge.showLoadingDialog("Wait");
		Ui.idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		bridge.hideLoadingDialog();
		Ui.idle();
		assertFalse(loading.isShowing());
	}

	@Test
	public void eventsRunTheScriptsCallbacksAlsoAfterRecreation() {
		open();
		bridge.setOnVolumeKeyCallback("javascript:volume()");
		bridge.setOrientationChangeCallback("turned()");
		bridge.setBackButtonPressedCallback("back()");
		bridge.setOnSwipeLeftCallback("left()");
		// The swipe callback reaches the page at once as an assignment, wrapped in unescape.
		assertEquals("swipes.onSwipeLeft=unescape(\"left()\")", js());

		// A callback that already starts with javascript: is loaded as a URL. The orientation
		// callback is instead given that prefix and evaluated.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("javascript:volume()", shadowOf(webView).getLastLoadedUrl());
		activity.onConfigurationChanged(new Configuration());
		assertEquals("javascript:turned()", js());
		activity.onBackPressed();
		assertEquals("back()", js());
		// With a back callback set, Back runs it and leaves the screen open.
		assertFalse(activity.isFinishing());

		// The saved state, restored into a freshly opened screen, must carry the back callback
		// over.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		open(false);
		activity.onRestoreInstanceState(state);
		activity.onBackPressed();
		assertEquals("back()", js());
	}

	@Test
	public void theCommentBoxOrPlayerEndingWithoutDataLeavesTheSurveyOpen() {
		open();
		bridge.textBox("old", "Comment", "done('%s')", "");
		Ui.idle();
		// Cancelled results for the comment box and the video player arrive with null data, and
		// neither may close the survey.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		bridge.playVideo("{\"filePath\":\"/sdcard/intro.mp4\",\"callback\":\"videoDone\"}");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void finishingPracticeRemovesItsFilesAndStartsTheSync() throws Exception {
		store("");
		open(true);
		bridge.setSurveyXML("<a/>");
		// finish sets the sync flag synchronously, before the posted closing work runs on Ui.idle.
		bridge.finish();
		assertTrue(SyncManager.getInstance().syncing);
		Ui.idle();
		assertTrue(activity.isFinishing());
		// A finished practice survey gives result code 3455. A decline, tested below, gives 3452
		// with the survey id in the result intent.
		assertEquals(3455, shadowOf(activity).getResultCode());
		assertFalse(StorageFiles.fileExists(MobiAuditApplication.getDataDirectory() + profile.getId() + "/Surveys/S1.txt"));
		assertNull(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("S1"));
		// Waiting for the sync to end keeps it from running on into the next test.
		Ui.waitFor(() -> !SyncManager.getInstance().syncing);
	}

	@Test
	public void screenOutDiscardAndDeclineRecordTheOutcome() {
		open();
		bridge.setSurveyXML("<a/>");
		bridge.screenOut();
		Ui.idle();
		Survey survey = activity.survey;
		// Each outcome adds one entry to its list on the survey. Discards are also written to the
		// profile's stored data.
		assertEquals(1, survey.getScreenOuts().size());
		assertTrue(AuditLog.readLog(profile.getId()).contains("Survey is screened out."));
		bridge.discard();
		Ui.idle();
		assertEquals(1, survey.getDiscards().size());
		assertTrue(AuditFileStore.readData(profile.getId()).contains("discards"));
		bridge.decline();
		assertEquals(3452, shadowOf(activity).getResultCode());
		assertEquals("S1", shadowOf(activity).getResultIntent().getStringExtra("EXTRAKEY_SURVEY_ID"));
	}

	@Test
	public void sessionLogAndBlackBoxAreWritten() {
		open();
		bridge.saveSessionData();
		// The session file lies under the survey's folder, and the test expects it to contain A0.
		assertTrue(StorageFiles.readTextFile(MobiAuditApplication.getDataDirectory() + profile.getId() + "/S1/sessions.txt").contains("A0"));
		bridge.writeToBlackBox("MYTAG", "script note");
		assertTrue(AuditLog.readLog(profile.getId()).contains("script note"));
	}
}
