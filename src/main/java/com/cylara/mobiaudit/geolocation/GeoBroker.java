package com.cylara.mobiaudit.geolocation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one source of location fixes, fed by Android's LocationManager: it keeps the latest fix and
 * hands each one to the survey screen, the background services and the location fix dialog. A survey page
 * reads it as the JavaScript object "Geo" and gets a "geolocation" event for each fix.
 */
public class GeoBroker implements LocationListener {

	private static final String TAG = "GeoBroker";

	private final LocationManager locationManager;
	private LocationRequest locationRequest = LocationRequest.create();
	private LocationSource.OnLocationChangedListener changeListener;
	private LocationSource.OnLocationChangedListener serviceChangeListener;
	private LocationSource.OnLocationChangedListener changeListenerLocationFixDialog;
	private boolean inSurvey;
	private boolean running;
	private WebView webView;
	private Activity activity;

	public Location latestLocation;

	public GeoBroker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationRequest(LocationRequest locationRequest) {
		this.locationRequest = locationRequest;
	}

	public void setChangeListener(LocationSource.OnLocationChangedListener listener) {
		changeListener = listener;
	}

	public void setServiceChangeListener(LocationSource.OnLocationChangedListener listener) {
		serviceChangeListener = listener;
	}

	public void setChangeListenerLocationFixDialog(LocationSource.OnLocationChangedListener listener) {
		changeListenerLocationFixDialog = listener;
	}

	public void setInSurvey(boolean inSurvey) {
		this.inSurvey = inSurvey;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Asks for updates as the current request says (again, if already running): GPS for high accuracy,
	 * the network provider always.
	 */
	public void start() {
		if (running) {
			locationManager.removeUpdates(this);
		}
		try {
			for (String provider : locationManager.getProviders(true)) {
				boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
				if ((gps && locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
						|| LocationManager.NETWORK_PROVIDER.equals(provider)) {
					locationManager.requestLocationUpdates(provider, locationRequest.getFastestInterval(),
							locationRequest.getSmallestDisplacement(), this, Looper.getMainLooper());
					Location last = locationManager.getLastKnownLocation(provider);
					if (latestLocation == null && last != null) {
						latestLocation = last;
					}
				}
			}
			running = true;
		} catch (SecurityException e) {
			Log.w(TAG, "No location permission" + (activity != null ? " in " + activity.getLocalClassName() : ""), e);
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
		running = false;
	}

	public Location getLatestLocation() {
		return latestLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		latestLocation = location;
		for (LocationSource.OnLocationChangedListener listener : new LocationSource.OnLocationChangedListener[]{
				changeListener, serviceChangeListener, changeListenerLocationFixDialog}) {
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}
		if (inSurvey && webView != null) {
			webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('geolocation', {detail: "
					+ getCurrentLocation() + "}));", null);
		}
	}

	/**
	 * The latest fix as JSON (latitude, longitude, accuracy in meters, time in epoch ms), "null" when none.
	 */
	@JavascriptInterface
	public String getCurrentLocation() {
		Location location = latestLocation;
		if (location == null) {
			return "null";
		}
		try {
			return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
					.put("accuracy", location.getAccuracy()).put("time", location.getTime()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
