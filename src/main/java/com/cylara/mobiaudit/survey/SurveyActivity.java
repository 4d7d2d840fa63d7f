/*
 * Runs a survey page in a WebView and connects it to native device features. onCreate reads the
 * survey, profile and proto ids from the launching intent and loads the survey from the inbox. It
 * then registers the MobiAudit, MobiAuditSurvey, Geo and JSNativeQuotas JavaScript interfaces and
 * loads one of two asset pages, chosen by the survey's generation version. Native pickers,
 * scanners, capture screens and dialogs are started with a JavaScript callback string kept in a
 * field; when a result arrives through onDateSet, onTimeSet, onCancel or onActivityResult, that
 * string is filled in and evaluated in the page. The lifecycle methods keep several things in step
 * with visibility: the survey's active and total timers, the heartbeat service, the static polling
 * task, orientation logging, a wake lock and the application's shared geo broker.
 */
package com.cylara.mobiaudit.survey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.common.TimePickerDialogFragment;
import com.cylara.mobiaudit.common.LoadingDialog;
import com.cylara.mobiaudit.common.DatePickerDialogFragment;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.database.DatabaseHelper2;
import com.cylara.mobiaudit.database.DatasetDao;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SessionLogger;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.model.surveyNotClosedDetection.NotClosedDetector;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.b.PermissionCallback;
import com.cylara.mobiaudit.b.PermissionGrantedListener;
import com.cylara.mobiaudit.b.PermissionManager;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SurveyActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener, SensorEventListener, View.OnClickListener, LocationSource.OnLocationChangedListener, GetAccurateLocationFixDialog.LocationFixDialogClosedListenner {

	protected static final String TAG = SurveyActivity.class.getName();

	/**
	 * Set to true in onCreate once the survey id is known, and set back to false by exitSurvey or
	 * when the requested survey is not in the inbox.
	 */
	public static boolean sActive;
	/**
	 * Profile id followed directly by survey id, with no separator, assigned in onCreate.
	 */
	public static String sSurveyKey = "";

	/**
	 * Set to null at the start of onCreate. onPause pauses it unless skipHeartbeat is set,
	 * onResume resumes it, and it is dropped when the activity was reopened from the heartbeat.
	 */
	public static PollingTask sPollingTask;
	public static SurveyActivity sInstance;

	ImagePicker imagePicker;
	SurveyAudioAttachment audioAttachment;

	AttachmentTypeDialog fileChooser;
	/**
	 * JavaScript holding a literal '%s' placeholder. When request 34448 returns, the placeholder
	 * is swapped for a call that reads commentValue.
	 */
	protected String textBoxCallback;

	/**
	 * Text returned in EXTRAKEY_VALUE by request 34448. It is kept here so the page can fetch it
	 * through the bridge instead of having it pasted into script text.
	 */
	public String commentValue;
	/**
	 * Format string for String.format that takes three int arguments (year, month, day). It is set
	 * to null after one use so that a later cancel or clear does not fire it again.
	 */
	private String datePickerCallback;
	/**
	 * Format string that takes two int arguments (hour, minute). It is cleared after one use, just
	 * like the date callback.
	 */
	private String timePickerCallback;
	/**
	 * Format string with one %s, which receives the scanned code after StringUtil.escapeForJs has
	 * escaped it.
	 */
	public String barcodeCallback;
	public PermissionManager audioPermissions;
	public PermissionManager cameraPermissions;

	/**
	 * When this is non-null, the back key runs this script instead of the default back behaviour.
	 */
	String backButtonCallback;
	String orientationCallback;

	public String swipeLeftCallback;
	public String swipeRightCallback;
	/**
	 * An empty string leaves the volume keys with their normal behaviour. Any other value is
	 * handed to webView.loadUrl, not evaluateJs, so it is treated as a URL.
	 */
	public String volumeKeyCallback = "";
	public AbsoluteLayout.LayoutParams layoutParams;
	public Survey survey;

	WebView webView;

	protected long elapsedTime = 0;
	/**
	 * When set, onPause leaves the polling task running. onResume resets it to false.
	 */
	protected boolean skipHeartbeat = false;
	/**
	 * Set when the activity is opened with EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT. In that case
	 * onCreate finishes at once, and onPause and onDestroy skip starting the heartbeat and skip
	 * the emergency script.
	 */
	boolean returningFromHeartbeat = false;
	/**
	 * Set by most activity-result branches and by onCreate, and cleared at the end of onResume.
	 */
	private boolean resultPending;
	/**
	 * When true, the next onPause skips marking the app as backgrounded and then resets this flag.
	 */
	private boolean skipResume;

	/**
	 * Set in onDestroy. After that, showProgress does nothing and finish skips all teardown.
	 */
	public boolean destroyed;
	public boolean restarting;

	/**
	 * Acquired in onResume if none is held, and released and set to null in onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	private MobiAuditJSStuff jsBridge;
	private QuotasJSStuff quotas;

	private SensorManager sensorManager;
	private Sensor rotationSensor;
	/**
	 * Wall-clock time of the last sensor event that was processed, used to throttle events to one
	 * per 100 ms.
	 */
	private long lastSensorTime = 0;

	/**
	 * Null while no location fix is pending. It is saved and restored with the instance state so
	 * that the callback id survives recreation.
	 */
	private Integer locationFixCallbackId = null;
	/**
	 * Starts as true and is cleared in onResume. locationFixDialogClosed reads it so that active
	 * time restarts only if the activity is currently resumed.
	 */
	private boolean activeTimerPaused = true;
	/**
	 * A 3x3 rotation matrix buffer that every rotation-vector event reuses.
	 */
	private float[] rotationMatrix = new float[9];

	/**
	 * The orientation that was logged last. A new reading that is within tolerance of it is not
	 * logged.
	 */
	private MobiAuditJSStuff.AxisAngle lastOrientation;

	String profileId;
	String surveyId;
	String protoId;
	/**
	 * Created lazily by getDataStore on top of getConnection.
	 */
	private DatasetDao dataStore;
	/**
	 * Opened lazily for profileId, so it must not be requested before onCreate has read the
	 * extras. finish closes it.
	 */
	private DatabaseHelper2 connection;

	private String alertTitle;
	private String alertButton;
	private boolean practiceMode;
	private String surveyParam;
	private boolean geoFencingFlag;
	/**
	 * A stack of loading dialogs: showProgress pushes onto it and dismissProgress pops the newest
	 * entry.
	 */
	ArrayDeque<ProgressDialog> progressDialogs = new ArrayDeque<>();

	/**
	 * Returns true when a and b differ by strictly less than tol in either direction. For example,
	 * 0.30 vs 0.27 with tol 0.05 gives diff 0.03, so the result is true; a difference of exactly
	 * 0.05 gives false.
	 */
	private boolean isWithinTolerance(double a, double b, double tol) {
		double diff = a - b;
	    return ((diff < tol) && (diff > -tol));
	}

	private String getLocalizedString(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Shows an error that a survey was not closed properly, with the survey id substituted for the
	 * %surveyId% token in the localized text.
	 */
	private void showSurveyKilledError (String surveyId) {
		final MessageDialog alertMessage = MessageDialog.newInstance();
		alertMessage.setTitle(getLocalizedString("R.string.title_error"));
		String message = getLocalizedString("message_survey_not_closed_detected");;
		message = message.replace("%surveyId%", surveyId);
		alertMessage.setMessage(message);
		alertMessage.setButtonText(getLocalizedString("button_resume_survey"));
		alertMessage.show(getSupportFragmentManager(), "showSurveyKilledErrorMessage");
	}

	private void stopHeartBeatService() {
		Intent service = new Intent(this, HeartBeatService.class);
		stopService(service);
	}

	/**
	 * Any exception is printed and swallowed, including the one raised when no polling task
	 * exists.
	 */
	private void pausePolling() {
		try {
			sPollingTask.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result code 14 is also the code that onActivityResult treats as "exit" for requests 34448
	 * and 44442. An exit from a child screen therefore closes this activity too and passes the
	 * same code on to its own caller.
	 */
	private void exitSurvey() {
		stopHeartBeatService();
		SyncManager.getInstance().setActiveSurveyKey(null);
		sActive = false;
		setResult(14);
		finish();
	}

	/**
	 * Uses the callbacks and question id of the chooser opened most recently, so showFileChooser
	 * must have run first.
	 */
	private void startVideoPick() {
		this.imagePicker.startVideoPick(this.fileChooser.getSuccessCallback(), this.fileChooser.getFailCallback(), this.fileChooser.getQuestionId());
	}

	/**
	 * Passes the larger screen dimension and the value 3000 to the picker, together with the
	 * chooser's callbacks and question id.
	 */
	private void startImageCapture() {
		int max = getScreenMaxDimension();
		this.imagePicker.startImageCapture(this.fileChooser.getSuccessCallback(), this.fileChooser.getFailCallback(), this.fileChooser.getQuestionId(), max, 3000);
	}

	/**
	 * Locale.US makes the decimal separator a dot. For example, x=0.1, y=0, z=1, angle=1.5708
	 * becomes "0.1000/0.0000/1.0000/1.5708".
	 */
	public String formatAxisAngle(MobiAuditJSStuff.AxisAngle a) {
		return String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f", a.x, a.y, a.z, a.angle);
	}

	/**
	 * Without GPS, the JS callback gets status 4 at once and the id is cleared. Otherwise both
	 * survey timers stop while the fix dialog is shown, and locationFixDialogClosed reports the
	 * outcome and restarts them.
	 */
	public void requestLocationFix(int callbackId, int accuracy, int timeoutSeconds) {
		locationFixCallbackId = callbackId;
		PackageManager pm = getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            AuditLog.appendEntry(profileId, survey.getIdForLogs(), "LOCFIX", "Tihs device does not have GPS.");
			jsBridge.executeOSMCallback(locationFixCallbackId, 4);
			locationFixCallbackId = null;
			return;
		}

		survey.activeTimeStop();
		survey.totalTimeStop();
		GetAccurateLocationFixDialog dialog = GetAccurateLocationFixDialog.newInstance(accuracy, timeoutSeconds);
		dialog.show(getSupportFragmentManager(), "LocationFixDialog");
	}

	/**
	 * Posts the work to the UI thread because the WebView must be driven from there. Generation
	 * "3" pages call playComplete when the page defines it and otherwise fall back to the OSM
	 * renderer hook.
	 */
	public void notifyPlaybackFinished(MediaPlayer mp) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if ("3".equals(survey.getGenerationVersion())) {
					webView.loadUrl("javascript:if(typeof playComplete === 'function'){ playComplete(); } else { RM.OSM.Renderers.onPlaybackFinished(); }");
				} else {
					webView.loadUrl("javascript:playComplete();");
				}
			}
		});
	}

	/**
	 * Does nothing when either the script or the WebView is null. On SDK 19 and newer the script
	 * is evaluated directly; on older versions it is loaded as a javascript: URL.
	 */
	@SuppressLint("NewApi") public void evaluateJs(String javascript) {
		if (javascript != null && webView != null) {
			if (Build.VERSION.SDK_INT >= 19) {
				webView.evaluateJavascript(javascript, null);
			} else {
				webView.loadUrl("javascript:" + javascript);
			}
		}
	}

	/**
	 * The dialog's clear button sends 888888 and 0 to whichever picker callback is pending, trying
	 * the time callback first.
	 */
	public void showTimePicker(String javascript, int hour, int minute) {
		this.timePickerCallback = javascript;
		TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
		// pass through the listeners and the initial time
		newFragment.setup(this, this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w(TAG,"Cleat!");
						if (timePickerCallback != null) {
							evaluateJs(String.format(Locale.US, timePickerCallback, 888888, 0));
							timePickerCallback = null;
						} else if (datePickerCallback != null) {
							evaluateJs(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
							datePickerCallback = null;
						}
					}
				}, hour, minute);
		// and show it over the current activity
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * The clear button sends 888888, 0, 0 to the pending date callback, or 888888, 0 to the time
	 * callback if no date callback is pending.
	 */
	public void showDatePicker(String javascript, int year, int month, int day) {
		this.datePickerCallback = javascript;
		DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
		// pass through the listeners and the initial date
		newFragment.setup(this, this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w(TAG,"Cleat!");
						if (datePickerCallback != null) {
							evaluateJs(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
							datePickerCallback = null;
						} else if (timePickerCallback != null){
							evaluateJs(String.format(Locale.US, timePickerCallback, 888888, 0));
							timePickerCallback = null;
						}
					}
				}, year, month, day);
		// and show it over the current activity
		newFragment.show(getSupportFragmentManager(), "datePicker");

	}

	/**
	 * Creates a new chooser on every call. onClick and the start methods read its success and fail
	 * callbacks and its question id later on.
	 */
	public void showFileChooser (String successCallback, String failCallback, String questionId) {
		this.fileChooser = new AttachmentTypeDialog();
		fileChooser.setup(this, this, questionId, successCallback, failCallback);
		fileChooser.show(getSupportFragmentManager(), "FileChooser");
	}

	/**
	 * Result code 4466 carries the survey to open next, together with its profile, its parameter
	 * and whether a sync should run.
	 */
	public void setSurveyResult (String surveyId, String surveyParam, boolean refreshOpenSurvey) {
		Intent data = new Intent();
		data.putExtra("open_survey_id", surveyId);
		data.putExtra("open_survey_profile_id", survey.getProfile().getId());
		data.putExtra("open_survey_param", surveyParam);
		data.putExtra("open_survey_run_sync", refreshOpenSurvey);
		setResult(4466, data);
	}

	/**
	 * Request code 8874 is matched in onActivityResult, where the callback runs only on RESULT_OK.
	 */
	public void startBarcodeScan (String javascript) {
		this.barcodeCallback = javascript;
		Intent intent = new Intent(this, SimpleScannerActivity.class);
		this.startActivityForResult(intent, 8874);
	}

	public void setAlertTitle(String title) {
		this.alertTitle = title;
	}

	public void setAlertButton(String button) {
		this.alertButton = button;
	}

	/**
	 * Dialog creation is posted to the UI thread so that callers on other threads can use it.
	 */
	public void showProgress(final String message) {
		if (destroyed) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog d = LoadingDialog.create(SurveyActivity.this, message);
				progressDialogs.push(d);
			}
		});
	}

	/**
	 * The teardown runs at most once per instance, because it is skipped once destroyed is set.
	 * When onCreate returned before the WebView existed (heartbeat return), only super.finish
	 * runs.
	 */
	@Override public void finish() {
		if (!destroyed) {
			if (webView != null) {
				try {
					if (connection != null) connection.close();
				} catch (Exception e) {}
				// Detaches the shared geo broker so that it holds no references to this activity
				// or its WebView after finishing.
				MobiAuditApplication app = (MobiAuditApplication) getApplication();
				app.geoBroker.setWebView(null);
				app.geoBroker.setActivity(null);
				app.geoBroker.setChangeListener(null);
				if (jsBridge != null) {
					jsBridge.manualDestroy();
				}

				sInstance = null;

				imagePicker.setActivity(null);
				audioAttachment.setActivity(null);

				// The WebView is removed from its parent before it is destroyed, and jsBridge is
				// set to null before about:blank loads.
				final ViewGroup root = (ViewGroup) webView.getParent();
				root.removeView(webView);

				webView.clearHistory();
				webView.clearCache(true);
				jsBridge = null;
				webView.loadUrl("about:blank");
				webView.removeAllViews();
				webView.clearView();
				webView.freeMemory();
				webView.destroy();
				webView = null;
				super.finish();
				AuditLog.log("APP LC", "App Lifecycle: Stop Page: Survey - Finish");
			} else {
				super.finish();
			}
		}
	}

	public DatasetDao getDataStore() {
		if (dataStore == null) {
			dataStore = new DatasetDao(getConnection());
		}
		return dataStore;
	}

	/**
	 * Reuses one helper for the whole activity, keyed by profileId.
	 */
	public DatabaseHelper2 getConnection() {
		 if (connection == null) {
			 connection = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profileId);
		 }
		return connection;
	}

	/**
	 * Reports status 2 for success and 3 for failure, with the location as JSON when one exists.
	 * It then restarts total time, and active time too if the activity is not paused.
	 */
	@Override public void locationFixDialogClosed(boolean success, Location location) {
		String locationJson = location == null ? null : jsBridge.locationToJSON(location);
		jsBridge.executeOSMCallback(locationFixCallbackId, success ? 2 : 3, locationJson);
		locationFixCallbackId = null;
		survey.totalTimeStart();
		if (!activeTimerPaused) {
			survey.activeTimeStart();
		}
	}

	/**
	 * For example, a 1080x1920 display returns 1920. Runtimes that lack Display.getSize fall back
	 * to the deprecated width and height getters.
	 */
	@TargetApi(13) public int getScreenMaxDimension() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int max;
		try {
			display.getSize(size);
			max = Math.max(size.x, size.y);
		} catch (NoSuchMethodError e) {
			//noinspection deprecation
			max = Math.max(display.getWidth(), display.getHeight());
		}
		return max;
	}

	/**
	 * Uses the WebView's window token, so the WebView must still exist when this is called.
	 */
	public void hideKeyboard() {
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    im.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
	}

	public boolean isPracticeMode() {
		return this.practiceMode;
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both permission managers see every result first, so their settings-screen returns are
		// handled whatever the request code is.
		this.audioPermissions.onActivityResult(requestCode, resultCode, intent);
		this.cameraPermissions.onActivityResult(requestCode, resultCode, intent);
		// The ZXing parser returns null for request codes that are not its own. A null or empty
		// scan leaves the callback unrun.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, intent);
		if (result != null) {
			resultPending = true;
			String code = result.getContents();
			String format = result.getFormatName();
			Log.i(TAG, "BARCODE: " + code + " FORMAT: " + format);
			if (code != null && !code.equals("")) {
				evaluateJs(String.format(Locale.US, barcodeCallback, StringUtil.escapeForJs(code)));
			}
		}
		if (MobiAuditApplication.recordingEnabled) {
			evaluateJs("surveyRecordPushAlertDismiss('')");
		}
		if(requestCode == SurveyAudioAttachment.CAPTURE_AUDIO_PICKER){
			resultPending = true;
			// The helper is pointed back at this instance before it handles the result, so the
			// result is delivered through the current activity.
			if (audioAttachment.activity != this) {
				audioAttachment.activity = this;
			}
			audioAttachment.onActivityResult(resultCode, intent);
		}
		// Request 7885 is an image result and request 7886 is a video result; both go to
		// imagePicker.
		if( requestCode == 7885){
			resultPending = true;
			if (this.imagePicker.activity != this) {
				this.imagePicker.activity = this;
			}
			this.imagePicker.onActivityResult(resultCode, intent);
		}
		if( requestCode == 7886){
			resultPending = true;
			if (this.imagePicker.activity != this) {
				this.imagePicker.activity = this;
			}
			this.imagePicker.onVideoResult(resultCode, intent);
		}
		if( requestCode == 34448) {
			resultPending = true;
			if(resultCode == 14) {
				exitSurvey();
				return;
			}
			// Only a RESULT_ACTION intent with a pending callback is applied. For example,
			// "setComment('%s')" becomes "setComment(MobiAudit.getCommentReturnValue())".
			if(intent != null && intent.getAction().equals("RESULT_ACTION")
					&& textBoxCallback != null) {
				commentValue = intent.getStringExtra("EXTRAKEY_VALUE");
				textBoxCallback = textBoxCallback.replace("'%s'" ,  "MobiAudit.getCommentReturnValue()");
				evaluateJs(textBoxCallback);
				textBoxCallback = null;
			}
		}

		// A cancelled scan (any code other than RESULT_OK) sends nothing to the page.
		if( requestCode == 8874) {
			resultPending = true;
			if (resultCode == RESULT_OK) {
				String code = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.i(TAG, "BARCODE: " + code + " FORMAT: " + format);
				evaluateJs(String.format(Locale.US, barcodeCallback, StringUtil.escapeForJs(code)));

			}
		}

		// Result 12 only marks a result as pending, result 14 exits the survey, and any other code
		// is ignored.
		if( requestCode == 44442) {
			if (resultCode == 12) {
				resultPending = true;
			} else if (resultCode == 14) {
				exitSurvey();
			}
		}

		// Video player results call the named JS function with JSON. For example, OK with result
		// "done" at position 4200 calls cb({"result":"done","currentPosition":4200}). Result codes
		// other than OK and CANCELED call nothing.
		if (requestCode == 10101){
			resultPending = true;

			String callbackName = intent == null ? null : intent.getStringExtra("callback");
			String playerResult = intent == null ? null : intent.getStringExtra("result");
			JSONObject params = new JSONObject();

			try {
				params.put("result", playerResult);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (callbackName != null && !callbackName.isEmpty()) {
				if (resultCode == RESULT_OK) { //Player completed successfully

					int currentPosition = intent.getIntExtra("currentPosition" , 0);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult result " + playerResult);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult currentPosition " + currentPosition);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult callback " + callbackName);

					try {
						params.put("currentPosition" ,currentPosition);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult params.toString() " + params.toString());
					this.evaluateJs(callbackName + "(" + params.toString() +")");
				}

				if (resultCode == RESULT_CANCELED) { //Player failed

					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult CANCELLED");

					try {
						// -100000 is the default used when the key is missing, so error and extra
						// are added only when the player supplied them.
						int error = intent.getIntExtra("error" ,-100000);
						int extra = intent.getIntExtra("extra" ,-100000);
						Log.i(TAG, "mobiAuditVideoPlayer error" + error);
						Log.i(TAG, "mobiAuditVideoPlayer extra" + extra);
						if (error != -100000) {
							params.put("error", error);
						}

						if (extra != -100000) {
							params.put("extra", extra);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					this.evaluateJs(callbackName + "(" + params.toString() +")");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Lets the page intercept the back key. The activity closes only when no callback is
	 * registered.
	 */
	@Override public void onBackPressed() {
		if (backButtonCallback != null) {
			evaluateJs(backButtonCallback);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A cancelled picker sends 999999 to the pending date callback (three arguments) or the
	 * pending time callback (two arguments), so the page can tell a cancel apart from a clear.
	 */
	@Override public void onCancel(DialogInterface dialog) {
		if (MobiAuditApplication.recordingEnabled) {
			evaluateJs("surveyRecordPushAlertDismiss('')");
		}
		Log.w(TAG,"canceled!");
		if (datePickerCallback != null) {
			evaluateJs(String.format(Locale.US, datePickerCallback, 999999, 0, 0));
			datePickerCallback = null;
		} else if (timePickerCallback != null) {
			evaluateJs(String.format(Locale.US, timePickerCallback, 999999, 0));
			timePickerCallback = null;
		}
	}

	/**
	 * Image and video taps set up all three camera-permission callbacks before check(): a grant or
	 * the final dialog starts the capture, and a denial shows an error. Audio is launched without
	 * going through a permission manager.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageLayout:
				Log.i(TAG, "Looser tapped the image icon");
				fileChooser.dismiss();
				this.cameraPermissions.setGrantedListener(new PermissionGrantedListener() {
					@Override public void onGranted() {
						startImageCapture();
					}
				});
				this.cameraPermissions.setFinalDialogCallback(new PermissionCallback() {
					@Override public void onCallback() {
						startImageCapture();
					}
				});
				this.cameraPermissions.setDeniedCallback(new PermissionCallback() {
					@Override public void onCallback() {
						cameraPermissions.showFinalErrorDialog(getLocalizedString("ma_permissions_no_camera_apps"), getLocalizedString("ma_button_dismiss"));
					}
				});
				this.cameraPermissions.check();
				break;
			case R.id.videoLayout:
				fileChooser.dismiss();
				this.cameraPermissions.setGrantedListener(new PermissionGrantedListener() {
					@Override public void onGranted() {
						startVideoPick();
					}
				});
				this.cameraPermissions.setFinalDialogCallback(new PermissionCallback() {
					@Override public void onCallback() {
						startVideoPick();
					}
				});
				this.cameraPermissions.setDeniedCallback(new PermissionCallback() {
					@Override public void onCallback() {
						cameraPermissions.showFinalErrorDialog(getLocalizedString("ma_permissions_no_camera_apps"), getLocalizedString("ma_button_dismiss"));
					}
				});
				this.cameraPermissions.check();
				break;
			case R.id.audioLayout:
				Log.i(TAG, "Looser tapped the audio icon");
				fileChooser.dismiss();
				audioAttachment.launchAudioPicker(fileChooser.getSuccessCallback(), fileChooser.getFailCallback(), fileChooser.getQuestionId());
				break;
		}
	}

	/**
	 * The locale is refreshed before the page's orientation handler runs.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		MobiAuditApplication.getInstance().refreshLocale();
		evaluateJs("javascript:" + orientationCallback);
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi") @Override public void onCreate(Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().refreshLocale();
		sPollingTask = null;
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onCreate!");

		super.onCreate(savedInstanceState);
		this.setAlertTitle(getLocalizedString("R.string.title_alert"));
		this.setAlertButton(getLocalizedString("R.string.button_ok"));
		Intent intent = getIntent();

		// A heartbeat return finishes right away, before the WebView is set up, so finish takes
		// its short path.
		if (intent != null && intent.getBooleanExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", false)) {
			returningFromHeartbeat = true;
			finish();
			return;
		}

		Log.i(TAG, "APP CONTEXT: " + MobiAuditApplication.getAppContext().toString());

		this.imagePicker = new ImagePicker(this);
		audioAttachment = new SurveyAudioAttachment(this);

		setContentView(R.layout.survey_layout);

		// Assumes the launching intent carries extras; the ids read here key the inbox lookup, the
		// database and sSurveyKey.
		Bundle extras = getIntent().getExtras();
		this.surveyId = extras.getString("EXTRAKEY_SURVEY_ID");
		this.profileId = extras.getString("EXTRAKEY_PROFILE_ID");
		this.protoId = extras.getString("EXTRAKEY_PROTO_ID");
		this.practiceMode = extras.getBoolean("EXTRAKEY_PRACTICE", false);
		this.surveyParam = extras.getString("EXTRAKEY_PRARAM");

		// A survey left open earlier is logged, reported to the user and then cleared, before the
		// new survey is marked open.
		NotClosedDetector detector = new NotClosedDetector(this);
		boolean isNotClosedDetection = detector.isDetected();
		if (isNotClosedDetection) {
			String surveyId = detector.getSurveyId();
			AuditLog.appendEntry(detector.getProfileId() , surveyId, "S N CLOSE", "Detected survey not properly closed: " + surveyId);
			showSurveyKilledError(surveyId);
			detector.clear();
		}


		sActive = true;
		sSurveyKey = profileId + surveyId;


		Log.i(TAG, "SURVEYID: " + surveyId);
		Log.i(TAG, "PROTOID: " + protoId);
		Log.i(TAG, "PROFILEID: " + profileId);

		// noinspection ResourceType
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		WebSettings settings = null;
		webView = (WebView) this.findViewById(R.id.webView1);

		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Caching is turned off and cleared, so the asset pages are reloaded fresh every time.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		webView.clearCache(true);

		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= 17) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		if (MobiAuditApplication.isDebuggable() && Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Replaces the page's alert and confirm dialogs with app-styled ones that cannot be
		// cancelled. The JsResult is settled only on dismiss or on a button press, so page script
		// stays blocked until the user answers.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				String m = message == null ? "" : message;
				AlertDialog.Builder alert = new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle);
				// Newlines become <br/> tags and the message is rendered as HTML.
				alert.setMessage(Html.fromHtml(m.replace("\n", "<br/>"))).setCancelable(false).setNegativeButton(SurveyActivity.this.alertButton, null).setTitle(SurveyActivity.this.alertTitle);
				AlertDialog dialog = alert.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						if (MobiAuditApplication.recordingEnabled) {
							evaluateJs("surveyRecordPushAlertDismissed();");
						}
						result.confirm();
					}
				});
				return true;
			}
			@Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle).setTitle(getLocalizedString("R.string.title_confirm")).setMessage(message).setPositiveButton(getLocalizedString("R.string.button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						result.confirm();
					}
				}).setNegativeButton(getLocalizedString("R.string.button_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						result.cancel();
					}
				}).setCancelable(false).create().show();
				return true;
			}
		});

		showProgress(getLocalizedString("R.string.message_loading"));
		InboxManager im = InboxManager.getInstance();
		// If the inbox has not started, profiles and inbox load synchronously on this thread
		// before the survey lookup.
		if (!im.started) {
			ProfileManager.getInstance().load();
			im.ensureLoaded();
			Log.d(TAG,"IM: LOADING SYNCRONUS");
		}
		this.survey = im.getInbox(profileId).getSurveyById(surveyId);

		// Practice runs are never marked open. Marking happens before the null check, so it also
		// runs for a survey id that is not found.
		if (!practiceMode) {
			detector.markOpen(profileId, surveyId, this.survey, this.surveyParam);
		}

		// A survey missing from the inbox ends the activity; finish also tears down the WebView
		// created above.
		if (this.survey == null) {
			sActive = false;
			finish();
			return;
		}

		// Clears any leftover timer starts so that total time counts from this launch.
		this.survey.activeTimeStart = null;
		this.survey.totalTimeStart = null;
		this.survey.totalTimeStart();

		final MobiAuditApplication app = (MobiAuditApplication) getApplication();
		app.geoBroker.setWebView(webView);
		app.geoBroker.setActivity(this);
		this.jsBridge = new MobiAuditJSStuff(this);
		// The survey object and the quota helper are exposed to page script alongside the main
		// bridge and the shared geo broker.
		webView.addJavascriptInterface(jsBridge, "MobiAudit");
		webView.addJavascriptInterface(survey, "MobiAuditSurvey");
		webView.addJavascriptInterface(app.geoBroker, "Geo");
		quotas = new QuotasJSStuff(this, ProfileManager.getInstance().getProfileById(profileId), webView);
		quotas.setSurvey(survey);
		webView.addJavascriptInterface(quotas, "JSNativeQuotas");

		webView.setBackgroundColor(Color.TRANSPARENT);
		// API levels 11 to 15 render the WebView in software.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Disable hardware acceleration for older versions of android
			try{
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webView.setFocusable(true);

		// Set default position and size
		layoutParams = new AbsoluteLayout.LayoutParams(400, 400, 0, 0);
		SessionLogger.startSession();

		// Generation "3" surveys load the OSM entry page, and all others load index.html.
		if("3".equals(survey.getGenerationVersion())) {
			webView.loadUrl("file:///android_asset/www/OSM/OSMinit.html");
		} else {
			webView.loadUrl("file:///android_asset/www/index.html");
		}

		// resultPending stays false when a not-closed error dialog was shown.
		if (isNotClosedDetection == false) {
			resultPending = true;
		}

		this.audioPermissions = new PermissionManager(this, new String[]{Manifest.permission.RECORD_AUDIO});
		this.cameraPermissions = new PermissionManager(this, new String[]{Manifest.permission.CAMERA});
		// The camera manager uses request code 124 for permission requests and 13 for returns from
		// the settings screen.
		this.cameraPermissions.setSettingsRequestCode(13);
		this.cameraPermissions.setRequestCode(124);
	}

	/**
	 * monthOfYear is passed exactly as the DatePicker reports it, which is zero-based.
	 */
	@Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (datePickerCallback != null) {
			evaluateJs(String.format(Locale.US, datePickerCallback, year, monthOfYear, dayOfMonth));
			datePickerCallback = null;
		}
	}

	@Override protected void onDestroy() {
		AuditLog.log("APP LC", "App Lifecycle: Destroy Page: Survey");
		destroyed = true;
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onDestroy!");
		// The page gets its emergency hook unless this instance was only a heartbeat return.
		if (!returningFromHeartbeat) {
			evaluateJs("onEmergencyDestroy();");
            AuditLog.log("DESTROY", "Destroyed: In Survey");
		}

		stopHeartBeatService();
		super.onDestroy();
	}

	/**
	 * Volume keys are consumed only when a callback is set; otherwise they keep their default
	 * behaviour.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			Log.i(TAG, "User pressed volume up/down button");
			if (!volumeKeyCallback.equals("")) {
				webView.loadUrl(volumeKeyCallback);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onLocationChanged(Location location) {
		SessionLogger.logEvent("l", location.getLatitude() + "\u001f" + location.getLongitude() + "\u001f" + location.getAccuracy());
	}

	@Override public void onLowMemory() {
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onLowMemory!");
		super.onLowMemory();
	}

	/**
	 * Stops active time, pauses polling unless skipHeartbeat is set, and starts the heartbeat
	 * service unless this is a heartbeat return.
	 */
	@Override protected void onPause() {
		AuditLog.log("APP LC", "App Lifecycle: Pause Page: Survey");
		this.activeTimerPaused = true;
		if (sPollingTask != null && !skipHeartbeat) {
			pausePolling();
		}
		if (returningFromHeartbeat) {
			if (sPollingTask != null) {
				sPollingTask = null;
			}
		}
		survey.activeTimeStop();
        Log.i(TAG,"SURVEY ACTIVITY LIVE: onPause!");

		if (!returningFromHeartbeat) {
			MobiAuditApplication.currentSurveyActivity = this;
			Intent service = new Intent(this, HeartBeatService.class);
			startService(service);

			try {
				evaluateJs("if (onSurveyActivityPause) { onSurveyActivityPause(); }");
			} catch (Exception e) {	e.printStackTrace(); }
		}
		super.onPause();
		if (MobiAuditApplication.recordingEnabled) {
			// Orientation logging is registered in onResume only while recording is enabled, so it
			// is unregistered under the same condition.
			sensorManager.unregisterListener(this);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		if (!skipResume) {
	        MobiAuditApplication.markBackgrounded();
		} else {
			skipResume = false;
		}
	}

	/**
	 * Each permission manager receives every result.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		this.audioPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
		this.cameraPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        swipeLeftCallback = savedInstanceState.getString("survey.onSwipeLeftCallback");
        swipeRightCallback = savedInstanceState.getString("survey.onSwipeRightCallback");
        volumeKeyCallback = savedInstanceState.getString("survey.onVolumeKeyCallback");
		datePickerCallback = savedInstanceState.getString("survey.datePickerCallback");
		timePickerCallback = savedInstanceState.getString("survey.timePickerCallback");
		backButtonCallback = savedInstanceState.getString("survey.backButtonPressedCallBack");
		orientationCallback = savedInstanceState.getString("survey.orientationChangeCallback");
		textBoxCallback = savedInstanceState.getString("survey.textBoxCallback");
		barcodeCallback = savedInstanceState.getString("survey.scanBarCodeCallback");

		// An absent key means no fix was pending, so the id stays null instead of becoming 0.
		if (savedInstanceState.containsKey("survey.getLocationFixCallback")) {
			locationFixCallbackId = savedInstanceState.getInt("survey.getLocationFixCallback");
		}

		this.imagePicker.restoreState(savedInstanceState);

		Log.i(TAG, "SURVEY ACTIVITY LIVE: onRestoreInstanceState!");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Undoes onPause: it restarts active time, stops the heartbeat, re-registers the sensor, takes
	 * a wake lock and resumes polling.
	 */
	@Override protected void onResume() {

		AuditLog.log("APP LC", "App Lifecycle: Resume Page: Survey");
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onResume!");
		this.audioPermissions.resume();
		this.cameraPermissions.resume();
		this.activeTimerPaused = false;
		survey.activeTimeStart();
		skipHeartbeat = false;
		if (MobiAuditApplication.recordingEnabled) {
			evaluateJs("surveyRecordPushAlertDismissed();");
		}

		MobiAuditApplication.currentSurveyActivity = null;
		stopHeartBeatService();
		super.onResume();
		if (MobiAuditApplication.recordingEnabled) {
			sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);

		}
		if (wakeLock == null) {
			final PowerManager pwm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// A dim-screen wake lock keeps the display on while the survey is in the foreground.
			wakeLock = pwm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE LOCK!");
			if (wakeLock != null) {
				wakeLock.acquire();

			}
		}
		if (sPollingTask != null) {
			try {
				sPollingTask.resume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		resultPending = false;
	}

	/**
	 * Stores every pending JS callback so that a recreated activity can still answer the page. The
	 * keys must match those read in onRestoreInstanceState.
	 */
	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("survey.onVolumeKeyCallback", volumeKeyCallback);
		savedInstanceState.putString("survey.onSwipeLeftCallback", swipeLeftCallback);
		savedInstanceState.putString("survey.onSwipeRightCallback", swipeRightCallback);
		savedInstanceState.putString("survey.datePickerCallback", datePickerCallback);
		savedInstanceState.putString("survey.timePickerCallback", timePickerCallback);
		savedInstanceState.putString("survey.backButtonPressedCallBack", backButtonCallback);
		savedInstanceState.putString("survey.orientationChangeCallback", orientationCallback);
		savedInstanceState.putString("survey.textBoxCallback", textBoxCallback);
		savedInstanceState.putString("survey.scanBarCodeCallback", barcodeCallback);

		if (locationFixCallbackId != null) {
			savedInstanceState.putInt("survey.getLocationFixCallback", this.locationFixCallbackId);
		}

		this.imagePicker.saveState(savedInstanceState);

		Log.i(TAG, "SURVEY ACTIVITY LIVE: onSaveInstanceState!");
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Events closer together than 100 ms are dropped. For example, events at 0, 40 and 120 ms
	 * (relative) give 0 and 120. A reading is logged only when at least one axis or angle
	 * component moved by 0.05 or more.
	 */
	@SuppressLint("NewApi") @Override public void onSensorChanged(SensorEvent event) {
		if (Build.VERSION.SDK_INT <= 9) {
			return;
		}
		try {
			long timestamp = System.currentTimeMillis();
			// one sensor update every 100ms
			if (timestamp - lastSensorTime < 100) {
				return; // skip this event
			}
			lastSensorTime = timestamp;
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && Build.VERSION.SDK_INT > 8) {
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
				MobiAuditJSStuff.AxisAngle ori = jsBridge.toAxisAngle(rotationMatrix);

				if (lastOrientation != null && isWithinTolerance(lastOrientation.x, ori.x, 0.05) && isWithinTolerance(lastOrientation.y, ori.y, 0.05) && isWithinTolerance(lastOrientation.z, ori.z, 0.05)
						&& isWithinTolerance(lastOrientation.angle, ori.angle, 0.05)) {
					return;
				}
				lastOrientation = ori;

				SessionLogger.logEvent("P", formatAxisAngle(ori));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the shared geo broker for high-accuracy updates: every 3 s, at most every 1 s, and only
	 * after at least 3 m of movement. This activity is the change listener.
	 */
	@Override protected void onStart() {
		//Call location updates
		final MobiAuditApplication app = (MobiAuditApplication) getApplication();
		LocationRequest locationRequest = LocationRequest.create();
		// Use high accuracy
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// interval time to 3 seconds
		locationRequest.setInterval(3000L);
		// fastest interval to 1 second
		locationRequest.setFastestInterval(1000L);
		// three meters minimum displacement for an update
		locationRequest.setSmallestDisplacement(3.0F);

        app.geoBroker.setLocationRequest(locationRequest);
        app.geoBroker.setChangeListener(this);
        app.geoBroker.setInSurvey(true);
        app.geoBroker.start();
		super.onStart();
	}

	@Override protected void onStop() {
		AuditLog.log("APP LC", "App Lifecycle: Stop Page: Survey");
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onStop!");

		MobiAuditApplication app = (MobiAuditApplication) getApplication();

		// With geofencing "on", the geofencing service starts and the broker keeps running;
		// otherwise the broker is stopped.
		String status = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));

		if ("on".equals(status)) {

			Intent intent = new Intent(this, GeoFencingService.class);
			startService(intent);

		} else {
			app.geoBroker.stop();
		}


		super.onStop();
		if (geoFencingFlag){
			geoFencingFlag = false;
		}
	}

	@Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (timePickerCallback != null) {
			evaluateJs(String.format(Locale.US, timePickerCallback, hourOfDay, minute));
			timePickerCallback = null;
		}
	}

	@Override public void onTrimMemory(int level) {
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onTrimMemory!");
		super.onTrimMemory(level);
	}

	/**
	 * Pops the newest dialog on the UI thread. An empty stack is a no-op, and dismiss errors are
	 * printed.
	 */
	public void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!progressDialogs.isEmpty()) {
					ProgressDialog d =  progressDialogs.pop();
					try {
						d.dismiss();
						d.hide();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public String getSurveyParam() {
		return this.surveyParam;
	}


	/**
	 * Creates a new detector on this activity and clears the open-survey record it reads.
	 */
	public void clearNotClosedDetection () {
		NotClosedDetector detector = new NotClosedDetector(SurveyActivity.this);
		detector.clear();
	}

}
