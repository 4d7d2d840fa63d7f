/*
 * Handles GCM intents passed on by a wakeful broadcast receiver and turns them into inbox
 * notifications. onHandleIntent forwards only "gcm"-type messages with extras to handleGcmIntent,
 * then releases the wake lock whatever the type. handleGcmIntent first honours the
 * inbox-notification preference and shows server-built notification payloads directly. Otherwise
 * it looks up the message's profile: an inactive profile triggers a background unregister request,
 * and an active one gets a throttled ringtone plus a survey notification. Both kinds of
 * notification use one channel, which ensureNotificationChannel creates before each post.
 */
package com.cylara.mobiaudit.gcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.Locale;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	private static final String TAG = GcmIntentService.class.getCanonicalName();

	/**
	 * Uptime of the last ringtone played, or null before the first; being static, the throttle in
	 * playRingtone spans every intent handled in this process.
	 */
	private static Long lastRingtoneMillis = null;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Process GCM messages
	 */
	private void handleGcmIntent(Intent intent) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
		// Notifications default to on when the preference was never set; while it is off, each
		// incoming message only calls MobiAudit.unregisterNotifications and shows nothing.
		boolean settingsNotification = prefs.getBoolean("pref_inbox_notifications", true);

		if (!settingsNotification) {
			MobiAudit.unregisterNotifications();
			return;
		}

		String profileId = intent.getStringExtra("profile_id");
		final Bundle extras = intent.getExtras();
		
		// A message carrying a notification body is shown as it is and skips the profile lookup
		// below, so it appears even for unknown or inactive profiles.
		if(extras.containsKey("gcm.notification.body")) {
			// show Message
			showGcmNotification(extras);			
			return;
		}
		
		Log.w(TAG, "GCM: onMessage e- " + extras);

		// Check if the profile is still active
		ProfileManager pm = ProfileManager.getInstance();
		// Profiles are loaded before the lookup; an unknown or missing profile_id yields null, and
		// the message is then dropped without a notification.
		pm.load();
		Profile profile = pm.getProfileById(profileId);

		Log.w(TAG, "GCM: onMessage p - " + profile);

		if (profile == null) {
			return;
		} else if (!profile.getActive()) {

			// For an inactive profile the server is asked to stop notifying; the request runs off
			// this thread and no notification is shown.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				protected Void unregisterProfile(Void... params) {
					HttpFetcher fetcher = new HttpFetcher();
					fetcher.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
					// Username and password are URL-encoded so that characters such as & or = in
					// them cannot break the form fields.
					fetcher.setBody(String.format(Locale.US, "username=%s&password=%s&application=1001",
							StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword())));
					String result = fetcher.postText();
					Log.w(TAG, "GCM: unregister result- " + result);
					return null;
				}

				@Override
				protected Void doInBackground(Void... params) {
					return unregisterProfile(params);
				}
			};
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
			// so the thread pool is used to avoid queuing behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

			return;
		}

		String surveyTitle = intent.getStringExtra("survey_title");
		String surveyLocation = intent.getStringExtra("survey_location");

		// Missing extras become empty strings, so with neither of them set the notification text
		// is just " - ".
		if (surveyTitle == null) {
			surveyTitle = "";
		}
		if (surveyLocation == null) { 
			surveyLocation = "";
		}

		playRingtone();
		showSurveyNotification(getString(R.string.app_name) + ": "
				+ translate("R.string.message_gcm_new_surveys"), surveyTitle + " - " + surveyLocation);
	}

	private void showGcmNotification(Bundle extras) {
		ensureNotificationChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
				"MA_INBOX_NOTIFICATIONS");

		builder.setSmallIcon(R.drawable.stat_new_survey);
		builder.setContentTitle(extras.getString("gcm.notification.title"));
		builder.setContentText(extras.getString("gcm.notification.body"));

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MobiAudit.class);
		Bundle resultExtras = new Bundle();
		resultExtras.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
		resultIntent.putExtras(resultExtras);

		// Its own request code, so it does not share (and overwrite) the survey alert's pending intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 5322, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 5322 makes each new payload notification replace the previous one instead
		// of stacking, while survey alerts under 5321 stay separate.
		mNotificationManager.notify(5322, builder.build());
	}

	private void showSurveyNotification(String title, String text) {
		ensureNotificationChannel();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
				"MA_INBOX_NOTIFICATIONS");

		builder.setSmallIcon(R.drawable.stat_new_survey);
		builder.setContentTitle(title);
		builder.setContentText(text);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MobiAudit.class);
		Bundle resultExtras = new Bundle();
		resultExtras.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
		resultIntent.putExtras(resultExtras);

		// FLAG_UPDATE_CURRENT keeps one pending intent per request code and refreshes its extras;
		// EXTRAKEY_BACK_FROM_NOTIFICATION lets the activity tell a survey-alert tap from a payload
		// tap.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 5321, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(5321, builder.build());
	}

	private void ensureNotificationChannel() {
		// Channels exist only from Android O, and older versions ignore the channel id;
		// re-creating an existing id only updates its name and description, so calling this before
		// every post is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("MA_INBOX_NOTIFICATIONS",
					translate("title_settings_inbox_notification"), NotificationManager.IMPORTANCE_DEFAULT);

			channel.setDescription(translate("title_sub_settings_inbox_notification"));
			NotificationManager nm = getSystemService(NotificationManager.class);
			nm.createNotificationChannel(channel);
		}
	}

	private void playRingtone() {
		long now = SystemClock.uptimeMillis();

		if (lastRingtoneMillis != null) {
			long diff = now - lastRingtoneMillis;

			// Plays at most once per 60 s of uptime, which stops counting in deep sleep: after a
			// ringtone at 10,000 ms, a message at 50,000 (diff 40,000) stays silent, and one at
			// 75,000 (diff 65,000) plays and becomes the new reference.
			if (diff < 60000) {
				return;
			}
		}

		// The timestamp is stored before playing, so a playback that throws still starts a new
		// silent window.
		lastRingtoneMillis = now;

		try {
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
			ringtone.play();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			/*
			 * Filter messages based on message type; only regular GCM
			 * messages are handled.
			 */
			if ("send_error".equals(messageType)) {
			} else if ("deleted_messages".equals(messageType)) {
			} else if ("gcm".equals(messageType)) {
				handleGcmIntent(intent);
			}
		}
		// Release the wake lock held for this intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
