/*
 * Computes great-circle distances in miles with the haversine formula on a sphere of radius 3959
 * miles. The three distance helpers only take latitude and longitude in degrees from a Location or
 * LatLng and pass them to haversineMiles. The class also holds integer constants, some scaled by
 * E6_SCALE.
 */
package com.cylara.mobiaudit.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtil {
	public static int E6_SCALE = 1000000;
	public static int MAX_LATITUDE_E6 = E6_SCALE * 90;
	public static int MAX_LONGITUDE_E6 = E6_SCALE * 180;

	public static int SMALL_OFFSET = 20000;
	public static int TEN_THOUSAND = 10000;
	public static int HUNDRED_THOUSAND = (E6_SCALE / 10);

	/**
	 * These evaluate to 140000 and 70000.
	 */
	public static int SPAN_140K = HUNDRED_THOUSAND + 4 * TEN_THOUSAND;
	public static int SPAN_70K = HUNDRED_THOUSAND - 3 * TEN_THOUSAND;

	public static int UNSET_VALUE = 0;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_THREE = 3;

	private static final double EARTH_RADIUS_IN_MILES = 3959;

	public static double haversineMiles(double lat1, double lng1, double lat2,
			double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Example: two points one degree of latitude apart on the same meridian give dLat 0.01745
		// rad, a about 0.0000762 and c about 0.01745, so the result is about 69.1 miles.
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.pow(Math.sin(dLng / 2), 2)
				* Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS_IN_MILES * c;

	};

	public static double distanceBetweenLocations(Location l1, Location l2) {
		return haversineMiles(l1.getLatitude(), l1.getLongitude(),
				l2.getLatitude(), l2.getLongitude());
	}

	public static double distanceToLatLng(Location l1, LatLng ll2) {
		return haversineMiles(l1.getLatitude(), l1.getLongitude(), ll2.latitude,
				ll2.longitude);
	}

	public static double distanceBetweenLatLngs(LatLng ll1, LatLng ll2) {
		return haversineMiles(ll1.latitude, ll1.longitude, ll2.latitude,
				ll2.longitude);
	}

}
