/*
 * Calls the survey screen's MobiAudit bridge directly, as the survey script would, on a screen
 * opened through SurveyTestBase. Plain getters return strings at once. Methods that take a
 * callback id answer later by evaluating RM.CallbackRegistry.execute in the page, and callback()
 * waits for that by id. The tests cover chunked reading of the script and answers in encrypted and
 * plain storage, the survey's context and strings, location readings and the fix dialog, resources
 * and CSV data, raw datasets, custom properties, opening another survey and audio recording.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.DatabaseHelper2;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StorageFiles;

import java.time.Duration;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The "MobiAudit" bridge, called as the survey script calls it. */
public class MobiAuditJSStuffTest extends SurveyTestBase {

	/** Waits for the numbered callback the bridge answers with, and gives it with the escapes undone. */
	private String callback(int id) throws Exception {
		Ui.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("RM.CallbackRegistry.execute(" + id + ","));
		return js();
	}

	/**
	 * Each get returns one chunk and getXMLHasMoreInStream says whether another remains, so the
	 * loop joins chunks until none are left; true reads the script and false reads the answers.
	 */
	private String readAll(boolean script) {
		String text = script ? bridge.getProtoXML() : bridge.getSurveyXML();
		while (bridge.getXMLHasMoreInStream()) {
			text += script ? bridge.getProtoXML() : bridge.getSurveyXML();
		}
		return text;
	}

	private void scriptAndAnswersRoundTrip() {
		open();
		// A 614,400-character string of x, made by turning the zero characters of a new array into
		// x.
		String big = new String(new char[600 * 1024]).replace('\0', 'x');
		// The script is written after open() and still read back whole, so the bridge reads it
		// from this file when asked.
		writeData("Protos/P1.txt", big);
		assertEquals(big, readAll(true));
		bridge.setSurveyXML("<answers q1='5'/>");
		assertEquals("<answers q1='5'/>", readAll(false));
		bridge.saveInbox();
		// saveInbox writes the survey's data, totalTime included, to the profile's store.
		assertTrue(AuditFileStore.readData(profile.getId()).contains("\"totalTime\""));
		bridge.appendViewState("a;");
		bridge.appendViewState("b;");
		assertEquals("a;b;", bridge.getViewState());
		bridge.overwriteViewState("c;");
		assertEquals("c;", bridge.getViewState());
	}

	@Test
	public void scriptAndAnswersAreReadInChunksAndSavedEncrypted() {
		assertTrue(MobiAuditApplication.getInstance().isEncrypted());
		scriptAndAnswersRoundTrip();
	}

	@Test
	public void scriptAndAnswersAreReadInChunksAndSavedPlain() throws Exception {
		AppData.setEncrypted(false);
		scriptAndAnswersRoundTrip();
	}

	@Test
	public void contextAndStringsDescribeTheSurvey() throws Exception {
		// The fragment begins with a comma, so it adds fields to the stored survey entry.
		store(",\"PlannedDate\":\"2001-02-03\",\"startUtc\":\"2001-02-01 10:00:00\",\"activeTime\":5000");
		open(false);
		assertEquals(profile.getId(), bridge.getProfileId());
		assertEquals("S1", bridge.getSurveyId());
		assertEquals("P1", bridge.getProtoId());
		assertEquals("param", bridge.getSurveyParameter());
		assertEquals("false", bridge.isInPracticeMode());
		// Both stored dates lie in the past, so both checks answer the string true.
		assertEquals("true", bridge.isPlannedDatePassed());
		assertEquals("true", bridge.isStartDatePassed());
		assertEquals("S1", new JSONObject(bridge.getInboxJSON()).getJSONObject("inboxJSONLocal").getJSONArray("surveys").getJSONObject(0).getString("id"));
		assertEquals("ann1", new JSONObject(bridge.getInboxDetails()).getString("login"));
		assertEquals("Ann Lee", bridge.getShopperName());
		assertEquals("ann@example.com", bridge.getShopperEmail());
		assertEquals("shopper", bridge.getUsername());
		assertEquals(String.valueOf(MobiAuditApplication.getVersionCode()), bridge.getVersionCode());
		assertTrue(bridge.getThemeCss().startsWith(MobiAuditApplication.getContentUriBase() + "/"));
		assertTrue(bridge.getThemeCss().contains("themeUpdate.css?"));
		assertEquals("swipes", bridge.getSurveyNavigationMode());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_swipes", false).commit();
		// The navigation mode reads pref_swipes: it is swipes when the preference is unset and
		// buttons once it is false. commit writes the value before the next read.
		assertEquals("buttons", bridge.getSurveyNavigationMode());
		assertEquals(activity.getString(com.NEWmobiAudit.R.string.pref_survey_display_default), bridge.getSurveyDisplayMode());
		assertEquals(LocalizationManager.getInstance().getString("button_ok"), bridge.getStringFromRes("button_ok"));
		// An unknown key comes back as the key with ma_ in front.
		assertEquals("ma_no_such_key", bridge.getStringFromRes("no_such_key"));
		assertTrue(bridge.getUserAgent().contains("MobiAudit/Android"));
		assertFalse(bridge.formatDateString("2020-03-04").isEmpty());

		Survey survey = (Survey) shadowOf(webView).getJavascriptInterface("MobiAuditSurvey");
		assertEquals("S1", survey.getId());
		// The stored active time was 5000, and the survey's count may have grown since the screen
		// opened.
		assertTrue(survey.getActiveTime() >= 5000);
	}

	@Test
	public void locationIsReadMeasuredAndFixedThroughTheDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		store(",\"Geography\":\"POINT (-9.14 38.72)\"");
		open(false);
		// Before any fix arrives, the distance answer has status -2.
		assertEquals(-2, new JSONObject(bridge.getDistanceFromCurrentLocation()).getInt("status"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.72);
		here.setLongitude(-9.15);
		here.setAccuracy(5);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(here);
		Ui.idle();
		assertTrue(bridge.getLocation().startsWith("{latitude:38.72,longitude:-9.15,accuracy:5.0,"));
		double distance = new JSONObject(bridge.getDistanceFromCurrentLocation()).getDouble("distance");
		// The points differ only by 0.01 degrees of longitude at latitude 38.72, which is about
		// 111.3 km times cos 38.72 (about 0.78) times 0.01, or roughly 869 m.
		assertTrue(distance > 850 && distance < 890);

		// With 10 as the second argument, the fix with accuracy 5 is accepted, and the callback
		// gets status 2 and the location.
		bridge.getAccurateLocationFix(9, 10, 30);
		assertTrue(callback(9).startsWith("RM.CallbackRegistry.execute(9, 2,unescape('{latitude:38.72,"));

		// With 1 the fix is never good enough. Idling the main looper for 31 seconds passes the 30
		// second limit, and the callback gets status 3.
		bridge.getAccurateLocationFix(8, 1, 30);
		Ui.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(callback(8).startsWith("RM.CallbackRegistry.execute(8, 3,"));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
		bridge.getAccurateLocationFix(7, 10, 30);
		// Without the GPS feature, the callback gets status 4 and nothing else.
		assertEquals("RM.CallbackRegistry.execute(7, 4)", callback(7));

		bridge.setGeoLocations("[{\"qid\":\"q1\",\"latitude\":38.72,\"longitude\":-9.15}]");
		assertTrue(bridge.getGeoLocationsJSON().contains("\"qid\":\"q1\""));
		bridge.saveInbox();
		// Locations set per question are kept with the survey and written by saveInbox.
		assertTrue(AuditFileStore.readData(profile.getId()).contains("\"qid\":\"q1\""));
	}

	@Test
	public void theLocationFixDialogWaitsOnWhenTheScreenIsRecreated() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		open();
		bridge.getAccurateLocationFix(9, 10, 30);
		Ui.idle();
		// recreate() destroys and rebuilds the activity, and the fix dialog is found added in the
		// new one under its tag.
		controller.recreate();
		Ui.idle();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("LocationFixDialog").isAdded());
	}

	@Test
	public void resourcesAreListedAndCsvIsReadFilteredAndQueried() throws Exception {
		open();
		assertEquals("R1", new JSONObject(bridge.getResource("stores.csv")).getString("guid"));
		assertEquals(2, new JSONArray(bridge.getResources()).length());
		// The filter keeps rows whose column 1 is Lisbon, here A1 and A3; a missing resource gives
		// an empty string.
		assertEquals("[[\"A1\",\"Lisbon\"],[\"A3\",\"Lisbon\"]]", bridge.readCSVResource("stores.csv", "{\"1\":\"Lisbon\"}"));
		assertEquals("", bridge.readCSVResource("missing.csv", ""));
		String csv = MobiAuditApplication.getDataDirectory() + profile.getId() + "/Resources/R1.txt";
		StorageFiles.writeTextFile(csv, "A1,Lisbon\nA2,Porto,North\n", false);
		// A second row with three fields, against two in the first, makes the load fail with an
		// empty string; the even file loads into columns ROW0 and ROW1.
		assertEquals("", bridge.dbLoadCSV("stores.csv", "", "stores"));
		StorageFiles.writeTextFile(csv, "A1,Lisbon\nA2,Porto\nA3,Lisbon\n", false);
		assertEquals("ok", bridge.dbLoadCSV("stores.csv", "", "stores"));
		assertEquals("[[\"A2\"]]", bridge.dbExec("select ROW0 from stores where ROW1 = 'Porto'"));
	}

	@Test
	public void rawDatasetsAreQueriedAndChangedThroughCallbacks() throws Exception {
		open();
		Resource visits = InboxManager.getInstance().getInbox(profile.getId()).getResource("D1");
		// The dataset table is created and given one Lisbon row directly through the helper, and
		// the connection is closed before the bridge uses the table.
		SQLiteDatabase db = new DatabaseHelper2(activity, profile.getId()).getWritableDb();
		DatabaseHelper2.createTable(db, "D1", visits.getColumns());
		DatabaseHelper2.insertRows(db, "D1", visits.getColumns(), new JSONArray("[1,\"Lisbon\"]"));
		db.close();

		bridge.rawDatasetInsert(1, "D1", "[{\"city\":\"Porto\"}]");
		// Insert answers the escaped value true, while update and delete answer the bare number of
		// rows changed.
		assertEquals("RM.CallbackRegistry.execute(1,true,unescape('true'))", callback(1));
		bridge.rawDatasetUpdate(2, "D1", "city = 'Porto'", "{\"city\":\"Braga\"}");
		assertEquals("RM.CallbackRegistry.execute(2,true, 1)", callback(2));
		// The delete names the dataset visits rather than D1 yet acts on the same table: the
		// select after it finds only Braga.
		bridge.rawDatasetDelete(3, "visits", "city = 'Lisbon'");
		assertEquals("RM.CallbackRegistry.execute(3,true, 1)", callback(3));
		bridge.rawDatasetSelect(4, "D1", "city", "");
		assertEquals("RM.CallbackRegistry.execute(4,true,unescape('[{\"city\":\"Braga\"}]'))", callback(4));
		bridge.rawDatasetGetColumns(5, "D1");
		assertEquals("RM.CallbackRegistry.execute(5,true,unescape('[\"RecordID\",\"city\"]'))", callback(5));
		bridge.rawDatasetTestInsert(6, "{\"a\":1}", 3);
		assertTrue(callback(6).startsWith("RM.CallbackRegistry.execute(6,true,"));
		bridge.rawDatasetSelect(7, "nope", "*", "");
		String failure = callback(7);
		assertTrue(failure.startsWith("RM.CallbackRegistry.execute(7,false,") && failure.contains("No such resource."));
	}

	@Test
	public void customPropertiesAndOtherSurveys() throws Exception {
		store(",\"customProps\":[{\"id\":\"7\",\"name\":\"Color\",\"value\":\"red\"}],"
				+ "\"customPropsMapping\":[{\"propertyId\":\"7\",\"propertyName\":\"Color\"}],\"instanceCustomProps\":[]");
		open(false);
		assertEquals("Color", new JSONArray(bridge.getCustomPropertiesMapping()).getJSONObject(0).getString("propertyName"));
		// Values are matched by propertyID and replace the stored value. The callback then gives
		// the id as a number, together with the survey id and the name.
		bridge.updateCustomProperties("[{\"propertyID\":\"7\",\"value\":\"blue\"}]");
		assertEquals("blue", activity.survey.getCustomProperties().get(0).getValue());
		bridge.getCustomProperties(1, "S1");
		assertEquals("RM.CallbackRegistry.execute(1,true,unescape('[{\"propertyID\":7,\"value\":\"blue\",\"surveyInstanceID\":\"S1\",\"name\":\"Color\"}]'))", callback(1));
		bridge.getSurveys(2);
		// The regex strips everything up to unescape(' and the trailing ')), leaving the JSON
		// array.
		JSONArray surveys = new JSONArray(callback(2).replaceAll("^.*unescape\\('|'\\)\\)$", ""));
		assertEquals("S2", surveys.getJSONObject(1).getString("id"));

		bridge.openSurvey("S2", "p2", true);
		Ui.idle();
		// Opening another survey ends this screen with result code 4466 and the survey id in
		// open_survey_id.
		assertEquals(4466, shadowOf(activity).getResultCode());
		assertEquals("S2", shadowOf(activity).getResultIntent().getStringExtra("open_survey_id"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void customPropertiesOfASurveyWithoutAnyAreKept() {
		open();
		bridge.updateCustomProperties("[{\"propertyID\":\"7\",\"value\":\"blue\"}]");
		// When the survey has no custom properties, the value lands in its instance custom
		// properties.
		assertEquals("blue", activity.survey.getInstanceCustomProperties().get(0).getValue());
	}

	@Test
	public void surveyAudioIsRecordedPausedWithTheScreenAndStopped() {
		open();
		assertFalse(bridge.startAudioRecording("talk.m4a"));
		// Without the RECORD_AUDIO permission, the first start fails and asks for it; granting it
		// and delivering the result lets the next start succeed.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(bridge.startAudioRecording("talk.m4a"));
		assertNotNull(SurveyActivity.sPollingTask);
		// A second start while recording is refused. The screen is paused and resumed before the
		// recording is stopped, which clears the static polling task.
		assertFalse(bridge.startAudioRecording("again.m4a"));
		controller.pause().resume();
		bridge.stopAudioRecording();
		assertEquals(null, SurveyActivity.sPollingTask);
	}
}
