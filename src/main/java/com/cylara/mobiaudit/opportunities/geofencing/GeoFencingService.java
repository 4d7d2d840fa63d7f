/*
 * Runs as a foreground service that watches device location and posts a notification when a held
 * opportunity row lies within a GeoUtil distance of 3. onStartCommand configures the application's
 * geoBroker and starts it with this service as listener. Each fix reaches updateGeoFencing, which
 * throttles fixes, cancels the alert when the device leaves the notified row, and either asks
 * OpportunitiesManager to download rows or rescans the rows it already holds. Download results
 * come back through onProfileChanged, which rescans only once no task is running. profileId and
 * surveyInstanceId remember the last notified row, so only a different row plays a sound.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.GeoUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoFencingService extends Service implements LocationSource.OnLocationChangedListener,
		OpportunitiesManager.OpportunitiesListener {

	private final static String TAG = GeoFencingService.class.getName();

	private OpportunitiesManager opportunityManager;

	/**
	 * Row behind the current proximity notification, compared against each fix so the notification
	 * is cancelled once the device is more than 3 away; it is never cleared here.
	 */
	private MailboxRow nearRow;

	/**
	 * With surveyInstanceId, identifies the last notified row: a match refreshes silently, a
	 * mismatch alerts with sound.
	 */
	private String profileId;

	private String surveyInstanceId;

	@Override
	public void onImageLoaded(String key, Boolean success) {

	}

	private Location lastLocation;
	/**
	 * Where the last download was requested; a fix more than 75 from here triggers a new download.
	 */
	private Location downloadLocation;

	private long lastDownloadTime = 0;
	/**
	 * Time of the last fix that passed the 25 s throttle; 0 means none yet.
	 */
	long lastUpdateTime = 0;

	/**
	 * At most two decimals, so 1.234 prints as "1.23".
	 */
	DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * Public and static, so it is shared across instances and writable from outside the service.
	 * The delete intent targets GeoFencingNotificationDeletedBroadcastReceiver. It is reset to
	 * false whenever a different row is notified.
	 */
	public static boolean notificationDeleted = false;

	private void createNotificationChannel(){
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// This id must match the channel id the builders in onCreate and showNotification
			// pass.
			android.app.NotificationChannel channel =
					new android.app.NotificationChannel("MA_GEO_FENCING", getLocalizedText("settings_geofence"), importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void updateGeoFencing(Location loc) {

		Log.d("GEO# ", "FENCING updateGeoFancing!"
				+ loc.getLatitude()
				+ "/"
				+ loc.getLongitude());

		long currentTime = System.currentTimeMillis();

		// Fixes within 25000 ms of the last accepted one are dropped without touching
		// lastUpdateTime: after one at 0 s, a fix at 10 s is ignored and one at 30 s passes.
		if (lastUpdateTime > 0) {
			if (currentTime - lastUpdateTime < 25000) {
				Log.d("GEO# ", "FENCING min intercal check true!");
				return;
			}
		}

		lastUpdateTime = currentTime;

		if (nearRow != null) {
			double distance = GeoUtil.distanceBetweenLatLngs(
					new LatLng(loc.getLatitude(), loc
							.getLongitude()), nearRow.getLatLng());

			// Leaving the row cancels its notification but keeps nearRow and the remembered ids,
			// so returning to the same row refreshes without sound.
			if (distance > 3) {
				Log.d("GEO# ", "FENCING distanceNotified: "
						+ distance
						+ " " + loc.getLatitude() + "/" + loc.getLongitude()
						+ " " + nearRow.getLatLng()
				);

				cancelNotification();

			}
		}

		// The first accepted fix always downloads, which also sets downloadLocation for the
		// distance check below.
		if (lastLocation == null) {
			lastLocation = loc;
			Log.d("GEO# ", "FENCING first start download!");
			downloadRows(loc);
			return;
		}

		long downloadTimeMilis = currentTime - lastDownloadTime;

		// 1000*60*60*12 = 43,200,000 ms, so rows older than twelve hours are fetched again.
		if (downloadTimeMilis > 1000 * 60 * 60 * 12) {

			lastLocation = loc;

			Log.d("GEO# ", "FENCING too old, download!");

			downloadRows(loc);
			return;
		}

		double distance = GeoUtil.distanceBetweenLocations(loc, downloadLocation);

		if (distance > 75) {

			lastLocation = loc;

			Log.d("GEO# ", "FENCING moved enoght, download!");

			downloadRows(loc);
			return;
		}

		distance = GeoUtil.distanceBetweenLocations(loc, lastLocation);

		// lastLocation advances only when this 0.010 threshold is passed, so small steps add up
		// until one comparison exceeds it.
		if (distance > 0.010) {
			lastLocation = loc;
			Log.d("GEO# ", "FENCING moved, check cache! distance " + distance);
			checkForNearbyRows(lastLocation);

		} else {
			Log.d("GEO# ", "FENCING have not moved enoght!");
		}

	}

	private void showNotification(MailboxRow near, double distance) {

		if (near == null) {
			return;
		}

		String locationName = near.getLocationName();
		
		if(locationName ==null) {
			locationName = "";
		}
		
		locationName = Html.fromHtml(locationName).toString();
				
		// The name is HTML-decoded first; trim removes the leading space and newline when the name
		// is empty.
		String text = locationName + " \n" +
				getLocalizedText("R.string.oppos_distance") +
				" " + df.format(distance) + " " +
				getLocalizedText("R.string.miles_short");

		text = text.trim();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, "MA_GEO_FENCING")
				.setSmallIcon(R.drawable.stat_oo_found)
				.setContentTitle(
						getString(R.string.app_name) + ": "
								+ getLocalizedText("R.string.title_oppos_service_notification")
				)
				.setContentText(text);

		// Same id as cancelNotification, so each call replaces the previous proximity notification
		// instead of stacking.
		int mNotificationId = 12352;

		Intent resultIntent = new Intent(this, MobiAudit.class);

		LatLng ll = near.getLatLng();

		Bundle bundle = new Bundle();

		// Tapping passes the row's coordinates and a back-from-geo-fencing flag to the activity;
		// FLAG_UPDATE_CURRENT makes the reused request code 0 carry the latest row's values.
		bundle.putDouble(
				"com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", ll.latitude);

		bundle.putDouble(
				"com.NEWmobiAudit.EXTRAKEY_GEO_LON432", ll.longitude);

		bundle.putBoolean(
				"com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);

		resultIntent.putExtras(bundle);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		Intent mIntent = new Intent(getApplicationContext(),
				GeoFencingNotificationDeletedBroadcastReceiver.class);
		// Dismissing the notification fires this broadcast.
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, mIntent, 0);
		mBuilder.setDeleteIntent(deletePendingIntent);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; binding is not supported.
		return null;
	}

	private String getLocalizedText(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public void onCreate() {

		Log.d("GEO# ", "SERVICE onCreate!");

		// Uses the second instance, whose listener this service sets in downloadRows and clears in
		// onDestroy.
		opportunityManager = OpportunitiesManager.getSecondInstance();

		// The channel must exist before startForeground posts on API 26+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_GEO_FENCING")
				.setSmallIcon(R.drawable.stat_geofencing)
				.setContentTitle(getString(R.string.app_name))
				.setWhen(0)
				.setContentText(
						getLocalizedText("R.string.title_oppos_service_sub"));

		Intent resultIntent = new Intent(this, MobiAudit.class);
		resultIntent.putExtra(
				"com.NEWmobiAudit.BACK_FROM_GEO_FENCING",
				true);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, 0);
		builder.setContentIntent(resultPendingIntent);

		// Id 5465 differs from the proximity id 12352, so cancelling the alert leaves this ongoing
		// notification in place.
		startForeground(5465, builder.build());

		super.onCreate();

	}

	@Override
	public void onDestroy() {

		Log.d("GEO# ", "SERVICE onDestroy!");

		MobiAuditApplication app = ((MobiAuditApplication) getApplication());

		// Detaches both listeners so no callback reaches a destroyed service.
		app.geoBroker.setServiceChangeListener(null);
		app.geoBroker.stop();
		opportunityManager.setListener(null);

		super.onDestroy();

	}

	@Override
	public void onLocationChanged(Location loc) {

		updateGeoFencing(loc);

	}

	// got profile update
	@Override
	public void onProfileChanged(Profile profile) {

		Log.d("GEO# ", "FENCING onProfileUpdate!");

		// Scans only when OpportunitiesManager has no running task, so a refresh still in progress
		// is not scanned.
		if (!opportunityManager.hasRunningTasks()) {

			Log.d("GEO# ", "FENCING onProfileUpdate! profile "
					+ profile.getProfileString());

			checkForNearbyRows(lastLocation);

		}

	}

	private void playAlertSound() {

		// A failure to fetch or play the default sound is ignored, so the notification still goes
		// out.
		try {

			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
			r.play();

		} catch (Exception e) {
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		MobiAuditApplication app = (MobiAuditApplication) getApplication();

		//Create location request
		LocationRequest mLocationRequest = LocationRequest.create();
		// 102 is the library's value for balanced power accuracy.
		int PRIORITY_BALANCED_POWER_ACCURACY = 102;
		mLocationRequest.setPriority(PRIORITY_BALANCED_POWER_ACCURACY);
		// Asks for fixes every 3 minutes, at most one per minute, and only after 10 m of movement.
		mLocationRequest.setInterval(180000L);
		mLocationRequest.setFastestInterval(60000);
		mLocationRequest.setSmallestDisplacement(10);

		app.geoBroker.setLocationRequest(mLocationRequest);
		app.geoBroker.setServiceChangeListener(this);
		app.geoBroker.start();

		Log.d("GEO# ", "GF service start command");

		return super.onStartCommand(intent, flags, startId);
	}

	private void checkForNearbyRows(Location curLoc) {

		ArrayList<MailboxRow> rows = opportunityManager.getAllRows();

		Log.d("GEO# ", "FENCING checkForNearBy! count " + rows.size());

		MailboxRow near = null;

		// Starts above the cutoff of 3, so only rows closer than 3 can be chosen; the nearest
		// wins, and a tie keeps the earlier row.
		double minDist = 13;

		for (MailboxRow row : rows) {
			// Rows without a map point can't be measured.
			if (row.getLatLng() == null) continue;

			double distance = GeoUtil.distanceBetweenLatLngs(
					new LatLng(curLoc.getLatitude(), curLoc
							.getLongitude()), row.getLatLng());

			if (distance < 3 && minDist > distance) {

				minDist = distance;
				near = row;
			}
		}
		if (near != null && minDist < 3) {

			// Same row as last time: the distance is updated quietly unless the user dismissed the
			// notification.
			if (near.getProfileId().equals(profileId)
					&& near.getSurveyInstanceId().equals(surveyInstanceId)) {

				if (notificationDeleted) {

					Log.d("GEO# ", "FENCING checkForNearBy! notification was deleted, won't update");

					return;
				}

				nearRow = near;

				showNotification(near, minDist);

				Log.d("GEO# ", "FENCING checkForNearBy! updated OO"
						+ near.getLatLng());

			} else {

				// Different row: the service remembers it, clears the dismissed flag and alerts
				// with sound.
				profileId = near.getProfileId();
				surveyInstanceId = near.getSurveyInstanceId();

				nearRow = near;

				notificationDeleted = false;
				playAlertSound();

				showNotification(near, minDist);

				Log.d("GEO# ", "FENCING checkForNearBy! new OO"
						+ near.getLatLng());

			}

		}

	}

	private void cancelNotification() {
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(12352);

	}

	private void downloadRows(Location curLoc) {

		// Recorded before the request, so later fixes measure from here even while the download
		// runs.
		downloadLocation = curLoc;
		lastDownloadTime = System.currentTimeMillis();

		Log.d("GEO# ", "FENCING download!");

		opportunityManager.setListener(this);
		opportunityManager.refreshAll(new LatLng(curLoc
				.getLatitude(), curLoc.getLongitude()));

	}

	@Override
	public void onMessage(String message) {

	}

}
